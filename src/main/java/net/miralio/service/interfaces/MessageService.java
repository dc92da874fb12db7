/*
 * Declares message calls that return void and report through an AjaxCallBack; in sendMessage the
 * callback comes before an extra HashMap of string pairs instead of last.
 */
package net.miralio.service.interfaces;

import java.util.HashMap;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.MessageInfo;
import net.miralio.model.json.BaseInfo;

public interface MessageService {

	<T> void getMessage(MApplication mapp, AjaxCallBack<T> callBack);

	<T> void sendMessage(MessageInfo msg, AjaxCallBack<T> callBack, HashMap<String, String> map2);

	<T> void messageShareCard(MApplication mapp, String cardId, String userId, AjaxCallBack<BaseInfo> callBack);
}
