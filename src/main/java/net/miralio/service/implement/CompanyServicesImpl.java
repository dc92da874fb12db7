/*
 * Company service that sends company requests to a remote HTTP API and keeps a local table of
 * CompanyInfo rows. Every network call follows one pattern: it builds AjaxParams with a request id
 * from SystemClock.uptimeMillis and the current user's key, then hands them, with the caller's
 * callback, to the shared FinalHttp. Results therefore arrive through that callback, not a return
 * value. The local methods open FinalDb on the application and build where clauses from values
 * passed through escapeSql. On failure they print the stack trace and return false or null.
 * Instances come from getInstance, which keeps one shared object.
 */
package net.miralio.service.implement;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.afinal.FinalHttp;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.json.ListCompanyInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.service.interfaces.CompanyServices;

public class CompanyServicesImpl implements CompanyServices {

	private FinalHttp fh;
	private MApplication mApp;
	/**
	 * The single shared instance; it is built on the first getInstance call and reused afterwards.
	 */
	public static CompanyServicesImpl mServices = null;

	/**
	 * Only the first call's mApp is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static CompanyServicesImpl getInstance(MApplication mApp) {
		if (mServices == null) {
			mServices = new CompanyServicesImpl(mApp);
		}

		return mServices;
	}

	private CompanyServicesImpl(MApplication mApp) {
		fh = new FinalHttp(mApp);
		this.mApp = mApp;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, O'Neil becomes O''Neil, so the quote stays inside the literal; a null stays
		// null and then joins the clause as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public <T> void getList(AjaxCallBack<T> callBack) {
		AjaxParams params = new AjaxParams();
		// The id is milliseconds since boot, so each request gets a fresh value. The key line
		// needs mApp.userinfo to be set before any network call, or it throws.
		params.put("id", "" + SystemClock.uptimeMillis());
		params.put("key", mApp.userinfo.getKey());

		fh.post("https://api.cardservice.example/Company/getList", params, callBack);

	}

	@Override
	public <T> void subcribe(String cid, AjaxCallBack<T> callBack) {
		AjaxParams params = new AjaxParams();
		params.put("id", "" + SystemClock.uptimeMillis());
		params.put("key", mApp.userinfo.getKey());
		params.put("cid", cid);

		fh.post("https://api.cardservice.example/Company/subcribe", params, callBack);

	}

	@Override
	public <T> void unSubcribe(String cid, AjaxCallBack<T> callBack) {
		AjaxParams params = new AjaxParams();
		params.put("id", "" + SystemClock.uptimeMillis());
		params.put("key", mApp.userinfo.getKey());
		params.put("cid", cid);
		fh.post("https://api.cardservice.example/Company/unSubcribe", params, callBack);
	}

	@Override
	public boolean saveCompany(CompanyInfo info) {

		try {
			FinalDb fd = FinalDb.create(mApp);
			// Deleting any rows with this cid before saving replaces the company instead of
			// duplicating it. If save then fails, the old row is already gone and the method
			// returns false.
			String strWhere = " cid='" + escapeSql(info.getCid()) + "'";
			fd.deleteByWhere(CompanyInfo.class, strWhere);
			fd.save(info);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean delCompany(String cid) {

		try {
			FinalDb fd = FinalDb.create(mApp);
			// A true result means only that no exception was thrown; it does not say whether any
			// row had this cid.
			String strWhere = " cid='" + escapeSql(cid) + "'";
			fd.deleteByWhere(CompanyInfo.class, strWhere);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean deleteCompany() {

		try {
			FinalDb fd = FinalDb.create(mApp);
			// 1=1 matches every row, so this empties the whole CompanyInfo table.
			String strWhere = " 1=1 ";
			fd.deleteByWhere(CompanyInfo.class, strWhere);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public <T> void search(String keyword, String page, AjaxCallBack<T> callBack) {
		AjaxParams params = new AjaxParams();
		params.put("id", "" + SystemClock.uptimeMillis());
		params.put("key", mApp.userinfo.getKey());
		params.put("keyword", keyword);
		params.put("p", page);

		fh.post("https://api.cardservice.example/Company/search", params, callBack);

	}

	@Override
	public <T> void hot(AjaxCallBack<T> callBack) {
		AjaxParams params = new AjaxParams();
		params.put("id", "" + SystemClock.uptimeMillis());
		params.put("key", mApp.userinfo.getKey());

		fh.post("https://api.cardservice.example/Company/hot", params, callBack);

	}

	@Override
	public List<CompanyInfo> getLocalList() {
		List<CompanyInfo> list = new ArrayList<CompanyInfo>();
		// Starting from an empty list means an exception thrown by findAll returns an empty list
		// instead of null.
		try {
			FinalDb fd = FinalDb.create(mApp);
			list = fd.findAll(CompanyInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public CompanyInfo getCompanyByLocal(String Cid) {
		try {
			FinalDb fd = FinalDb.create(mApp);
			String strWhere = " Cid='" + escapeSql(Cid) + "'";
			List<CompanyInfo> list = fd.findAllByWhere(CompanyInfo.class,
					strWhere);
			// Only the first matching row is returned; null means no match or an error.
			if (list.size() > 0) {
				return list.get(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean FindCompanyLocal(String Cid) {
		try {
			FinalDb fd = FinalDb.create(mApp);
			String strWhere = " Cid='" + escapeSql(Cid) + "'";
			List<CompanyInfo> list = fd.findAllByWhere(CompanyInfo.class,
					strWhere);
			// True only when at least one local row matches; any error is reported as false.
			if (list.size() > 0) {
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public <T> void getTradeUser(MApplication mApp, String tid,
			AjaxCallBack<ListFriendInfo> callBack) {
		AjaxParams params = new AjaxParams();
		params.put("id", "" + SystemClock.uptimeMillis());
		// This method reads the key from its mApp parameter, not from the field, but still posts
		// through the shared fh. The type parameter T goes unused because the callback is fixed to
		// ListFriendInfo.
		params.put("key", mApp.userinfo.getKey());
		params.put("tid", tid);
		fh.post("https://api.cardservice.example/Company/getTradeUser", params, callBack);

	}

	@Override
	public boolean saveCompany(ListCompanyInfo t) {

		try {
			FinalDb fd = FinalDb.create(mApp);
			String strWhere = " 1=1 ";
			// The table is cleared first, so afterwards it holds exactly the list's items. An
			// empty list leaves it empty and returns true. A null data list throws after the
			// clear, so the method returns false with the table already empty.
			fd.deleteByWhere(CompanyInfo.class, strWhere);
			for (int i = 0; i < t.getData().size(); i++) {
				fd.save(t.getData().get(i));
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public <T> void getCompanyMenu(String cid, AjaxCallBack<T> callBack) {
		AjaxParams params = new AjaxParams();
		params.put("id", "" + SystemClock.uptimeMillis());
		params.put("key", mApp.userinfo.getKey());
		params.put("cid", cid);
		fh.post("https://api.cardservice.example/Company/getCompanyMenu", params, callBack);

	}

}
