/*
 * Keeps a user's friend list in two places and connects them. Most methods either post form
 * requests to the friend web API or read and write the kq_info_friend table through FinalDb.
 * Server calls send a key from the current user and report through the AjaxCallBack supplied,
 * while local methods return lists or booleans and catch their own exceptions. saveFriend and
 * saveFriendList fill the pinyin and sort-letter fields before storing, and getFriendGroup and
 * getGroupFriendListLocal use the same rule for the default group (empty, null or 默认). All calls
 * go through one instance that holds the application and a single FinalHttp.
 */
package net.miralio.service.implement;

import android.database.Cursor;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.afinal.FinalHttp;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;
import net.miralio.model.db.ContactInfo;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListContactInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.json.ListMapInfo;
import net.miralio.model.other.FriendGroupModel;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.utils.CharacterParser;

public class FriendServicesImpl implements FriendServices{
	
	private static final String TAG="FriendServicesImpl";
	private MApplication mApp;
	private static FriendServicesImpl mFriendServices= null;
	private FriendServicesImpl(MApplication  myApplication) {
		mApp=myApplication;
		fh= new FinalHttp(mApp);
	}
	/**
	 * Lazily builds the single instance without synchronization; the application passed on the
	 * first call is kept, and arguments on later calls are ignored.
	 */
	public static FriendServicesImpl getInstance(MApplication myApplication){
		if(mFriendServices==null){
			mFriendServices=new FriendServicesImpl(myApplication);
		}
		return mFriendServices;
	}
	
	
	private FinalHttp fh ;
	
	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. O'Neil becomes
	 * O''Neil; a null value becomes the text "null".
	 */
	private static String sqlText(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	
	
	@Override
	public <T> void getFriendList(AjaxCallBack<T>  cb) {
		AjaxParams params = new AjaxParams();
		// The id parameter here is the device uptime in milliseconds, not a user id, so it changes
		// on every call.
		params.put("id", SystemClock.uptimeMillis()+"");
		params.put("key", mApp.userinfo.getKey());
		fh.post("http://api.friendapp.example/Friend/getFriendList", params, cb);
	}
	
	
	@Override
	public List<FriendInfo>  getFrientListLocal() {
		List<FriendInfo> list=new ArrayList<FriendInfo>();
	    // With no logged-in user there is no uid to exclude, so an empty list is returned without
	    // touching the database.
	    if(mApp.userinfo==null){
	    	return list;
	    }
		try{

			FinalDb fd=FinalDb.create(mApp);
		
			// Keeps non-rejected rows and leaves out the user's own uid; if the query throws, the
			// empty list from above is returned.
			list=fd.findAllByWhere(FriendInfo.class, " isreject='0' and  fuid!='"+sqlText(mApp.userinfo.getUid())+"'");
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	@Override
	public boolean saveFriend(FriendInfo friendInfo) {
		boolean flag=false;
		try{
			FinalDb fd=FinalDb.create(mApp);

			// 设置拼音
			CharacterParser characterParser = CharacterParser.getInstance();
			// Both the full pinyin spelling and the initials are derived from the name, for search
			// and sorting.
			String pingyinName = characterParser.getSelling(friendInfo.getName());
			String pyName = characterParser.getPinYinHeadChar(friendInfo.getName());
			
			friendInfo.setPingyinName(pingyinName);
			friendInfo.setPyName(pyName);
			
			// Takes the first pinyin letter in upper case, e.g. "zhangsan" gives "Z"; a name
			// starting with a digit, such as "123", gives "1", which fails the [A-Z] test and
			// becomes "#".
			String sortString = pingyinName.length() > 0 ? pingyinName.substring(0, 1).toUpperCase() : "#";
			if (sortString.matches("[A-Z]")) {
				friendInfo.setSortLetters(sortString.toUpperCase());
			} else {
				friendInfo.setSortLetters("#");
			}
			
			// Deleting by fuid before saving replaces any earlier row for this friend instead of
			// adding a second one.
			fd.deleteByWhere(FriendInfo.class, " fuid='"+sqlText(friendInfo.getFuid())+"'");
			fd.save(friendInfo);
			flag=true;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	@Override
	public boolean saveFriendList(ListFriendInfo t) {
		boolean flag=false;
		try {
			FinalDb fd=FinalDb.create(mApp);
			// Clears every friend row first, so the table ends up holding exactly the list from
			// the server; if a save throws partway through, only the rows saved so far remain and
			// false is returned.
			fd.deleteByWhere(FriendInfo.class, " 1=1 ");
			
			// 设置拼音
			CharacterParser characterParser = CharacterParser.getInstance();
			
			
			for (int i = 0; i < t.getData().size(); i++) {
				FriendInfo friendInfo=t.getData().get(i);
				
				String pingyinName = characterParser.getSelling(friendInfo.getName());
				String pyName = characterParser.getPinYinHeadChar(friendInfo.getName());
				friendInfo.setPingyinName(pingyinName);
				friendInfo.setPyName(pyName);
				// Unlike saveFriend, a first character outside A to Z is stored as it is rather
				// than being changed to "#".
				friendInfo.setSortLetters(pingyinName.length() > 0 ? pingyinName.substring(0, 1).toUpperCase() : "#");
				
				
				fd.save(t.getData().get(i));
			}
			flag= true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	
	@Override
	public boolean deleteFriendLocal() {
		boolean flag=false;
		try{
			FinalDb fd=FinalDb.create(mApp);
			// 清空联系人
			fd.deleteByWhere(FriendInfo.class, " 1=1 ");
			flag=true;
		}catch (Exception e) {
		}
		return flag;
	}
	public boolean deleteFriendLocal(FriendInfo friendInfo) {
		boolean flag=false;
		try{
			FinalDb fd=FinalDb.create(mApp);
			fd.delete(friendInfo);
			flag=true;
		}catch (Exception e) {
		}
		return flag;
	}
	public boolean deleteFriendLocal(String fid) {
		boolean flag=false;
		try{
			FinalDb fd=FinalDb.create(mApp);
			fd.deleteByWhere(FriendInfo.class, " fuid='"+sqlText(fid)+"'");
			flag=true;
		}catch (Exception e) {
		}
		return flag;
	}
	@Override
	public <T> void addFriend(MApplication myApplication,String to_uid, String str_message,
			AjaxCallBack<ListFriendInfo> cb) {
		AjaxParams params = new AjaxParams();
		// For this request id carries the target uid, and the key comes from the application
		// passed in rather than from mApp.
		params.put("id", to_uid);
		params.put("key", myApplication.userinfo.getKey());
		params.put("fuid", to_uid);
		params.put("comment", str_message);
		
		fh.post("http://api.friendapp.example/Friend/addFriend", params, cb);
	}
	@Override
	public <T> void exchangeFriend(MApplication myApplication,String to_uid, String str_message,
			AjaxCallBack<ListFriendInfo> cb) {
		AjaxParams params = new AjaxParams();
		params.put("id", to_uid);
		params.put("key", myApplication.userinfo.getKey());
		params.put("fuid", to_uid);
		params.put("comment", str_message);
		
		fh.post("http://api.friendapp.example/Friend/exchangeFriend", params, cb);
	}
	@Override
	public <T> void changeFriendGroup(String fuids, String groupname,
			AjaxCallBack<T> cb) {
		AjaxParams params = new AjaxParams();
		params.put("id", SystemClock.uptimeMillis()+"");
		params.put("key", mApp.userinfo.getKey());
		params.put("fuids", fuids);
		params.put("groupname", groupname);
		
		fh.post("http://api.friendapp.example/Friend/changeFriendGroup", params, cb);
	}
	@Override
	public List<FriendGroupModel> getFriendGroup() {
		List<FriendGroupModel> list =new ArrayList<FriendGroupModel>();
		Cursor cursor = null;
		try {
			
			FinalDb fd=FinalDb.create(mApp);
			// 构造 cursor
			String sql=" select "
					+ "		case when groupname='' or groupname is null or groupname='默认' then '默认' else groupname end as groupName "
					+ "  	   	,case when groupname='' or groupname is null or groupname='默认' then 1 else 2 end as ord "
					+ "  	   	,count(iid) as groupCount "
					+ " from kq_info_friend "
					+ " where isreject='0' and  fuid!=?"
					+ " group by groupName order by ord ";
			cursor = fd.getDb().rawQuery(
					sql,
					new String[] {String.valueOf(mApp.userinfo.getUid())});
			
			// Each row is copied into a FriendGroupModel by reflection, matching the column names
			// groupName, ord and groupCount to fields of the same name.
			while(cursor.moveToNext()){
				FriendGroupModel model= new FriendGroupModel();
				
				int columnCount = cursor.getColumnCount();
				for (int i = 0; i < columnCount; i++) {
					
					try {
						// 获取成员变量的名字
						String columnName = cursor.getColumnName(i);
						// 获取成员属性
						Field field = model.getClass().getDeclaredField(
								columnName);
						field.setAccessible(true);
						// 给所有成员属性设置值
						Class<?> type = field.getType();
						// int and long fields are read with the matching cursor getter, and any
						// other type is read as a string; a column with no matching field throws,
						// and the inner catch skips only that column.
						if (type == Integer.class || type == int.class) {
							field.set(model,
									cursor.getInt(cursor.getColumnIndex(columnName)));
						} else if (type == Long.class || type == long.class) {
							field.set(model,
									cursor.getLong(cursor.getColumnIndex(columnName)));
						} else {
							field.set(model, cursor.getString(cursor
									.getColumnIndex(columnName)));
						}
					} catch (Exception e) {
						
					}
				}
				list.add(model);
				
			}
		} catch (Exception e) {
		} finally {
			// The cursor is closed in finally, so it is released even when the query or the
			// mapping throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	@Override
	public List<FriendInfo> getGroupFriendListLocal(String groupName) {
		List<FriendInfo> list = new ArrayList<FriendInfo>();
		try {
			FinalDb fd= FinalDb.create(mApp);
			// An empty name returns every row, including rejected ones and the user's own; a null
			// name throws, is caught, and gives an empty list.
			if( groupName.equals("")){
				list=fd.findAll(FriendInfo.class);
			}else if (groupName.equals("默认")){
			
				// Uses the same condition that getFriendGroup uses to label the 默认 group, so the
				// two stay consistent.
				list=fd.findAllByWhere(FriendInfo.class, " isreject='0' and  fuid!='"+sqlText(mApp.userinfo.getUid())+"' and (groupname='' or groupname is null or groupname='默认') ");
				
			}else{
				
				// 转义单引号，防止 SQL 注入
				list=fd.findAllByWhere(FriendInfo.class, " isreject='0' and  fuid!='"+sqlText(mApp.userinfo.getUid())+"' and groupname='"+groupName.replace("'", "''")+"'");
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	@Override
	public boolean updateFriendList(ListFriendInfo t) {
		boolean flag=false;
		try {
			FinalDb fd=FinalDb.create(mApp);
			for (int i = 0; i < t.getData().size(); i++) {
				// Each friend updates only the row with its fuid; unlike saveFriendList, nothing
				// is deleted first or inserted.
				fd.update(t.getData().get(i), " fuid='"+sqlText(t.getData().get(i).getFuid())+"' ");
			}
			flag=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
	@Override
	public <T> void isfriend(MApplication myApplication, String uids,
			AjaxCallBack<ListMapInfo> cb) {
		AjaxParams params = new AjaxParams();
		params.put("id", SystemClock.uptimeMillis()+"");
		params.put("key", myApplication.userinfo.getKey());
		params.put("uids", uids);
		fh.post("http://api.friendapp.example/Stranger/isfriend", params, cb);
	}
	@Override
	public FriendInfo getFriendByLocal(String to_uid) {
		FriendInfo friendInfo=null;
		try {
			FinalDb fd=FinalDb.create(mApp);
			// Returns the first non-rejected match, or null when there is none or when the query
			// throws.
			List<FriendInfo> list=fd.findAllByWhere(FriendInfo.class, " isreject='0' and fuid='" + sqlText(to_uid) + "'");
			if(list != null && list.size() > 0){
				friendInfo=list.get(0);
			}
		} catch (Exception e) {
		}
		return friendInfo;
	}
	
	@Override
	public <T> void changeFriendStatus(MApplication myApplication, String fuids,
			String field, String value, AjaxCallBack<ListFriendInfo> cb) {
		AjaxParams params = new AjaxParams();
		params.put("id", SystemClock.uptimeMillis()+"");
		params.put("key", myApplication.userinfo.getKey());
		params.put("fuids", fuids);
		
		// The name of the column to change and its new value are passed through to the server
		// unchanged.
		params.put("field", field);
		params.put("value", value);
	    
		fh.post("http://api.friendapp.example/Friend/changeFriendStatus", params, cb);
	}
	@Override
	public <T> void deleteFriend(String fuid, AjaxCallBack<BaseInfo> cb) {
		AjaxParams params = new AjaxParams();
		params.put("id", SystemClock.uptimeMillis()+"");
		params.put("key", mApp.userinfo.getKey());
		params.put("fuid", fuid);
		fh.post("http://api.friendapp.example/Friend/deleteFriend", params, cb);
	}
	@Override
	public <T> void acceptFriend(String fuid, AjaxCallBack<ListFriendInfo> cb) {
		AjaxParams params = new AjaxParams();
		params.put("id", SystemClock.uptimeMillis()+"");
		params.put("key", mApp.userinfo.getKey());
		params.put("fuid", fuid);
		fh.post("http://api.friendapp.example/Friend/acceptFriend", params, cb);
	}
	
	public boolean updateFriendIsVisible(String fuid, String value) {
		// flag starts true and becomes false only on an exception, so an update that matches no
		// rows still returns true.
		boolean flag=true;
		try {
			FinalDb fd=FinalDb.create(mApp);
			String sql=" update  kq_info_friend set isvisible=? where fuid=?";
			fd.getDb().execSQL(sql,new String[] {value,fuid});
		} catch (Exception e) {
			e.printStackTrace();
			flag =false;
		}
		return flag;
	}
	public boolean updateFriendIsReject(String fuid, String value) {
		boolean flag=true;
		try {
			FinalDb fd=FinalDb.create(mApp);
			String sql=" update  kq_info_friend set isreject=? where fuid=?";
			fd.getDb().execSQL(sql,new String[] {value,fuid});
		} catch (Exception e) {
			e.printStackTrace();
			flag =false;
		}
		return flag;
	}
	public boolean updateFriendGroupName(String newGroupName, String oldGroupName) {
		boolean flag=true;
		try {
			FinalDb fd=FinalDb.create(mApp);
			// Moves every friend in the old group to the new name in a single statement, with both
			// names bound as parameters.
			String sql=" update  kq_info_friend set groupname=? where groupname=?";
			fd.getDb().execSQL(sql,new String[] {newGroupName,oldGroupName});
		} catch (Exception e) {
			e.printStackTrace();
			flag =false;
		}
		return flag;
	}
	@Override
	public List<FriendInfo> getBlackList() {
		List<FriendInfo> list =new ArrayList<FriendInfo>();
		try {
			FinalDb fd=FinalDb.create(mApp);
			// Rejected rows only, which getFrientListLocal and the group queries leave out.
			list = fd.findAllByWhere(FriendInfo.class, " isreject='1'");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	@Override
	public <T> void checkContact(List<ContactInfo> list, AjaxCallBack<ListContactInfo> cb) {
		AjaxParams params = new AjaxParams();
		params.put("id",SystemClock.uptimeMillis()+"");
		params.put("key", mApp.userinfo.getKey());
		// Each phone number is sent as an indexed field: contact[0], contact[1] and so on; an
		// empty list sends only id and key.
		for (int i = 0; i < list.size(); i++) {
			params.put("contact["+i+"]", list.get(i).getPhone());
		}
		fh.post("http://api.friendapp.example/Friend/checkContact", params, cb);
		
	}

	public List<FriendInfo> loadFilterFriend(String filterFuids) {
		List<FriendInfo> list =new ArrayList<FriendInfo>();
		try {
			FinalDb fd=FinalDb.create(mApp);
			// filterFuids is placed into the IN list as given, so the caller must pass text
			// already formatted for SQL, for example '12','34'.
			list = fd.findAllByWhere(FriendInfo.class, " isreject='0' and fuid not in ("+filterFuids+")");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	@Override
	public <T> void getCollectionFriend(AjaxCallBack<ListFriendInfo> cb) {
		AjaxParams params = new AjaxParams();
		// 请求参数
		params.put("id", "" + SystemClock.uptimeMillis());
		params.put("key", mApp.userinfo.getKey());
		// 发送请求
		fh.post("http://api.friendapp.example/Friend/getFriendList", params, cb);
	}



}
