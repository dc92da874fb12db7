/*
 * Declares group management calls, each returning void and delivering its result to an
 * AjaxCallBack. The member, visibility and reject calls fix the callback type to BaseInfo or
 * ListGroupMember. The remaining calls pass the caller's type parameter T through. updateAvatar
 * takes a File, while the visible, reject and group data values are passed as plain strings.
 */
package net.miralio.service.interfaces;

import java.io.File;

import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListGroupMember;

public interface GroupServices {

	<T> void getList(AjaxCallBack<T> callBack);

	<T> void deleteUser(String groupId, String userId, AjaxCallBack<BaseInfo> callBack);

	<T> void addUser(String groupId, String userId, AjaxCallBack<BaseInfo> callBack);

	<T> void getGroupMember(String groupId, AjaxCallBack<ListGroupMember> callBack);

	<T> void updateAvatar(String groupId, File file, AjaxCallBack<T> callBack);

	<T> void updateComment(String groupId, String comment, AjaxCallBack<T> callBack);

	<T> void updateTitle(String groupId, String title, AjaxCallBack<T> callBack);

	<T> void createGroup(String info, AjaxCallBack<T> callBack);

	<T> void updateVisible(String groupId, String visible, AjaxCallBack<BaseInfo> callBack);

	<T> void updateReject(String groupId, String reject, AjaxCallBack<BaseInfo> callBack);
	
	<T> void closeGroup(String groupId,AjaxCallBack<T> callBack);
	
	<T> void updateGroup(String groupId,String groupData,AjaxCallBack<T> callBack);
}
