/*
 * Builds form-encoded requests to the card service's version, feedback, business list and
 * card-publishing endpoints, and hands each one with the caller's callback to a shared FinalHttp
 * client. Each request carries an "id" taken from the uptime clock, and all except the version
 * check also send the session key read from the passed application's userinfo.
 */
package net.miralio.service.implement;

import android.os.SystemClock;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalHttp;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListBusinessInfo;
import net.miralio.model.json.ListVersion;
import net.miralio.service.interfaces.SystemServices;

public class SystemServicesImpl implements SystemServices {

	private static SystemServicesImpl	services	= null;

	private FinalHttp					fh;
	private MApplication				mApp;
	
	/**
	 * Lazily creates one shared instance. The app argument is used only on the first call, and
	 * later calls return that instance whatever app they pass.
	 */
	public static SystemServicesImpl instance(MApplication app) {
		if(services == null){
			services = new SystemServicesImpl(app);
		}
		return services;
	}
	
	private SystemServicesImpl(MApplication app){
		fh = new FinalHttp(app);
		mApp = app;
	}

	@Override
	public <T> void androidLastVersion(MApplication app,
			AjaxCallBack<ListVersion> callback) {
		AjaxParams params = new AjaxParams();
		// SystemClock.uptimeMillis counts milliseconds since boot, so the id differs between calls
		// only as that clock advances.
		params.put("id", String.valueOf(SystemClock.uptimeMillis()));
		// The version check sends no key, so it does not depend on a logged-in user.
		fh.post("http://api.cardservice.example/Index/androidLastVersion", params, callback);
	}

	@Override
	public <T> void feedback(MApplication app, String str_content,
			AjaxCallBack<BaseInfo> callback) {
		AjaxParams params = new AjaxParams();
		params.put("id", String.valueOf(SystemClock.uptimeMillis()));
		// Reads the key from the app parameter, not the stored mApp field.
		params.put("key", app.userinfo.getKey());
		params.put("content", str_content);
		fh.post("http://api.cardservice.example/System/feedBack", params, callback);
	}

	@Override
	public <T> void getBizList(MApplication app,String page,
			AjaxCallBack<ListBusinessInfo> callback) {
		AjaxParams params = new AjaxParams();
		params.put("id", String.valueOf(SystemClock.uptimeMillis()));
		params.put("key", app.userinfo.getKey());
		params.put("p", page);
		fh.post("http://api.cardservice.example/System/getBizList", params, callback);
	}

	@Override
	public <T> void pushMyCard(MApplication app,
			AjaxCallBack<BaseInfo> callback) {
		AjaxParams params = new AjaxParams();
		params.put("id", String.valueOf(SystemClock.uptimeMillis()));
		params.put("key", app.userinfo.getKey());
		fh.post("http://api.cardservice.example/System/pushMyCard", params, callback);
	}

	@Override
	public <T> void unpushMyCard(MApplication app,
			AjaxCallBack<BaseInfo> callback) {
		AjaxParams params = new AjaxParams();
		params.put("id", String.valueOf(SystemClock.uptimeMillis()));
		params.put("key", app.userinfo.getKey());
		fh.post("http://api.cardservice.example/System/unPushMyCard", params, callback);
	}
	
	
	
}
