#!/usr/bin/env bash
# Packages src/main/res (+ src/main/assets) and the manifest with aapt into target/resources.ap_,
# every resource taking the id src/main/java/net/miralio/R.java gives it, and writes the
# Robolectric test config. Usage (from anywhere): bash build/aapt.sh <framework-res.apk> [build dir]
set -euo pipefail
cd "$(dirname "$0")/.."
fw=${1:?usage: build/aapt.sh <framework-res.apk>}
T=${2:-$PWD/target}
gen=$T/res-gen/values
rm -rf "$T/res-gen" "$T/aapt-pass1" "$T/aapt-r"
mkdir -p "$gen" "$T/aapt-pass1" "$T/aapt-r" "$T/test-classes/com/android/tools"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt_run() { aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -S "$T/res-gen" \
	--auto-add-overlay -I "$fw" "${assets[@]}" "$@"; }

# R.java as lines "type name value" (int[] values as {a,b})
awk '/static final class/ { t = $5 }
	/static final int/ { s = $0; sub(/.*int(\[\])?[ \t]+/, "", s); gsub(/[ \t;]/, "", s)
		split(s, a, "="); print t, a[1], a[2] }' src/main/java/net/miralio/R.java > "$T/aapt-pass1/rjava.txt"

# every R.java id is declared, so every id can be pinned
{ echo '<resources>'
  awk '$1 == "id" { print "\t<item type=\"id\" name=\"" $2 "\"/>" }' "$T/aapt-pass1/rjava.txt"
  echo '</resources>'; } > "$gen/ids.xml"

# pass 1: what is present (aapt's R.txt)
aapt_run -m -J "$T/aapt-pass1" --output-text-symbols "$T/aapt-pass1"

# public.xml: present resources at their R.java id; those R.java lacks go past its last id of
# their type (types R.java lacks get new type ids after its last), so they never take an R.java id
awk 'function h2d(h,  i, n) { h = tolower(h); sub(/^0x/, "", h); n = 0
		for (i = 1; i <= length(h); i++) n = n * 16 + index("0123456789abcdef", substr(h, i, 1)) - 1
		return n }
	NR == FNR { if ($1 == "styleable") next
		id[$1 " " $2] = $3; v = h2d($3); if (v > last[$1]) last[$1] = v
		if (v > lastType) lastType = v; next }
	FNR == 1 { print "<resources>"; lastType = int(lastType / 65536) }
	$2 == "styleable" { next }
	{ k = $2 " " $3
	  if (k in id) v = id[k]
	  else { if (!($2 in last)) last[$2] = (++lastType) * 65536 - 1
		v = sprintf("0x%08x", ++last[$2]) }
	  print "\t<public type=\"" $2 "\" name=\"" $3 "\" id=\"" v "\"/>" }
	END { print "</resources>" }' "$T/aapt-pass1/rjava.txt" "$T/aapt-pass1/R.txt" > "$gen/public.xml"

# pass 2: the package, with aapt's own R.java for the comparison
aapt_run -F "$T/resources.ap_" -m -J "$T/aapt-r" --output-text-symbols "$T/aapt-r"

# every id aapt gave must be R.java's; names R.java lacks are only listed
awk 'NR == FNR { id[$1 " " $2] = $3; n[$1]++; next }
	{ v = $4; k = $2 " " $3 }
	!(k in id) { print "aapt.sh: not in R.java (id " v "): " k; next }
	id[k] != v { print "aapt.sh: ID MISMATCH " k ": aapt " v ", R.java " id[k]; bad = 1 }
	{ have[$2]++ }
	END { for (t in n) s = s " " t " " have[t] + 0 "/" n[t]; print "aapt.sh: present of R.java:" s; exit bad }' \
	"$T/aapt-pass1/rjava.txt" <(sed 's/{ */{/; s/ *}/}/; s/, /,/g' "$T/aapt-r/R.txt")

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.miralio
EOF
echo "aapt.sh: wrote $T/resources.ap_"
