/*
 * Declares friend operations in two styles: methods that return their result directly, and void
 * methods that hand their result to an AjaxCallBack. Most callback methods fix the callback type
 * to ListFriendInfo, BaseInfo, ListMapInfo or ListContactInfo, so their own type parameter T
 * appears nowhere else in the signature. Only getFriendList and changeFriendGroup pass T through
 * to the callback.
 */
package net.miralio.service.interfaces;

import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.ContactInfo;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListContactInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.json.ListMapInfo;
import net.miralio.model.other.FriendGroupModel;

public interface FriendServices {

	List<FriendInfo> getFrientListLocal();

	List<FriendInfo> getBlackList();

	List<FriendInfo> getGroupFriendListLocal(String groupId);

	List<FriendGroupModel> getFriendGroup();

	FriendInfo getFriendByLocal(String userId);

	/**
	 * Takes no argument, so the caller cannot name a single friend here; the boolean reports
	 * success.
	 */
	boolean deleteFriendLocal();

	<T> void addFriend(MApplication mapp, String leaveMsg, String userId, AjaxCallBack<ListFriendInfo> callBack);

	<T> void deleteFriend(String userId, AjaxCallBack<BaseInfo> callBack);

	<T> void getFriendList(AjaxCallBack<T> callBack);

	<T> void exchangeFriend(MApplication mapp, String msg, String userId, AjaxCallBack<ListFriendInfo> callBack);

	<T> void isfriend(MApplication mapp, String userId, AjaxCallBack<ListMapInfo> callBack);

	boolean updateFriendList(ListFriendInfo list);

	boolean saveFriend(FriendInfo info);

	/**
	 * saveFriendList and updateFriendList both accept a ListFriendInfo, and callers choose between
	 * them by name, not by argument type.
	 */
	boolean saveFriendList(ListFriendInfo list);

	<T> void checkContact(List<ContactInfo> list, AjaxCallBack<ListContactInfo> callBack);

	<T> void changeFriendGroup(String userId, String groupName, AjaxCallBack<T> callBack);

	<T> void changeFriendStatus(MApplication mapp, String friendStatus, String userId, String value, AjaxCallBack<ListFriendInfo> callBack);

	<T> void getCollectionFriend(AjaxCallBack<ListFriendInfo> callBack);

	<T> void acceptFriend(String userId, AjaxCallBack<ListFriendInfo> callBack);

}
