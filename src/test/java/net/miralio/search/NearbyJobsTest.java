package net.miralio.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import net.miralio.JobTest;
import net.miralio.R;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.SearchListViewPager;
import net.miralio.view.more.ShakeActivity;
import net.miralio.view.search.NearCardActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Jobs 74-75: people nearby, shake (job 76, the address book, is in FriendsJobsTest). */
public class NearbyJobsTest extends JobTest {

	// 74. the phone's location (GPS) → nearby cards, nearest first → card pager; the title button switches to services
	@Test
	public void nearbyCards() {
		double lat = 20 + (System.nanoTime() % 1000) / 100.0, lon = 110.5;
		Map<String, String> near = register(newPhone(), "邻居", "123456");
		post("http://api.contacts.example/Stranger/nearUser", "id", near.get("uid"), "key", near.get("key"),
				"jingdu", String.valueOf(lon), "weidu", String.valueOf(lat));
		String nearName = "近处服务" + lat, nowhere = "无位置服务" + lat;
		post("http://api.cardservice.example/debug/company", "name", nowhere, "desc", "没有位置");
		post("http://api.cardservice.example/debug/company", "name", nearName, "desc", "就在附近", "jingdu", String.valueOf(lon), "weidu",
				String.valueOf(lat));
		MainActivity main = signIn("定位者");
		Location here = new Location(LocationManager.PASSIVE_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		advance(100);
		assertEquals(lat, app.lat, 0.0001);

		click(main, R.id.main_fragment_near_layout);
		NearCardActivity nearby = next(NearCardActivity.class);
		ListView lv = (ListView) nearby.findViewById(R.id.near_card_listview);
		waitFor("nearby people", () -> lv.getAdapter().getCount() > 1);
		assertEquals("邻居", rowText(lv, 0, R.id.near_card_listitem_name));
		lv.performItemClick(null, 0, 0);
		assertEquals(0, next(SearchListViewPager.class).pager.getCurrentItem());

		click(nearby, R.id.common_title_imageBtn);
		waitFor("nearby services", () -> lv.getAdapter().getCount() > 1);
		assertEquals(nearName, rowText(lv, 0, R.id.near_card_listitem_name));
		assertFalse(rows(lv).contains(nowhere));
	}

	/** ShakeActivity with an accelerometer, shaken. */
	private ShakeActivity shake(MainActivity main) {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		((ListView) main.findViewById(R.id.main_left_listview)).performItemClick(null, 1, 1);
		ShakeActivity shake = next(ShakeActivity.class);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 20, 0, 9.8f }).build());
		assertEquals(View.VISIBLE, shake.findViewById(R.id.shake_load_txt).getVisibility());
		return shake;
	}

	// 75. shake from the left drawer; someone shaking at the same time (on MQTT public/shake) appears; exchange cards
	@Test
	public void shakeAndExchange() throws Exception {

		Map<String, String> other = register(newPhone(), "摇友", "123456");
		MainActivity main = signIn("摇者");
		click(main, R.id.main_middle_bottom_layout3); // GroupFragment.getFriendListLocal, called on success, needs the contacts tab shown once
		ShakeActivity shake = shake(main);
		ListView lv = (ListView) shake.findViewById(R.id.shake_content_listview);
		MqttClient phone = new MqttClient("tcp://127.0.0.1:" + System.getProperty("mqtt.port"), "shaker" + System.nanoTime(), null);
		phone.connect();
		String card = "{\"uid\":\"" + other.get("uid") + "\",\"name\":\"摇友\",\"version\":\"1\",\"job\":\"\",\"company\":\"\",\"lat\":0,\"lon\":0}";
		long[] last = { 0 };
		waitFor("someone shaking", () -> {
			if (System.currentTimeMillis() - last[0] > 300) // shaking at the same time: publishes as the app does
				try {
					last[0] = System.currentTimeMillis();
					phone.publish("public/shake", card.getBytes("UTF-8"), 0, false);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if ("摇友".equals(rowText(lv, i, R.id.shake_listitem_name_txt)))
					return true;
			return false;
		});
		phone.disconnect();
		int row = 0;
		while (!"摇友".equals(rowText(lv, row, R.id.shake_listitem_name_txt)))
			row++;
		lv.performItemClick(null, row, row);
		click(shake, R.id.shake_send_btn);
		waitForLoading("交换成功!");
	}

	// 75, nobody chosen → "请选择交换的名片!"
	@Test
	public void shakeExchangeNobody() {
		ShakeActivity shake = shake(signIn("独摇者"));
		click(shake, R.id.shake_send_btn);
		assertEquals("请选择交换的名片!", ShadowToast.getTextOfLatestToast());
	}
}
