/*
 * Keeps a local table of url and key pairs, each with the time it was stored, and judges whether a
 * pair is still fresh within a two-week window. insertUrlRecord writes a pair with the current
 * time, and findUrlRecord reads it back and compares that time against ZHOUQITIME. The delete
 * methods remove a pair, and updateUrlRecord resets its stored time. Each method opens FinalDb on
 * the application, logs any exception through Ulog and returns false.
 */
package net.miralio.service.implement;

import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.model.db.WebInfo;
import net.miralio.utils.Ulog;

public class FindUrlRecord {

	//2个星期的毫秒时间
	private static final long ZHOUQITIME = 2 * 7 * 24 * 60 * 60 * 1000;

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 查询数据库中是否存在该url，并且时间没过时效 过2个星期后就从新查询
	 */
	public static boolean findUrlRecord(MApplication mApp, String urlStr, String key) {
		boolean record = false;
		try {
			FinalDb db = FinalDb.create(mApp);
			List<WebInfo> listdata = db.findAllByWhere(WebInfo.class, " url = '" + escapeSql(urlStr) + "' and key='" + escapeSql(key) + "'");
			if (listdata != null && listdata.size() > 0) {
				Ulog.ulog("记录查询:" + listdata.get(0) + " .... " + System.currentTimeMillis());
				// The pair is fresh while its stored time plus 1,209,600,000 ms
				// (2*7*24*60*60*1000, which fits in an int before widening) is later than now.
				// Stored 10 days ago, 864,000,000 ms have passed and the result is true; stored 15
				// days ago, 1,296,000,000 ms have passed and it is false. Only the first matching
				// row is checked.
				record = ((listdata.get(0).getTime() + ZHOUQITIME) > System.currentTimeMillis());
			}

		} catch (Exception e) {
			Ulog.showError(e);
		}
		return record;
	}


	/**
	 * 插入一条新的url,先删除再加入
	 */
	public static boolean insertUrlRecord(MApplication mApp, String urlStr, String key) {
		boolean result = false;
		try {
			FinalDb db = FinalDb.create(mApp);
			// Removing any old row for the pair first keeps a single row per url and key, holding
			// the newest time.
			db.deleteByWhere(WebInfo.class, " url='" + escapeSql(urlStr) + "' and key='" + escapeSql(key) + "'");
			WebInfo webInfo = new WebInfo();
			webInfo.setUrl(urlStr);
			webInfo.setKey(key);
			webInfo.setTime(System.currentTimeMillis());
			db.save(webInfo);
			result = true;
		} catch (Exception ex) {
			Ulog.showError(ex);
		}
		return result;

	}

	/**
	 * 删除该url
	 */
	public static boolean deleteUrlRecord(MApplication mApp, String urlStr, String key) {
		boolean result = false;
		try {
			FinalDb db = FinalDb.create(mApp);
			db.deleteByWhere(WebInfo.class, " url = '" + escapeSql(urlStr) + "' and key='" + escapeSql(key) + "'");
			// True means only that no exception was thrown; it does not say whether a row matched.
			result = true;
		} catch (Exception ex) {
			Ulog.showError(ex);
		}

		return result;
	}

	/**
	 * 删除该url
	 */
	public static boolean deleteUrlRecord(MApplication mApp, WebInfo webInfo) {
		boolean result = false;
		try {
			FinalDb db = FinalDb.create(mApp);
			// Removes the given entity directly instead of matching by url and key.
			db.delete(webInfo);
			result = true;
		} catch (Exception ex) {
			Ulog.showError(ex);
		}

		return result;
	}

	/**
	 * 更新该url 的时间
	 */
	public static boolean updateUrlRecord(MApplication mApp, String urlStr, String key, long time) {
		boolean result = false;
		try {
			FinalDb db = FinalDb.create(mApp);
			WebInfo webInfo = new WebInfo();
			// Only time is set on the new WebInfo; passing System.currentTimeMillis restarts the
			// two-week window that findUrlRecord checks.
			webInfo.setTime(time);
			db.update(webInfo, " url = '" + escapeSql(urlStr) + "' and key='" + escapeSql(key) + "'");
			result = true;
		} catch (Exception ex) {
			Ulog.showError(ex);
		}

		return result;
	}


}
