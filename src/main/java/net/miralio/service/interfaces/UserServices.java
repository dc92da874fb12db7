/*
 * Declares user account, card, favorites, tag and settings operations. Most methods return void
 * and deliver their result to an AjaxCallBack whose type is fixed in the signature, chiefly
 * BaseInfo for the password, binding and code steps. login is the only callback method that passes
 * T through. getCardTag, addCardTag, isFavoritesByLocal, loginLocal, saveUserInfo and
 * getMyUserInfo return values directly, while saveFavorites returns nothing and takes no callback.
 * Argument order varies: changeAccount and login put mapp after their string arguments. The reset,
 * check and send code methods and getIndexUser take no mapp at all. saveMyCard takes three File
 * arguments besides the pic string and the card list.
 */
package net.miralio.service.interfaces;

import java.io.File;
import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.CardInfo;
import net.miralio.model.db.FavoritesInfo;
import net.miralio.model.db.TagInfo;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListCardInfo;
import net.miralio.model.json.ListFavoritesInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.json.ListMapInfo;
import net.miralio.model.json.ListTemplate;
import net.miralio.model.json.ListUserInfo;

/**
 * bindAccount and bindAccount2 have identical signatures, and sendCodeByPhone and sendCodeByPhone2
 * differ only in callback type, BaseInfo versus ListMapInfo. Callers therefore select these by
 * name rather than by overload.
 */
public interface UserServices {

	<T> List<TagInfo> getCardTag(MApplication mapp, String cardId);

	<T> void getFavorites(MApplication mapp, AjaxCallBack<ListFavoritesInfo> callBack);

	<T> void deleteFromFavorites(MApplication mapp, String cardId, AjaxCallBack<BaseInfo> callBack);

	<T> void addFavorites(MApplication mapp, String cardId, String value, AjaxCallBack<ListFavoritesInfo> callBack);

	/**
	 * Answers synchronously through its boolean return, unlike getFavorites and addFavorites,
	 * which deliver through a callback; it needs mapp and the card id being checked.
	 */
	boolean isFavoritesByLocal(MApplication mapp, String cardId);

	<T> boolean addCardTag(MApplication mapp, TagInfo tag);

	<T> void changePassword(MApplication mapp, String oldPassword, String newPassword, AjaxCallBack<BaseInfo> callBack);

	<T> void bindAccount(MApplication mapp, String t, String dObj, AjaxCallBack<BaseInfo> callBack);

	<T> void bindAccount2(MApplication mapp, String t, String dObj, AjaxCallBack<BaseInfo> callBack);

	<T> void checkBindCode(MApplication mapp, String t, String code, AjaxCallBack<BaseInfo> callBack);

	<T> void changeAccount(String dObj, MApplication mapp, AjaxCallBack<BaseInfo> callBack);

	<T> void resetPasswordByEmail(String dObj, String code, AjaxCallBack<BaseInfo> callBack);

	<T> void saveFavorites(MApplication mapp, FavoritesInfo info);

	<T> void getIndexUser(AjaxCallBack<ListUserInfo> callBack);

	<T> void getUserInfo(MApplication mapp, String cardId, AjaxCallBack<ListFriendInfo> callBack);

	<T> void regedit(MApplication mapp, File file, String value, String account, String age, AjaxCallBack<ListUserInfo> callBack);

	<T> void getMyCard(MApplication mapp, AjaxCallBack<ListCardInfo> callBack);

	<T> void saveMyCard(MApplication mapp, String pic, File file, File file2, File codeFile, List<CardInfo> cards, AjaxCallBack<ListUserInfo> callBack);

	<T> void changeAvatar(MApplication mapp, File file, AjaxCallBack<ListUserInfo> callBack);

	<T> void saveSetting(MApplication mapp, boolean voice, boolean shock, boolean mobileNotice, boolean addNotice, boolean onlineStatus, boolean hidePhone,
			AjaxCallBack<ListUserInfo> callBack);

	<T> void logout(MApplication mapp, AjaxCallBack<BaseInfo> callBack);

	<T> void login(String account, String password, MApplication mapp, AjaxCallBack<T> callBack);

	<T> UserInfo loginLocal(MApplication mapp, String account, String password);

	<T> boolean saveUserInfo(MApplication mapp, UserInfo info, boolean isLogin);

	<T> void report(MApplication mapp, String userId, String s, AjaxCallBack<BaseInfo> callBack);

	<T> void getCardTemplate(MApplication mapp, String strKey, int page, AjaxCallBack<ListTemplate> callBack);

	<T> void resetPasswordByPhone(String dObj, String password, AjaxCallBack<BaseInfo> callBack);

	<T> void checkEmailCode(String dObj, String t, AjaxCallBack<BaseInfo> callBack);

	<T> void checkPhoneCode(String dObj, String t, AjaxCallBack<BaseInfo> callBack);

	<T> void sendCodeByEmail(String dObj, String t, AjaxCallBack<BaseInfo> callBack);

	<T> void sendCodeByPhone(String dObj, String t, AjaxCallBack<BaseInfo> callBack);

	<T> void sendCodeByPhone2(String dObj, String t, AjaxCallBack<ListMapInfo> callBack);

	<T> UserInfo getMyUserInfo(MApplication mapp);

}
