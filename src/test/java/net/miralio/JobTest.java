package net.miralio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import com.google.gson.Gson;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.zxing.camera.CameraManager;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.services.MqttService;
import net.miralio.service.services.NotificationService;
import net.miralio.stub.StubServer;
import net.miralio.view.main.MainActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** What the job tests share: the app started from its launcher against the stub server and broker. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	protected MApplication app;
	/** The user signIn registered and logged in. */
	protected Map<String, String> me;
	private ServiceController<MqttService> mqtt;

	@Before
	public void startApp() throws Exception {
		StubServer.ensureStarted();
		app = (MApplication) RuntimeEnvironment.getApplication();
		// a worker thread of the last test may have made a singleton again after its reset, with no application
		forgetApp();
		MApplication.self = app;
		app.userinfo = new UserServicesImpl(app).getMyUserInfo(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a screen left open keeps its countdown on AsyncTask's one serial thread, which later tests share
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		// the app's raw sounds (message, shake) play through MediaPlayer.create: Robolectric must be told they exist
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/**
	 * Robolectric keeps static fields from test to test but gives each test a new application: the app's
	 * singletons, "self" screens (static fields of their own class), open databases, the notification
	 * statics and the scanner's camera (a scanner never paused keeps it open) go with this test.
	 */
	@After
	public void forgetApp() throws Exception {
		forget(new File(JobTest.class.getResource("/net/miralio/R.class").toURI()).getParentFile(), "net.miralio.");
		((Map<?, ?>) ReflectionHelpers.getStaticField(FinalDb.class, "daoMap")).clear();
		MainActivity.mApp_init = false;
		NotificationService.lastActivity = null;
		NotificationService.notificationManager = null;
		ReflectionHelpers.setStaticField(CameraManager.class, "camera", null);
	}

	private static void forget(File dir, String pkg) throws Exception {
		for (File f : dir.listFiles()) {
			String name = f.getName();
			if (f.isDirectory())
				forget(f, pkg + name + ".");
			else if (name.endsWith(".class"))
				for (Field field : Class.forName(pkg + name.substring(0, name.length() - 6), false, JobTest.class.getClassLoader()).getDeclaredFields())
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
							&& field.getType() == field.getDeclaringClass()) {
						field.setAccessible(true);
						field.set(null, null);
					}
		}
	}

	/** The launcher activity, as the system starts it; the system hands a new connectivity receiver its sticky broadcast. */
	protected MainActivity launch() {
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** Opens the activity the app started last-in-order, which must be of the given class. */
	protected <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper and lets worker threads (HTTP, MQTT) go on until cond holds. */
	protected void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** Waits until the app starts an activity of cls; opens it. */
	protected <T extends Activity> T waitForNext(Class<T> cls) {
		waitFor(cls.getSimpleName(), () -> {
			Intent i = shadowOf(app).peekNextStartedActivity();
			return i != null && cls.getName().equals(i.getComponent().getClassName());
		});
		return next(cls);
	}

	/** Lets the main looper's clock run on by ms (animations, delayed posts). */
	protected void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	protected void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		v.performClick();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The activity goes to the background (home pressed), or comes back, as the system tells it. */
	protected static void pause(Activity a) {
		((Instrumentation) ReflectionHelpers.getField(a, "mInstrumentation")).callActivityOnPause(a);
	}

	protected static void resume(Activity a) {
		((Instrumentation) ReflectionHelpers.getField(a, "mInstrumentation")).callActivityOnResume(a);
	}

	/** The text the latest dialog shows in the view with this id ("" when there is none). */
	protected static String dialogText(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null ? null : (TextView) d.findViewById(id);
		return t == null ? "" : t.getText().toString();
	}

	/** The text of the latest loading dialog ("正在…", then "…成功"/"…失败"). */
	protected static String loadingText() {
		return dialogText(R.id.common_loading_msg);
	}

	protected void waitForLoading(String text) {
		waitFor("loading dialog " + text, () -> text.equals(loadingText()));
	}

	protected static void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** The texts of one view as drawn. */
	protected static String texts(View v) {
		if (v instanceof TextView)
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
		return sb.toString().trim().replaceAll(" +", " ");
	}

	/** Every row of a list or grid as its adapter draws it, each ended by '|'. */
	protected static String rows(AbsListView list) {
		Adapter a = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(texts(a.getView(i, null, list))).append('|');
		return sb.toString();
	}

	protected static String rowText(ListView lv, int position, int id) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric only records startService: the MQTT service the app starts is created once here
	 * and handed every intent the app sent it.
	 */
	protected void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!MqttService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			if (mqtt == null)
				mqtt = Robolectric.buildService(MqttService.class, intent).create();
			mqtt.withIntent(intent).startCommand(0, 1);
		}
	}

	/** Logs in from the launcher through Welcome and LoginNew, as a returning user on a new phone. */
	protected MainActivity login(String account, String password) {
		app.sp.edit().putBoolean("is_first_user", false).commit();
		MainActivity main = launch();
		next(net.miralio.view.login.WelcomeActivity.class);
		advance(5000);
		Activity login = next(net.miralio.view.login.LoginNewActivity.class);
		type(login, R.id.login_new_account_edit, account);
		type(login, R.id.login_new_pw_edit, password);
		click(login, R.id.login_new_login_btn);
		waitFor("login", () -> app.userinfo != null && app.is_login && login.isFinishing());
		return main;
	}

	/** A new phone registered as name and logged in from the launcher (me). */
	protected MainActivity signIn(String name) {
		me = register(newPhone(), name, "123456");
		return login(me.get("cellphone"), "123456");
	}

	/** Waits until the app's MQTT client hears my own topic: a probe no handler acts on goes out until it arrives. */
	protected void online() {
		String topic = "user/" + me.get("uid");
		try {
			MqttClient probe = new MqttClient("tcp://127.0.0.1:" + System.getProperty("stub.mqttPort"), "probe" + System.nanoTime(), null);
			probe.connect();
			try {
				waitFor("mqtt online", () -> {
					try {
						probe.publish(topic, "probe".getBytes(), 1, false);
					} catch (MqttException e) {
						throw new RuntimeException(e);
					}
					sleep(300);
					// a copy: the app's MQTT thread broadcasts while this looks
					return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()).stream().anyMatch(
							i -> "net.miralio.frame.service.mqtt.MSGRECVD".equals(i.getAction()) && topic.equals(i.getStringExtra("topic")));
				});
			} finally {
				probe.disconnect();
				probe.close();
			}
		} catch (MqttException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new friend of u texts u: the app hears u's topic, pulls the text and shows its thread. */
	protected void assertFriendTextShows(Map<String, String> u) {
		Map<String, String> friend = register(newPhone(), "来信好友", "123456");
		befriend(friend, u);
		me = u;
		online();
		post("http://api3.chat.example/Chat/messageText", "id", friend.get("uid"), "key", friend.get("key"), "tid", "user/" + u.get("uid"), "message", "在吗");
		ListView threads = (ListView) MainActivity.self.findViewById(R.id.info_fragment_listview);
		waitFor("the friend's thread", () -> rows(threads).contains("来信好友"));
	}

	// ---- a second person, acting through the stub server as its own app would ----

	/** Posts form params (key, value, ...) to one of the app's URLs; returns the JSON reply. */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> post(String url, String... params) {
		StringBuilder body = new StringBuilder();
		try {
			for (int i = 0; i < params.length; i += 2)
				body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs steps with plain http down (its proxy points nowhere): no network for the http hosts; https still goes through. */
	protected static void httpDown(Runnable steps) {
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			steps.run();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/** a asks b to be friends, b accepts. */
	protected static void befriend(Map<String, String> a, Map<String, String> b) {
		String friend = "http://api.friendapp.example/Friend/";
		post(friend + "addFriend", "id", a.get("uid"), "key", a.get("key"), "fuid", b.get("uid"), "comment", "你好");
		post(friend + "acceptFriend", "id", b.get("uid"), "key", b.get("key"), "fuid", a.get("uid"));
	}

	/** The verification code the stub server last sent to a phone or e-mail. */
	protected static String code(String to) {
		try (InputStream in = new URL("http://api3.namecard.example/debug/code?to=" + to).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Registers an account on the stub server; returns its user row (uid, key, ...). */
	@SuppressWarnings("unchecked")
	protected static Map<String, String> register(String phone, String name, String password) {
		String api = "http://api3.namecard.example/Index/";
		post(api + "sendCodeByPhone", "id", phone, "cellphhone", phone, "ischk", "1");
		post(api + "checkPhoneCode", "id", phone, "cellphhone", phone, "code", code(phone));
		Map<String, Object> r = post(api + "regedit", "id", phone, "cellphone", phone, "name", name, "password", password);
		return ((java.util.List<Map<String, String>>) r.get("data")).get(0);
	}

	private static long phones = System.nanoTime() % 100000000L;

	/** A phone number nobody on the stub server has used yet. */
	protected static String newPhone() {
		return "139" + String.format("%08d", ++phones % 100000000L);
	}
}
