/*
 * Declares company operations in two styles: the void methods take an AjaxCallBack and report
 * their outcome only through it, while saveCompany, delCompany and getLocalList hand their result
 * straight back to the caller.
 */
package net.miralio.service.interfaces;

import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.json.ListCompanyInfo;
import net.miralio.model.json.ListFriendInfo;

public interface CompanyServices {

	<T> void getList(AjaxCallBack<T> callBack);

	<T> void subcribe(String comId, AjaxCallBack<T> callBack);

	<T> void unSubcribe(String comId, AjaxCallBack<T> callBack);

	<T> void search(String value, String intro, AjaxCallBack<T> callBack);

	<T> void hot(AjaxCallBack<T> callBack);

	<T> void getCompanyMenu(String com, AjaxCallBack<T> callBack);

	<T> void getTradeUser(MApplication mapp, String trade, AjaxCallBack<ListFriendInfo> callBack);

	/**
	 * This overload takes a whole ListCompanyInfo, and the boolean return is its only success
	 * signal.
	 */
	boolean saveCompany(ListCompanyInfo list);

	boolean saveCompany(CompanyInfo company);

	boolean delCompany(String com);

	List<CompanyInfo> getLocalList();

}
