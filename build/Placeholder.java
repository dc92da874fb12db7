import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Stand-in artwork: writes <dir>/<name>.png, a 48x48 solid image whose colour comes from the name.
 * Pressed/selected/on variants (_press, _pressed, _down, _select, _selected, _on, _sel, _focus) are
 * a clearly darker shade of their normal twin (_up, _normal, _off, ... or no suffix); all others
 * are light so text on them stays readable. An optional word is drawn in the middle.
 * Usage: java build/Placeholder.java <res-drawable-dir> <name> [word]
 */
public class Placeholder {
	static final Pattern DARK = Pattern.compile("(press|pressed|down|select|selected|on|sel|focus)\\d*");
	static final Pattern NORMAL = Pattern.compile("(up|normal|nomal|off|unselect|unselected|noselect)\\d*");

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java build/Placeholder.java <res-drawable-dir> <name> [word]");
			System.exit(2);
		}
		String name = args[1];
		boolean dark = false;
		StringBuilder twin = new StringBuilder();
		for (String part : name.split("_")) {
			if (DARK.matcher(part).matches()) dark = true;
			else if (!NORMAL.matcher(part).matches()) twin.append(part).append('_');
		}
		float hue = ((twin.toString().hashCode() * 0x9E3779B9) >>> 16) / 65536f; // spread similar names
		Color bg = dark ? Color.getHSBColor(hue, 0.65f, 0.45f) : Color.getHSBColor(hue, 0.25f, 0.96f);

		int size = 48;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(bg);
		g.fillRect(0, 0, size, size);
		if (args.length > 2 && !args[2].isEmpty()) {
			String word = args[2];
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			int pt = 20;
			FontMetrics fm;
			do {
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, pt--));
				fm = g.getFontMetrics();
			} while (pt > 6 && fm.stringWidth(word) > size - 4);
			g.setColor(dark ? Color.WHITE : Color.BLACK);
			g.drawString(word, (size - fm.stringWidth(word)) / 2, (size - fm.getHeight()) / 2 + fm.getAscent());
		}
		g.dispose();
		File dir = new File(args[0]);
		dir.mkdirs();
		ImageIO.write(img, "png", new File(dir, name + ".png"));
	}
}
