/*
 * Declares group chat sends; both methods return void and report their results through an
 * AjaxCallBack.
 */
package net.miralio.service.interfaces;

import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.ChatInfo;

public interface GroupChatServices {

	<T> void sendMessage(ChatInfo chat, AjaxCallBack<T> callBack);

	<T> void messageShareCard(String groupId, String cardId, AjaxCallBack<T> callBack);
}
