/*
 * Handles user search: recent keywords are kept in the local RecordInfo table, and searches for
 * strangers by keyword or by location are posted to the Stranger endpoints, with the results
 * passed to the caller's callback. Unlike the other service classes here, each constructor call
 * makes a new instance with its own FinalHttp.
 */
package net.miralio.service.implement;

import java.util.ArrayList;
import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.afinal.FinalHttp;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;
import net.miralio.model.db.RecordInfo;
import net.miralio.model.json.ListSearchInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.interfaces.SearchServices;

public class SearchServicesImpl implements SearchServices {
	private FinalHttp fh;

	public SearchServicesImpl(MApplication mApp){
		fh = new FinalHttp(mApp);
	}
	
	@Override
	public List<RecordInfo> getSearchRecord(MApplication mApp) {
		List<RecordInfo> list_search = new ArrayList<RecordInfo>();
		try {
			FinalDb db = FinalDb.create(mApp);
			// The ORDER BY and limit are appended to the where clause, giving at most the ten
			// newest records by time; on failure the empty list is returned.
			list_search = db.findAllByWhere(RecordInfo.class, " 1=1 ORDER BY time DESC limit 0,10");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list_search;
	}

	@Override
	public void saveSearchRecord(final MApplication mApp, final String keyword) {
		final FinalDb db = FinalDb.create(mApp);
		new Thread(){
			public void run() {
				RecordInfo search = new RecordInfo();
				search.setKeyword(keyword);
				search.setCount(1);
				search.setTime(System.currentTimeMillis());
				// Escape quotes so the keyword cannot break out of the SQL literal
				String safeKeyword = keyword == null ? null : keyword.replace("'", "''");
				try {
					db.deleteByWhere(RecordInfo.class, " keyword='"+safeKeyword+"'");
					db.save(search);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	public <T> void search(MApplication mApp, String keyword, int page, AjaxCallBack<ListUserInfo> callback) {
		AjaxParams params = new AjaxParams();
		params.put("id", mApp.userinfo.getUid());
		params.put("key", mApp.userinfo.getKey());
		params.put("keyword", keyword);
		params.put("p", String.valueOf(page));
		fh.post("http://api.contacts.example/Stranger/search", params, callback);
	}

	@Override
	public <T> void nearUser(MApplication mApp, int page, AjaxCallBack<ListUserInfo> callback) {
		AjaxParams params = new AjaxParams();
		params.put("id", mApp.userinfo.getUid());
		params.put("key", mApp.userinfo.getKey());
		// When the text form of lon contains E, as Java prints doubles under 0.001 such as 1.0E-4,
		// the value sent is 0; lat is handled the same way below.
		if(String.valueOf(mApp.lon).contains("E"))
			params.put("jingdu", "0");
		else
			params.put("jingdu", String.valueOf(mApp.lon));
		if(String.valueOf(mApp.lat).contains("E"))
			params.put("weidu", "0");
		else
			params.put("weidu", String.valueOf(mApp.lat));
		params.put("p", String.valueOf(page));
		fh.post("http://api.contacts.example/Stranger/nearUser", params, callback);
	}

	@Override
	public <T> void nearService(MApplication mApp, int page, AjaxCallBack<ListSearchInfo> callback) {
		AjaxParams params = new AjaxParams();
		params.put("id", mApp.userinfo.getUid());
		params.put("key", mApp.userinfo.getKey());
		// Same E check as nearUser for both coordinates; only the endpoint and the result type
		// differ.
		if(String.valueOf(mApp.lon).contains("E"))
			params.put("jingdu", "0");
		else
			params.put("jingdu", String.valueOf(mApp.lon));
		if(String.valueOf(mApp.lat).contains("E"))
			params.put("weidu", "0");
		else
			params.put("weidu", String.valueOf(mApp.lat));
		params.put("p", String.valueOf(page));
		fh.post("http://api.contacts.example/Stranger/nearService", params, callback);
	}
}
