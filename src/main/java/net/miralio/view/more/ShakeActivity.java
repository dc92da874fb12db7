package net.miralio.view.more;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.miralio.R;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.service.services.MqttServiceDelegate;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.main.MainActivity;

/**
 * 摇一摇:摇动手机时在 public/shake 上发布自己的信息,同时收到同一时刻摇手机的人,可选中交换名片
 */
public class ShakeActivity extends BaseActivity implements View.OnClickListener, SensorEventListener {
	public static ShakeActivity self;
	/** 加速度超过此值算一次摇动 */
	private static final float SHAKE_VALUE = 15;
	/** 摇动后发布自己信息的次数(每秒一次) */
	private static final int PUBLISH_COUNT = 5;

	private SensorManager sensor_manager;
	private ImageView anim_img;
	private ProgressBar load_probar;
	private TextView load_txt, content_txt;
	private SlidingDrawer sliding_drawer;
	private ShakeAdapter adapter;
	private LoadingDialog load_dialog;
	private FinalBitmap head_fb;
	private FriendServices fservices;
	private Handler handler = new Handler();

	private List<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();
	private String str_mydata;
	private boolean is_shaking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_shake_layout);
		self = this;
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.shake_title));

		anim_img = (ImageView) findViewById(R.id.shake_anim_img);
		load_probar = (ProgressBar) findViewById(R.id.shake_load_probar);
		load_txt = (TextView) findViewById(R.id.shake_load_txt);
		content_txt = (TextView) findViewById(R.id.shake_content_txt);
		sliding_drawer = (SlidingDrawer) findViewById(R.id.shake_sd);
		findViewById(R.id.shake_send_btn).setOnClickListener(this);
		ListView listview = (ListView) findViewById(R.id.shake_content_listview);
		adapter = new ShakeAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(adapter);

		fservices = FriendServicesImpl.getInstance(mApp);
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		load_dialog = new LoadingDialog(this);
		sensor_manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		Map<String, Object> my_data = new HashMap<String, Object>();
		my_data.put("uid", mApp.userinfo.getUid());
		my_data.put("name", mApp.userinfo.getName());
		my_data.put("version", mApp.userinfo.getVersion());
		my_data.put("job", mApp.userinfo.getJob());
		my_data.put("company", mApp.userinfo.getCompany());
		my_data.put("lat", mApp.lat);
		my_data.put("lon", mApp.lon);
		my_data.put("select", false);
		str_mydata = new JSONSerializer().deepSerialize(my_data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensor_manager.registerListener(this, sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensor_manager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		self = null;
		if (is_shaking) {
			MqttServiceDelegate.unsubcribe(this, "public/shake");
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] v = event.values;
		if (!is_shaking && (Math.abs(v[0]) > SHAKE_VALUE || Math.abs(v[1]) > SHAKE_VALUE || Math.abs(v[2]) > SHAKE_VALUE)) {
			startShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** 摇动:订阅 public/shake,每秒发布一次自己的信息,结束后取消订阅 */
	private void startShake() {
		is_shaking = true;
		SystemUtil.playShakeSound(this);
		anim_img.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_anim));
		load_probar.setVisibility(View.VISIBLE);
		load_txt.setVisibility(View.VISIBLE);
		load_txt.setText(getResources().getString(R.string.shake_txt));
		MqttServiceDelegate.subcribe(this, "public/shake");
		new Thread() {
			public void run() {
				for (int i = 0; i < PUBLISH_COUNT; i++) {
					MqttServiceDelegate.publish(ShakeActivity.this, "public/shake", str_mydata.getBytes());
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
				handler.post(new Runnable() {
					public void run() {
						stopShake();
					}
				});
			}
		}.start();
	}

	private void stopShake() {
		MqttServiceDelegate.unsubcribe(this, "public/shake");
		is_shaking = false;
		load_probar.setVisibility(View.GONE);
		if (list_data.isEmpty()) {
			load_txt.setText(getResources().getString(R.string.shake_txt1));
		} else {
			load_txt.setVisibility(View.GONE);
		}
	}

	/**
	 * 收到同一时刻摇手机的人(MessageManager 调用)
	 */
	public void addItem(Map<String, Object> map) {
		String uid = String.valueOf(map.get("uid"));
		if (uid.equals(mApp.userinfo.getUid())) {
			return;
		}
		for (Map<String, Object> item : list_data) {
			if (uid.equals(String.valueOf(item.get("uid")))) {
				return;
			}
		}
		map.put("select", false);
		list_data.add(map);
		adapter.notifyDataSetChanged();
		content_txt.setVisibility(View.GONE);
		SystemUtil.playShakeResultSound(this);
		if (!sliding_drawer.isOpened()) {
			sliding_drawer.animateOpen();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.shake_send_btn:
			StringBuffer sbuffer = new StringBuffer();
			for (Map<String, Object> map : list_data) {
				if ((Boolean) map.get("select")) {
					sbuffer.append(map.get("uid") + ",");
				}
			}
			if (sbuffer.length() == 0) {
				Toast.makeText(this, "请选择交换的名片!", Toast.LENGTH_SHORT).show();
				return;
			}
			load_dialog.show();
			load_dialog.setText("正在交换");
			fservices.exchangeFriend(mApp, sbuffer.substring(0, sbuffer.length() - 1), mApp.userinfo.getName()
					+ "向你打招呼了!", change_cb);
			break;
		}
	}

	/** 交换名片的回调 */
	AjaxCallBack<ListFriendInfo> change_cb = new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			load_dialog.setFinishFailure(t instanceof UnknownHostException ? getResources().getString(
					R.string.common_nonet) : "交换失败!");
		}

		@Override
		public ListFriendInfo doData(ListFriendInfo m) {
			if (m != null && m.getData() != null) {
				for (FriendInfo friend : m.getData()) {
					fservices.saveFriend(friend);
				}
			}
			return super.doData(m);
		}

		@Override
		public void onSuccess(ListFriendInfo m) {
			if (m.getResult() != 1) {
				load_dialog.setFinishFailure("交换失败!");
				return;
			}
			load_dialog.setFinishSuccess("交换成功!");
			if (MainActivity.self != null && MainActivity.self.group_fragment != null) {
				MainActivity.self.group_fragment.getFriendListLocal();
			}
			try {
				// {"add_ok":[],"add_error":[],"send_ok":[],"send_error":[]}
				Map<String, List<String>> result = new JSONDeserializer<Map<String, List<String>>>().deserialize(m
						.getMsg());
				for (Map.Entry<String, List<String>> entry : result.entrySet()) {
					for (Map<String, Object> map : list_data) {
						if (entry.getValue().contains(String.valueOf(map.get("uid")))) {
							map.put("select", false);
							map.put("state", entry.getKey().endsWith("ok") ? "ok" : "error");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
		}
	};

	class ShakeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		public int getCount() {
			return list_data.size();
		}

		public Object getItem(int position) {
			return list_data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.more_shake_listitem, null);
			}
			ImageView head_img = (ImageView) convertView.findViewById(R.id.shake_listitem_head_img);
			TextView name_txt = (TextView) convertView.findViewById(R.id.shake_listitem_name_txt);
			TextView job_txt = (TextView) convertView.findViewById(R.id.shake_listitem_job_txt);
			TextView company_txt = (TextView) convertView.findViewById(R.id.shake_listitem_company_txt);
			TextView distance_txt = (TextView) convertView.findViewById(R.id.shake_listitem_distance_txt);
			ImageView select_img = (ImageView) convertView.findViewById(R.id.shake_listitem_select_img);
			Map<String, Object> map = list_data.get(position);
			String uid = String.valueOf(map.get("uid"));
			name_txt.setText(String.valueOf(map.get("name")));
			job_txt.setText(String.valueOf(map.get("job")));
			company_txt.setText(String.valueOf(map.get("company")));
			distance_txt.setText(getDistance(map));
			head_fb.display(head_img, "http://file.example/" + FileUtil.getSeparatePath(uid, "user") + "s_user_" + uid
					+ ".jpg?v=" + map.get("version"), true);
			if ("ok".equals(map.get("state"))) {
				select_img.setImageResource(R.drawable.change_card_ok);
			} else if ("error".equals(map.get("state"))) {
				select_img.setImageResource(R.drawable.change_card_error);
			} else {
				select_img.setImageResource((Boolean) map.get("select") ? R.drawable.change_card_select
						: R.drawable.change_card_noselect);
			}
			return convertView;
		}

		/** 两人的距离 */
		private String getDistance(Map<String, Object> map) {
			try {
				float[] results = new float[1];
				Location.distanceBetween(mApp.lat, mApp.lon, Double.parseDouble(String.valueOf(map.get("lat"))),
						Double.parseDouble(String.valueOf(map.get("lon"))), results);
				return results[0] < 1000 ? (int) results[0] + "米" : Math.round(results[0] / 100) / 10.0 + "公里";
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Map<String, Object> map = list_data.get(position);
			if (map.get("state") == null) {
				map.put("select", !(Boolean) map.get("select"));
				notifyDataSetChanged();
			}
		}
	}
}
