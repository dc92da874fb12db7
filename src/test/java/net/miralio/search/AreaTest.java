package net.miralio.search;

import android.app.Dialog;
import android.widget.TextView;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.view.main.MainActivity;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the search area's job tests share. */
abstract class AreaTest extends JobTest {

	/** Sounds (MediaPlayer.create of a raw resource: message, shake) play; Robolectric needs to be told they exist. */
	@Before
	public void sounds() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
	}

	/** A new user, logged in from the launcher. */
	protected MainActivity signIn(String name) {
		String phone = newPhone();
		register(phone, name, "123456");
		return login(phone, "123456");
	}

	/** The text of the last LoadingDialog ("正在…", then "…成功"/"…失败"). */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null ? null : (TextView) d.findViewById(R.id.common_loading_msg);
		return t == null ? "" : t.getText().toString();
	}
}
