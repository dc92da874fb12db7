/*
 * Implements the user service in two ways: building form parameters and posting them to a remote
 * API, and reading and writing user, tag and favorites rows in local databases. Each network
 * method fills a fresh AjaxParams and posts it through the one shared FinalHttp client, then
 * returns at once; the reply goes to the caller's AjaxCallBack. Most of these send the current
 * user's uid and session key from mApp.userinfo, so a logged-in user must be set before calling
 * them. Local methods open a FinalDb on each call, either the default database or the named
 * kqcard.db store. Most of them catch their own exceptions and report failure as null, false or an
 * unchanged list.
 */
package net.miralio.service.implement;

import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.afinal.FinalHttp;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;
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
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.JsonUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.TagUtil;

public class UserServicesImpl implements UserServices {

	/**
	 * The single HTTP client, created once in the constructor and reused by every network method;
	 * it is the only state this class holds.
	 */
	private FinalHttp fh;

	
	public UserServicesImpl(MApplication mApp) {
		
		fh = new FinalHttp(mApp);
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; null is returned as null. Only loginLocal uses it.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public <T> void login(String account, String password, MApplication mApp,
			AjaxCallBack<T> callBack) {
		
		AjaxParams params = new AjaxParams();

		// What goes under id differs from method to method: account, phone, email, uid or another
		// argument. Its meaning is therefore set by each endpoint.
		params.put("id",account);
		
		// 请求参数
		params.put("account",account);
		params.put("password",password);
		params.put("client_type","android");
		// Version name and device number identify the client install to the server, alongside the
		// fixed client_type.
		params.put("client_version",SystemUtil.getVersionName(mApp));
		params.put("deviceNo", SystemUtil.getMobileIMEIString(mApp));
		
	    fh.post("https://api3.namecard.example/Index/login", params, callBack);
	}
	
	
	// 本地登录
	@Override
	public <T> UserInfo loginLocal(MApplication mApp, String account,
			String password) {
		// 创建用户信息的公用数据库表
		UserInfo userinfo = null;
		try {
			// Reads the kqcard.db store rather than the default database. saveUserInfo writes
			// there only when isSaveCommonDB is true, so a user saved without that flag is not
			// found here.
			FinalDb db = FinalDb.create(mApp,"kqcard.db",true);
			Class<UserInfo> c = UserInfo.class;
			String safeAccount = escapeSql(account);
			// The one input is compared against account, cellphone and email at once, so any of
			// the three works as a login name; both account and password pass through escapeSql
			// before being quoted.
			String str_where = " (account='"+safeAccount+"' or cellphone='"+safeAccount+"' or email='"+safeAccount+"') and password='"+escapeSql(password)+"'";
			List<UserInfo> userinfos = db.findAllByWhere(c,str_where);
			
			// When several rows match, the first is taken. No match, or any exception from the
			// database, leaves userinfo null, which is how the caller learns that login failed.
			if (userinfos!=null&&userinfos.size()>0) {
				userinfo = userinfos.get(0);
			}
		
		} catch (Exception e) {
			
		}
		
		return userinfo;
	}

	@Override
	public <T> void sendCodeByPhone(String str_phone,
			String isCheck, AjaxCallBack<BaseInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		params.put("id", str_phone);
		params.put("cellphhone",str_phone);
		// isCheck is forwarded unchanged as ischk; this class does not interpret it.
		params.put("ischk",isCheck);
		
		fh.post("https://api3.namecard.example/Index/sendCodeByPhone",params,callBack);
		
	}
	
	@Override
	public <T> void sendCodeByPhone2(String str_phone, String isCheck,AjaxCallBack<ListMapInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		params.put("id", str_phone);
		params.put("cellphhone",str_phone);
		params.put("ischk",isCheck);
		
		// Sends the same three parameters as sendCodeByPhone but to a different endpoint, and the
		// reply is parsed into ListMapInfo instead of BaseInfo.
		fh.post("https://api3.namecard.example/Index/sendCodeByPhone2",params,callBack);
	}

	@Override
	public <T> void sendCodeByEmail(String str_email,String isCheck,
			AjaxCallBack<BaseInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		params.put("id", str_email);
		params.put("email",str_email);
		params.put("ischk",isCheck);
		
		fh.post("https://api3.namecard.example/Index/sendCodeByEmail",params,callBack);
	}

	@Override
	public <T> void checkPhoneCode(String str_phone, String str_code,
			AjaxCallBack<BaseInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		params.put("id", str_phone);
		params.put("cellphhone",str_phone);
		params.put("code",str_code);
		
		// Sends the phone together with the code the user received, so the server can match them.
		fh.post("https://api3.namecard.example/Index/checkPhoneCode",params,callBack);
	}

	@Override
	public <T> void checkEmailCode(String str_email, String str_code,
			AjaxCallBack<BaseInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		params.put("id", str_email);
		params.put("email",str_email);
		params.put("code",str_code);
		
		fh.post("https://api3.namecard.example/Index/checkEmailCode",params,callBack);
	}

	@Override
	public <T> boolean saveUserInfo(MApplication mApp, UserInfo userInfo,boolean isSaveCommonDB) {
		// 用户信息保存到数据库
		boolean success = true;
		try {
			// Deleting by uid before saving makes this an upsert: saving the same user twice
			// leaves a single row in each database.
			FinalDb db = FinalDb.create(mApp);
			db.deleteByWhere(userInfo.getClass(), " uid='"+userInfo.getUid()+"'");
			db.save(userInfo);
			// 创建用户信息的公用数据库表
			if (isSaveCommonDB) {
				// Writes the same row into kqcard.db as well, which is what lets loginLocal and
				// getMyUserInfo find this user later.
				db = FinalDb.create(mApp,"kqcard.db",true);
				db.deleteByWhere(userInfo.getClass(), " uid='"+userInfo.getUid()+"'");
				db.save(userInfo);
			}
		} catch (Exception e) {
			// A failure in either store returns false, but a write already made to the default
			// database stays in place.
			e.printStackTrace();
			success = false;
		} 
		return success;
	}

	@Override
	public <T> UserInfo getMyUserInfo(MApplication mApp) {
		
		FinalDb db = FinalDb.create(mApp,"kqcard.db",true);
		// Sorting by lasttime descending makes the most recently active saved user win; an empty
		// table gives null. This method has no try/catch, so database errors reach the caller.
		List<UserInfo> list_user = db.findAllByWhere(UserInfo.class, " 1=1 order by lasttime desc");
		return list_user.size()>0?list_user.get(0):null;
	}

	@Override
	public <T> void changeAccount(String str_no, MApplication mApp,
			AjaxCallBack<BaseInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		params.put("id",str_no);

		// The session key authorizes the change, and newaccount repeats the value that is also
		// sent as id.
		params.put("key",mApp.userinfo.getKey());
		params.put("newaccount",str_no);

		fh.post("https://api3.namecard.example/User/changeAccount", params, callBack);
	}

	@Override
	public <T> void resetPasswordByPhone(String str_phone, String str_pw,
			AjaxCallBack<BaseInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		params.put("id",str_phone);
		
		// No session key is sent here, unlike the /User/ endpoints; the phone and the new password
		// are all the request carries.
		params.put("cellphone",str_phone);
		params.put("password",str_pw);

		fh.post("https://api3.namecard.example/Index/resetPasswordByPhone", params, callBack);
		
	}

	@Override
	public <T> void resetPasswordByEmail(String str_email, String str_pw,
			AjaxCallBack<BaseInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		params.put("id",str_email);
		
		params.put("email",str_email);
		params.put("password",str_pw);

		fh.post("https://api3.namecard.example/Index/resetPasswordByEmail", params, callBack);
		
	}

	@Override
	public <T> void regedit(MApplication mApp,File file,String str_name,String str_pw,String str_phone,
			AjaxCallBack<ListUserInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		params.put("id",str_phone);
		
		params.put("cellphone",str_phone);
		
		// The avatar is optional. If attaching the file throws FileNotFoundException, the error is
		// logged and registration is still posted without a picture.
		if (file!=null) {
			try {
				params.put("avatar",file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		params.put("name",str_name);
		params.put("password",str_pw);
		params.put("client_type", "android");
		params.put("client_version",SystemUtil.getVersionName(mApp));
		params.put("deviceNo",SystemUtil.getMobileIMEIString(mApp));
		
		

		fh.post("https://api3.namecard.example/Index/regedit", params, callBack);
	}

	@Override
	public <T> void changeAvatar(MApplication mApp, File file,
			AjaxCallBack<ListUserInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		

		// With a null file, the request is still posted, carrying only id and key.
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());
		
		if (file!=null) {
			try {
				params.put("avatar",file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		

		fh.post("http://api3.namecard.example/User/changeAvatar", params, callBack);
		
	}

	@Override
	public <T> void changePassword(MApplication mApp, String str_old,
			String str_new, AjaxCallBack<BaseInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		params.put("id",str_old);
		
		params.put("key",mApp.userinfo.getKey());
		// password carries the current password so the server can verify it before applying
		// newpassword.
		params.put("password",str_old);
		params.put("newpassword",str_new);

		fh.post("https://api3.namecard.example/User/changePassword", params, callBack);
		
	}

	@Override
	public <T> void getIndexUser(AjaxCallBack<ListUserInfo> callback) {
		AjaxParams params = new AjaxParams();
		
		// 请求参数
		params.put("id",SystemClock.uptimeMillis()+"");
		

		fh.post("http://api3.namecard.example/Index/getIndexUser", params, callback);
		
		
		
	}

	@Override
	public <T> void bindAccount(MApplication mApp, String str_account, String str_pw,
			AjaxCallBack<BaseInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		// id is the current account here, not the uid that most /User/ calls send.
		params.put("id",mApp.userinfo.getAccount());
		
		params.put("key",mApp.userinfo.getKey());
		params.put("account",str_account);
		params.put("password",str_pw);

		fh.post("https://api3.namecard.example/User/bindAccount", params, callBack);
		
	}
	

	@Override
	public <T> void bindAccount2(MApplication mApp, String str_account,
			String str_pw, AjaxCallBack<BaseInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		params.put("id",mApp.userinfo.getAccount());
		
		params.put("key",mApp.userinfo.getKey());
		params.put("account",str_account);
		params.put("password",str_pw);

		// Parameters are identical to bindAccount; only the endpoint differs.
		fh.post("https://api3.namecard.example/User/bindAccount2", params, callBack);
		
	}
	
	@Override
	public <T> void checkBindCode(MApplication mApp, String str_account,
			String str_code, AjaxCallBack<BaseInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		params.put("id",str_account);
		
		params.put("key",mApp.userinfo.getKey());
		params.put("account",str_account);
		params.put("code",str_code);

		fh.post("https://api3.namecard.example/User/checkBindCode", params, callBack);
		
	}

	@Override
	public <T> boolean addCardTag(MApplication mApp, TagInfo tag) {
		// 存tag
		
		try {
			
			// Saves into the default database with no duplicate check; any exception turns into a
			// false return.
			FinalDb db = FinalDb.create(mApp);
			db.save(tag);
			
			return true;
		} catch (Exception e) {
			
		}
		
		return false;
	}

	@Override
	public <T> List<TagInfo> getCardTag(MApplication mApp,String str_tid) {
		// 获取tag
		List<TagInfo> lists = new ArrayList<TagInfo>();
		try {
			FinalDb db = FinalDb.create(mApp);
			String str_where = "";
			// An empty tid selects every tag. Otherwise topid is compared unquoted, so tid must be
			// numeric text for the query to work, e.g. "3" gives topid=3. Both queries sort by
			// topid, then tid.
			if ("".equals(str_tid)) {
				str_where = "1=1 order by topid,tid";
			}else {
				str_where = "topid="+str_tid+" order by topid,tid";
			}
			lists = db.findAllByWhere(TagInfo.class, str_where);
		
			// If nothing matches, the whole tag table is wiped and reseeded from
			// TagUtil.getDefaultTag(), and the same query runs again. A filter that none of the
			// defaults match reseeds the table on every call and still returns an empty list.
			if (lists==null||lists.size()==0) {
				List<TagInfo> default_list = TagUtil.getDefaultTag();
				db.deleteByWhere(TagInfo.class, " 1=1");
				for (int i = 0; i < default_list.size(); i++) {
					TagInfo tag = default_list.get(i);
					db.save(tag);
				}
				lists = db.findAllByWhere(TagInfo.class, str_where);
			}
			
			
		} catch (Exception e) {
			// On an exception, the caller gets whatever lists last held: the initial empty list or
			// an earlier query result.
			e.printStackTrace();
		}
		return lists;
	}

	@Override
	public <T> void getMyCard(MApplication mApp, AjaxCallBack<ListCardInfo> callback) {
		AjaxParams params = new AjaxParams();
		
		
		
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());

		fh.post("http://api3.namecard.example/User/getMyCard", params, callback);
	}

	@Override
	public <T> void logout(MApplication mApp, AjaxCallBack<BaseInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		
		
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());

		fh.post("http://api3.namecard.example/User/logout", params, callBack);
	}

	@Override
	public <T> void saveMyCard(MApplication mApp,String tid,File logoFile, File bgFile,File bbgFile,
			List<CardInfo> list_card, AjaxCallBack<ListUserInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());
		if (logoFile!=null) {
			try {
				// A logo that cannot be attached is skipped silently, and the card is still
				// posted.
				params.put("logo", logoFile);
			} catch (Exception e) {
				
			}
		}
		
		
		// Custom front and back images are sent only as a pair. Otherwise a non-empty tid selects
		// a server template instead, so a single background file given without the other is
		// dropped.
		if (bgFile!=null&&bbgFile!=null) {
			try {
				params.put("zimg", bgFile);
				params.put("fimg", bbgFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}else {
			if (!"".equals(tid)) {
				params.put("tempid",tid );
			}
		}
		
		// Each card element is serialized to JSON under an indexed key, e.g. two cards give
		// element[0] and element[1]; list_card must not be null.
		for (int i = 0; i < list_card.size(); i++) {
			CardInfo cardinfo = list_card.get(i);
			params.put("element["+i+"]", JsonUtil.getStringForObject(cardinfo));
		}

		fh.post("http://api3.namecard.example/User/saveMyCard", params, callBack);
	}

	@Override
	public <T> void saveSetting(MApplication mApp, boolean isAutoAccept,
			boolean isAutoFriend, boolean isNearVisible,
			boolean isCanBeLook, boolean isCanBeSearch, boolean isCanMDevice,
			AjaxCallBack<ListUserInfo> callBack) {
		
		AjaxParams params = new AjaxParams();
		
		
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());
		// Each boolean is sent as the text "1" or "0", the encoding the table below the flags
		// describes.
		if (isAutoAccept) {
			params.put("isautoaccept", "1");
		} else {
			params.put("isautoaccept", "0");
		}
		
		if (isAutoFriend) {
			params.put("isautofriend", "1");
		} else {
			params.put("isautofriend", "0");
		}
		
		if (isNearVisible) {
			params.put("isnearvisible", "1");
		} else {
			params.put("isnearvisible", "0");
		}
		
		if (isCanBeLook) {
			params.put("iscanbelook", "1");
		} else {
			params.put("iscanbelook", "0");
		}
		
		if (isCanBeSearch) {
			params.put("iscanbesearch", "1");
		} else {
			params.put("iscanbesearch", "0");
		}
		
		if (isCanMDevice) {
			params.put("iscanmdevice", "1");
		} else {
			params.put("iscanmdevice", "0");
		}
//		isnearvisible	是	1或0	1 允许陌生人查看您的动态如朋友圈，0反之
//		iscanbelook	是	1或0	1 允许陌生人查看您的名片，0反之
//		isautoaccept	是	1或0	1 自动接受好友，0反之
//		isautofriend	是	1或0	1 好友后回复添加好友，0反之
//		iscanbesearch	是	1或0	1 允许陌生人搜索到你，0反之
//		iscanmdevice	是	1或0	1 手机端可以使用，0反之

		fh.post("http://api3.namecard.example/User/saveSetting", params, callBack);
		
	}

	@Override
	public <T> void getCardTemplate(MApplication mApp, String type, int page,
			AjaxCallBack<ListTemplate> callBack) {

		AjaxParams params = new AjaxParams();
		
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());
		params.put("type",type);
		// The page number goes out as text under p, e.g. 2 becomes "2".
		params.put("p",page+"");

		fh.post("http://api3.namecard.example/User/getCardTemplate", params, callBack);
		
	}
	
	@Override
	public <T> void getUserInfo(MApplication mApp, String uids,
			AjaxCallBack<ListFriendInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());
		// All requested user ids travel as one string under uids, in whatever format the caller
		// built.
		params.put("uids",uids);

		fh.post("http://api3.namecard.example/Stranger/getUserInfo", params, callBack);
		
	}

	@Override
	public <T> void report(MApplication mApp, String tid, String content,
			AjaxCallBack<BaseInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());
		params.put("tid",tid);
		params.put("content",content);

		fh.post("http://api3.namecard.example/Stranger/report", params, callBack);
		
		
	}
	
	// 获取收藏名片列表
	@Override
	public <T> void getFavorites(MApplication mApp, AjaxCallBack<ListFavoritesInfo> ajaxCallBack) {
		AjaxParams params = new AjaxParams();
		
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());
		
		fh.post("http://api3.namecard.example/User/getFavorites", params, ajaxCallBack);
	}

	public List<FavoritesInfo> getFavoritesByLocal(MApplication mApp) {
		// Returns null when the read fails, not an empty list, so callers must check for null.
		List<FavoritesInfo> list=null;
		try {
			FinalDb db = FinalDb.create(mApp);
			
			list = db.findAll(FavoritesInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public boolean saveFavorites(MApplication mApp, ListFavoritesInfo info) {
		try {
			FinalDb db = FinalDb.create(mApp);
			
			// Replaces the local favorites completely: every row is deleted, then each entry from
			// the server reply is saved, so the table mirrors the latest list. If a save fails
			// partway, the rows saved so far remain and false is returned.
			db.deleteByWhere(FavoritesInfo.class, "1=1");
			
			for (int i = 0; i < info.getData().size(); i++) {
				
				db.save(info.getData().get(i));
			}

			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				// The inner try only wraps the return, so any failure in the outer block ends with
				// false.
				return false;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return true;
	}

	@Override
	public boolean isFavoritesByLocal(MApplication mApp, String uid) {
			try {
				FinalDb db = FinalDb.create(mApp);
				

				// Matches fuid exactly. Any exception, including a null list from the query, is
				// logged and reported as false.
				if (db.findAllByWhere(FavoritesInfo.class, " fuid='"+uid+"'").size()>0) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		return false;
	}

	@Override
	public <T> void addFavorites(MApplication mApp_temp, String id, String uid, AjaxCallBack<ListFavoritesInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		// id comes from the caller rather than from mApp.userinfo, and the uid argument is sent as
		// fid.
		params.put("id",id);
		params.put("key",mApp_temp.userinfo.getKey());
		params.put("fid",uid);
		
		fh.post("http://api3.namecard.example/User/addToFavorites", params, callBack);
	}

	@Override
	public <T> void deleteFromFavorites(MApplication mApp, String fid,AjaxCallBack<BaseInfo> callBack) {
		AjaxParams params = new AjaxParams();
		
		params.put("id",mApp.userinfo.getUid());
		params.put("key",mApp.userinfo.getKey());
		params.put("fid",fid);
		
		fh.post("http://api3.namecard.example/User/deleteFromFavorites", params, callBack);
	}

	public boolean deleteFavoritemBylocal(MApplication mApp, String fid) {
		FinalDb db;
		try {
			db = FinalDb.create(mApp);
			// Returns true as long as the delete does not throw, even when no row had that fuid.
			db.deleteByWhere(FavoritesInfo.class, "fuid='"+fid+"'");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public <T> void saveFavorites(MApplication mApp, FavoritesInfo info) {
		try {
			FinalDb db = FinalDb.create(mApp);
			// Acts as an upsert keyed on fuid, using info.getUid() as the key: any existing rows
			// for that uid are removed before the new one is saved.
			List<FavoritesInfo> list = db.findAllByWhere(FavoritesInfo.class, " fuid='"+info.getUid()+"'");
			if (list !=null && list.size()>0) {
				db.deleteByWhere(FavoritesInfo.class, " fuid='"+info.getUid()+"'");
			}
			db.save(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	

}
