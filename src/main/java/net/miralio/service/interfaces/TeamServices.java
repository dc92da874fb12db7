/*
 * Declares two team calls, both returning void and reporting through an AjaxCallBack.
 */
package net.miralio.service.interfaces;

import net.miralio.frame.afinal.http.AjaxCallBack;

public interface TeamServices {

	<T> void getTeamMember(String trade, AjaxCallBack<T> callBack);

	<T> void getList(AjaxCallBack<T> callBack);
}
