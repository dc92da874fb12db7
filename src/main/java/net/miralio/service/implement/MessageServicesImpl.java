/*
 * Fetches and shares chat messages through the Chat endpoints and stores messages in the local
 * database through FinalDb. One lazily created instance holds the FinalHttp client and the
 * MApplication from the first instance call. Remote results go to the caller's AjaxCallBack, while
 * the save methods write synchronously and let exceptions propagate.
 */
package net.miralio.service.implement;

import android.os.SystemClock;

import java.util.HashMap;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.afinal.FinalHttp;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;
import net.miralio.model.db.MessageInfo;
import net.miralio.model.db.ThreadNewsInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListMessageInfo;
import net.miralio.service.interfaces.MessageService;

public class MessageServicesImpl implements MessageService {
	private static MessageServicesImpl services = null;
	private FinalHttp fh;
	private MApplication mApp;
	
	public static MessageServicesImpl instance(MApplication mApp){
		if(services == null)
			services = new MessageServicesImpl(mApp);
		return services;
	}
	
	private MessageServicesImpl(MApplication mApp) {
		this.mApp = mApp;
		fh = new FinalHttp(this.mApp);
	}
	
	
	@Override
	public <T> void sendMessage(MessageInfo msg, AjaxCallBack<T> callBack, HashMap<String, String> actionMap) {
	}

	/**
	 * Uses the mApp passed in for the key, not the one held by this instance.
	 */
	@Override
	public <T> void getMessage(MApplication mApp, AjaxCallBack<T> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(SystemClock.uptimeMillis()));
		ajaxParams.put("key", mApp.userinfo.getKey());
		fh.post("http://api.contacts.example/Chat/getMessage", ajaxParams, callBack);
	}

	/**
	 * Saves each message in order without deleting anything first; there is no try, so a failing
	 * save throws out to the caller and later messages are not saved.
	 */
	public void saveMessage(ListMessageInfo data) {
		FinalDb db = FinalDb.create(mApp);
		for(int i = 0; i < data.getData().size(); i ++){
			db.save(data.getData().get(i));
		}
	}

	/**
	 * Copies one message into a ThreadNewsInfo row, using the sender's name as the title.
	 * unreadCount is set to 0 only when isRead is true; otherwise the value ThreadNewsInfo already
	 * holds is kept.
	 */
	public void saveNewsInfoMessage(MessageInfo info, boolean isRead){
		FinalDb db = FinalDb.create(mApp);
		ThreadNewsInfo tInfo = new ThreadNewsInfo();
		tInfo.setContent(info.getMessage());
		tInfo.setStime(info.getCreatetime());
		tInfo.setmType(info.getMtype());
		tInfo.setFrom_id(info.getFid());
		tInfo.setFrom_name(info.getFname());
		tInfo.setFrom_type(info.getFtype());
		tInfo.setTo_id(info.getTid());
		tInfo.setTo_name(info.getTname());
		tInfo.setTo_type(info.getTtype());
		tInfo.setTitle(info.getFname());
		if(isRead)
			tInfo.setUnreadCount(0);
		db.save(tInfo);
	}

	@Override
	public <T> void messageShareCard(MApplication mApp, String tids, String suid, AjaxCallBack<BaseInfo> callback) {
		AjaxParams params = new AjaxParams();
		params.put("id", String.valueOf(SystemClock.uptimeMillis()));
		params.put("key", mApp.userinfo.getKey());
		params.put("tids", tids);
		params.put("shareuid", suid);
		fh.post("http://api.contacts.example/Chat/messageShareCard", params, callback);
	}
}
