/*
 * Declares system calls that return void and hand their result to a fixed callback type. Pushing,
 * unpushing and feedback use BaseInfo, the version check uses ListVersion, and getBizList, which
 * takes a version string, uses ListBusinessInfo.
 */
package net.miralio.service.interfaces;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListBusinessInfo;
import net.miralio.model.json.ListVersion;

public interface SystemServices {
	<T> void pushMyCard(MApplication mapp, AjaxCallBack<BaseInfo> callBack);

	<T> void unpushMyCard(MApplication mapp, AjaxCallBack<BaseInfo> callBack);

	<T> void feedback(MApplication mapp, String content, AjaxCallBack<BaseInfo> callBack);

	<T> void androidLastVersion(MApplication mapp, AjaxCallBack<ListVersion> callBack);

	<T> void getBizList(MApplication mapp, String version, AjaxCallBack<ListBusinessInfo> callBack);
}
