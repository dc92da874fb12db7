package net.miralio.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.view.diyview.MainLayout;
import net.miralio.view.main.MainActivity;
import net.miralio.view.more.ShakeActivity;
import net.miralio.view.more.SettingActivity;
import net.miralio.view.more.UserInfoActivity;

import org.junit.Test;

/** Jobs 88-90: the main screen's tabs and drawers, the offline bar, the background notice. */
public class NavigationJobsTest extends JobTest {

	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	// 88. bottom tabs; swipe right on tab 1 → left drawer (account / shake / settings); title button of tab 4 →
	// right drawer; back closes a drawer, then sends the app to the background
	@Test
	public void navigate() {
		MainActivity main = signIn("导航者");
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_middle_pager);
		MainLayout drawers = (MainLayout) main.findViewById(R.id.main_mylayout);
		int[] tabs = { R.id.main_middle_bottom_layout2, R.id.main_middle_bottom_layout3, R.id.main_middle_bottom_layout4,
				R.id.main_middle_bottom_layout1 };
		for (int i = 0; i < tabs.length; i++) {
			click(main, tabs[i]);
			assertEquals((i + 1) % 4, pager.getCurrentItem());
		}

		swipe(drawers, 50, 400);
		assertTrue(drawers.isLeftOpen());
		ListView rows = (ListView) main.findViewById(R.id.main_left_listview);
		Class<?>[] screens = { UserInfoActivity.class, ShakeActivity.class, SettingActivity.class };
		for (int i = 0; i < screens.length; i++) {
			rows.performItemClick(null, i, i);
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(drawers.isLeftOpen());

		click(main, R.id.main_middle_bottom_layout4);
		click(main, R.id.search_fragment_right_btn);
		assertTrue(drawers.isRightOpen());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(drawers.isRightOpen());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	// 89. the network goes away → the net bar on the home tab; tap → the system's wireless settings
	@Test
	public void offlineBar() {
		MainActivity main = signIn("断网者");
		assertEquals(View.GONE, main.findViewById(R.id.main_fragment_net_layout).getVisibility());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		advance(100);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_fragment_net_layout).getVisibility());
		click(main, R.id.common_net_setting_layout);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	// 90. leaving the app → "名片互联正在后台运行" notice; its tap opens the screen that was last shown
	@Test
	public void backgroundNotice() {
		MainActivity main = signIn("后台者");
		pause(main);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notice", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("名片互联正在后台运行", shadowOf(n).getContentText().toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
	}
}
