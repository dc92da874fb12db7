/*
 * Declares paged searches that take an int page and deliver typed results through an AjaxCallBack.
 * It also declares two methods that run without a callback: one stores a search value and returns
 * nothing, and one reads back RecordInfo entries.
 */
package net.miralio.service.interfaces;

import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.RecordInfo;
import net.miralio.model.json.ListSearchInfo;
import net.miralio.model.json.ListUserInfo;

public interface SearchServices {

	<T> void nearService(MApplication mapp, int page, AjaxCallBack<ListSearchInfo> callBack);

	<T> void nearUser(MApplication mapp, int page, AjaxCallBack<ListUserInfo> callBack);

	<T> void search(MApplication mapp, String searchKey, int page, AjaxCallBack<ListUserInfo> callBack);

	void saveSearchRecord(MApplication mapp, String value);

	List<RecordInfo> getSearchRecord(MApplication mapp);
}
