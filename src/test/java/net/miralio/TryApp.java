package net.miralio;

import android.app.Activity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.miralio.view.login.FirstActivity;
import net.miralio.view.login.GuideActivity;
import net.miralio.view.login.LoginNewActivity;
import net.miralio.view.main.MainActivity;

import org.junit.Test;

/**
 * The app for a person trying it (`mvn -B test -Dtest=TryApp`): Robolectric launches MainActivity with the
 * stub server and broker up, goes through the first-run guide, logs in a new account and opens the four
 * tabs, printing each screen it reaches and its text.
 */
public class TryApp extends JobTest {

	@Test
	public void tryTheApp() {
		launch();
		GuideActivity guide = show(next(GuideActivity.class));
		ViewPager pages = (ViewPager) guide.findViewById(R.id.guide_paper);
		pages.setCurrentItem(4);
		advance(500);
		((FragmentPagerAdapter) pages.getAdapter()).getItem(4).getView().findViewById(R.id.guide_middle_next_img).performClick();
		click(show(next(FirstActivity.class)), R.id.first_login_btn);
		LoginNewActivity login = show(next(LoginNewActivity.class));
		String phone = newPhone();
		register(phone, "试用者", "123456");
		type(login, R.id.login_new_account_edit, phone);
		type(login, R.id.login_new_pw_edit, "123456");
		click(login, R.id.login_new_login_btn);
		waitFor("login", () -> app.is_login && MainActivity.mApp_init);
		ViewPager tabs = (ViewPager) MainActivity.self.findViewById(R.id.main_middle_pager);
		for (int i = 0; i < 4; i++) {
			tabs.setCurrentItem(i);
			advance(1000);
			show(MainActivity.self);
		}
	}

	private static <T extends Activity> T show(T screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
		return screen;
	}

	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).length() > 0)
			System.out.println("   " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
