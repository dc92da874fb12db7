package net.miralio.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import net.miralio.model.db.UserInfo;
import net.miralio.service.implement.UserServicesImpl;

/**
 * 应用程序全局对象
 */
public class MApplication extends Application {

	public static MApplication self;

	public UserInfo userinfo;
	public SharedPreferences sp;
	public SharedPreferences setting_sp;
	public Resources resources;
	// id -> version 缓存，UI 线程和后台线程都会写
	public Map<String, String> friendVersionMap;
	public Map<String, String> groupVersionMap;
	public Map<String, String> companyVersionMap;
	public Map<String, String> teamVersionMap;
	public boolean is_login;
	public double lat, lon;
	public String addrStr;
	public int screenW, screenH;
	public int titleHeight;
	public String serVersion;
	public String versionMsg;
	public Drawable tempDrawable;

	@Override
	public void onCreate() {
		super.onCreate();
		self = this;
		sp = getSharedPreferences("miralio", Context.MODE_PRIVATE);
		setting_sp = getSharedPreferences("miralio_setting", Context.MODE_PRIVATE);
		resources = getResources();
		screenW = resources.getDisplayMetrics().widthPixels;
		screenH = resources.getDisplayMetrics().heightPixels;
		// 标题栏高度 45dp（R.dimen 中没有标题栏高度）
		titleHeight = (int) (45 * resources.getDisplayMetrics().density + 0.5f);
		serVersion = "";
		friendVersionMap = Collections.synchronizedMap(new HashMap<String, String>());
		groupVersionMap = Collections.synchronizedMap(new HashMap<String, String>());
		companyVersionMap = Collections.synchronizedMap(new HashMap<String, String>());
		teamVersionMap = Collections.synchronizedMap(new HashMap<String, String>());
		userinfo = new UserServicesImpl(this).getMyUserInfo(this);
		initLocation();
	}

	// 位置：取最近已知位置，之后随其它应用的定位被动更新
	private void initLocation() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			Location last = null;
			for (String provider : lm.getAllProviders()) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
			if (last != null) {
				setLocation(last);
			}
			lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					setLocation(location);
				}
			});
		} catch (SecurityException e) {
			// 没有定位权限
		}
	}

	private void setLocation(Location location) {
		lat = location.getLatitude();
		lon = location.getLongitude();
	}
}
