/*
 * Keeps the app's groups and group members in two places: remote calls post form parameters to the
 * Group endpoints through one shared FinalHttp and hand the response to the caller's AjaxCallBack,
 * while local methods read and write the GroupInfo and GroupMember tables through FinalDb. The
 * HTTP methods never touch the local tables, so keeping the cache in step (for example
 * updateGroupByLocal after updateGroup) is left to the caller. Every request carries the signed-in
 * user's key from mApp.userinfo. Local writes report failure by returning false and printing the
 * stack trace instead of throwing, and values placed in where clauses go through sqlLiteral or
 * bound arguments.
 */
package net.miralio.service.implement;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.afinal.FinalHttp;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;
import net.miralio.model.db.ChatInfo;
import net.miralio.model.db.GroupInfo;
import net.miralio.model.db.GroupMember;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListGroupInfo;
import net.miralio.model.json.ListGroupMember;
import net.miralio.service.interfaces.GroupServices;

public class GroupServicesImpl implements GroupServices {
	/**
	 * Single shared instance, created lazily by getInstance; the MApplication passed on the first
	 * call is the one kept, and the argument to any later call is ignored.
	 */
	private static GroupServicesImpl mGroupServices = null;
	/**
	 * One HTTP client reused by every remote call of this instance.
	 */
	private FinalHttp fh;
	private MApplication mApp;
	
	public static GroupServicesImpl getInstance(MApplication mApp) {
		if (mGroupServices == null)
			mGroupServices = new GroupServicesImpl(mApp);

		return mGroupServices;
	}
	
	private GroupServicesImpl(MApplication mApp) {
		this.mApp = mApp;
		fh = new FinalHttp(this.mApp);
	}
	
	/**
	 * Turns a value into a quoted SQL string literal for the where clauses below:
	 * DatabaseUtils.sqlEscapeString wraps it in single quotes and doubles any quote inside, so
	 * ab'c becomes 'ab''c'. String.valueOf maps a null argument to the text null, so a null gid
	 * matches rows whose gid is the string 'null' rather than SQL NULL.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	@Override
	public <T> void createGroup(String memberuids, AjaxCallBack<T> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		// The id field is the milliseconds since boot at the time of the call, so it differs
		// between calls; the avatar, title, comment, visible and reject requests send the user's
		// uid in this field instead.
		ajaxParams.put("id", String.valueOf(SystemClock.uptimeMillis()));
		ajaxParams.put("key", mApp.userinfo.getKey());
		// memberuids is sent as one string exactly as given; this method does not split or check
		// it.
		ajaxParams.put("memberuids", memberuids);
		fh.post("http://api.contacts.example/Group/createGroup", ajaxParams, callBack);
	}

	@Override
	public <T> void getList(AjaxCallBack<T> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(SystemClock.uptimeMillis()));
		ajaxParams.put("key", mApp.userinfo.getKey());
		fh.post("http://api.contacts.example/Group/getList", ajaxParams, callBack);
	}

	@Override
	public <T> void updateGroup(String gid, String naturalName, AjaxCallBack<T> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(SystemClock.uptimeMillis()));
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		ajaxParams.put("naturalName", naturalName);
		fh.post("http://api.contacts.example/Group/updateGroup", ajaxParams, callBack);
	}

	@Override
	public <T> void closeGroup(String gid, AjaxCallBack<T> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(SystemClock.uptimeMillis()));
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		fh.post("http://api.contacts.example/Group/closeGroup", ajaxParams, callBack);
	}

	@Override
	public <T> void getGroupMember(String gid, AjaxCallBack<ListGroupMember> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(SystemClock.uptimeMillis()));
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		fh.post("http://api.contacts.example/Group/getGroupMember", ajaxParams, callBack);
	}

	@Override
	public <T> void addUser(String gid, String memberuids, AjaxCallBack<BaseInfo> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(SystemClock.uptimeMillis()));
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		ajaxParams.put("memberuids", memberuids);
		fh.post("http://api.contacts.example/Group/addUser", ajaxParams, callBack);
	}

	@Override
	public <T> void deleteUser(String gid, String uid, AjaxCallBack<BaseInfo> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", String.valueOf(SystemClock.uptimeMillis()));
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		ajaxParams.put("uid", uid);
		fh.post("http://api.contacts.example/Group/deleteUser", ajaxParams, callBack);
	}

	/**
	 * Replaces the whole local group list with t.getData(): every GroupInfo row is deleted first,
	 * then each item is saved in order. An empty list leaves the table empty and returns true; a
	 * null t or data list, or a failing save, returns false after the delete has already run, so
	 * only the items saved before the failure remain.
	 */
	public boolean saveGroupList(ListGroupInfo t) {
		try {
			FinalDb fd = FinalDb.create(mApp);
			fd.deleteByWhere(GroupInfo.class, " 1=1 ");
			for(int i = 0; i < t.getData().size(); i ++){
				fd.save(t.getData().get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Saves one group without deleting an existing row first, unlike saveGroupMember, which
	 * removes the matching gid and uid row before saving.
	 */
	public boolean saveGroup(GroupInfo t){
		try {
			FinalDb fd = FinalDb.create(mApp);
			fd.save(t);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Clears every cached group row; rows in the member table are left as they are.
	 */
	public boolean deleteGroupInfoList(){
		try {
			FinalDb fd = FinalDb.create(mApp);
			fd.deleteByWhere(GroupInfo.class, " 1=1 ");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * Deletes the row matching this entity through FinalDb; the overload below deletes by gid
	 * instead.
	 */
	public boolean deleteGroupInfo(GroupInfo info){
		try {
			FinalDb fd = FinalDb.create(mApp);
			fd.delete(info);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean deleteGroupInfo(String gid) {
		try {
			FinalDb fd = FinalDb.create(mApp);
			fd.deleteByWhere(GroupInfo.class, " gid="+sqlLiteral(gid));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the group list for display with an unread figure per group: a left join against the
	 * message table sums isRead over rows whose ttype is 'group', grouped by tid, and matches tid
	 * to the group's gid, so every cached group appears once even with no messages. Rows are
	 * copied into GroupInfo by column name through reflection. Any failure prints the stack trace
	 * and returns the groups read so far; the cursor is closed in all cases.
	 */
	public List<GroupInfo> getGroupListLocalMsg(){
		List<GroupInfo> list = new ArrayList<GroupInfo>();
		Cursor cursor = null;
		try {
			FinalDb db = FinalDb.create(mApp);
			// The query reads both tables by name, so both entity classes are checked through
			// FinalDb before it runs.
			db.checkTableExist(GroupInfo.class);
			db.checkTableExist(ChatInfo.class);
			String sql = " select a.*, case when b.unreadCount='' or b.unreadCount=NULL then 0 else b.unreadCount end unreadCount "
					+ " from kq_group a left join ( select  tid, sum(isRead) as unreadCount from kq_private_message where (ttype = 'group') "
					+ " GROUP BY tid, ttype ) b on a.gid=b.tid ";
			cursor = db.getDb().rawQuery(sql, null);
			while(cursor.moveToNext()){
				GroupInfo item = new GroupInfo();
				int col_count = cursor.getColumnCount();
				// Copy each column into the GroupInfo field of the same name
				for(int i = 0; i < col_count; i ++){
					try {
						String name = cursor.getColumnName(i);
						// getDeclaredField only sees fields declared on GroupInfo itself, not
						// inherited ones; a column with no such field throws and the empty catch
						// skips it, so a column such as unreadCount is dropped unless GroupInfo
						// declares a field of that name.
						Field field = item.getClass().getDeclaredField(name);
						field.setAccessible(true);
						// int and long fields, boxed or primitive, are read with the matching
						// getter; every other field gets the column as a String, and a field that
						// cannot take a String makes set throw, leaving it at its default.
						if(field.getType() == Integer.class || field.getType() == int.class) {
							field.set(item, cursor.getInt(cursor.getColumnIndex(name)));
						} else if (field.getType() == Long.class || field.getType() == long.class) {
							field.set(item, cursor.getLong(cursor.getColumnIndex(name)));
						} else {
							field.set(item, cursor.getString(cursor.getColumnIndex(name)));
						}
					} catch (Exception e) {
					}
				}
				list.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	/**
	 * Returns all cached groups as stored, without unread counts; if the read throws, the empty
	 * list created above is returned instead.
	 */
	public List<GroupInfo> getGroupListLocal(){
		List<GroupInfo> list = new ArrayList<GroupInfo>();
		try {
			FinalDb db = FinalDb.create(mApp);
			list = db.findAll(GroupInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Looks up one cached group by gid and returns the first match, or null when none matches or
	 * the query fails.
	 */
	public GroupInfo getGroupListLocal(String gid){
		List<GroupInfo> list = new ArrayList<GroupInfo>();
		try {
			FinalDb db = FinalDb.create(mApp);
			list = db.findAllByWhere(GroupInfo.class, " gid="+sqlLiteral(gid));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (list.size()>0)?list.get(0):null;
	}
	/**
	 * Renames a cached group; the values go in as bound arguments, so quotes in gName need no
	 * escaping. An unknown gid updates nothing and still returns true.
	 */
	public boolean updateGroupByLocal(String gid, String gName){
		try {
			FinalDb fd = FinalDb.create(mApp);
			String sql = " update kq_group set name=? where gid=?";
			fd.getDb().execSQL(sql, new String[]{gName, gid});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the cached members of one group, or null if the query throws, unlike the group
	 * getters that fall back to an empty list.
	 */
	public List<GroupMember> getGroupMemberListByLocal(String Gid) {
		List<GroupMember> list = null;
		try {
			FinalDb db = FinalDb.create(mApp);
			list = db.findAllByWhere(GroupMember.class, " gid="+sqlLiteral(Gid));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Same gid filter as getGroupMemberListByLocal, but returned as the map that
	 * FinalDb.findAllByWhereToMap builds; null on failure.
	 */
	public Map<String, Object> getGroupMemberMapByLocal(String Gid) {
		Map<String, Object> list = null;
		try {
			FinalDb db = FinalDb.create(mApp);
			list = db.findAllByWhereToMap(GroupMember.class, " gid="+sqlLiteral(Gid));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Replaces the cached members of group Gid: rows with that gid are deleted, then each given
	 * member is saved. The gid on the saved members is not compared with Gid, so a member carrying
	 * another gid is stored under its own. A null list throws after the delete and returns false.
	 */
	public boolean saveAllGroupMember(String Gid, List<GroupMember> list) {
		try {
			FinalDb db = FinalDb.create(mApp);
			db.deleteByWhere(GroupMember.class, " gid="+sqlLiteral(Gid));
			for(int i = 0; i < list.size(); i ++){
				db.save(list.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean saveGroupMember(GroupMember info) {
		try {
			FinalDb db = FinalDb.create(mApp);
			// Deleting the row with the same gid and uid before saving means that calling this
			// twice for the same member leaves one row, not two.
			db.deleteByWhere(GroupMember.class, " gid="+sqlLiteral(info.getGid())+" and uid="+sqlLiteral(info.getUid()));
			db.save(info);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Applies the same delete-then-save step to each member in turn; if one fails, the members
	 * before it stay saved and false is returned.
	 */
	public boolean saveGroupMember(List<GroupMember> list) {
		try {
			FinalDb db = FinalDb.create(mApp);
			for(int i = 0; i < list.size(); i ++){
				GroupMember mem = list.get(i);
				db.deleteByWhere(GroupMember.class, " gid="+sqlLiteral(mem.getGid())+" and uid="+sqlLiteral(mem.getUid()));
				db.save(mem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stores position in the title column of the member row; returns true even when no row matches
	 * gid and uid.
	 */
	public boolean updateMemberPosition(String gid, String uid, String position) {
		try {
			FinalDb fd = FinalDb.create(mApp);
			String sql = " update kq_group_member set title=? where gid=? and uid=?";
			fd.getDb().execSQL(sql, new String[]{position, gid, uid});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stores motto in the comment column, matched on gid and uid like updateMemberPosition.
	 */
	public boolean updateMemberMotto(String gid, String uid, String motto) {
		try {
			FinalDb fd = FinalDb.create(mApp);
			String sql = " update kq_group_member set comment=? where gid=? and uid=?";
			fd.getDb().execSQL(sql, new String[]{motto, gid, uid});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	public <T> void updateAvatar(String gid, File file, AjaxCallBack<T> callBack){
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", mApp.userinfo.getUid());
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		try {
			// With no file the request is posted without an avatar part; if the file cannot be
			// opened, the exception is printed and the request is still posted, also without it.
			if(file != null)
				ajaxParams.put("avatar", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		fh.post("http://api.contacts.example/Group/updateAvatar", ajaxParams, callBack);
	}
	
	@Override
	public <T> void updateTitle(String gid, String title, AjaxCallBack<T> callBack){
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", mApp.userinfo.getUid());
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		ajaxParams.put("title", title);
		fh.post("http://api.contacts.example/Group/updateTitle", ajaxParams, callBack);
	}
	
	@Override
	public <T> void updateComment(String gid, String comment, AjaxCallBack<T> callBack){
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", mApp.userinfo.getUid());
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		ajaxParams.put("comment", comment);
		fh.post("http://api.contacts.example/Group/updateComment", ajaxParams, callBack);
	}
	
	/**
	 * Returns the cached member for this gid and uid, or null when there is none or the query
	 * fails.
	 */
	public GroupMember getGroupMember(String gid, String uid) {
		try {
			FinalDb fd = FinalDb.create(mApp);
			List<GroupMember> list = fd.findAllByWhere(GroupMember.class, " gid="+sqlLiteral(gid)+" and uid="+sqlLiteral(uid));
			if(list.size() > 0)
				return list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public <T> void updateVisible(String gid, String visible, AjaxCallBack<BaseInfo> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", mApp.userinfo.getUid());
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		ajaxParams.put("visible", visible);
		fh.post("http://api.contacts.example/Group/updateVisible", ajaxParams, callBack);
	}
	
	/**
	 * Writes the visible value to the isvisible column of the cached group; it is separate from
	 * the remote updateVisible of the same name, which only posts the request.
	 */
	public boolean updateVisible(String gid, String visible){
		try {
			FinalDb fd = FinalDb.create(mApp);
			fd.checkTableExist(GroupInfo.class);
			String sql = " update kq_group set isvisible=? where gid=?";
			fd.getDb().execSQL(sql, new String[]{visible, gid});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public <T> void updateReject(String gid, String reject, AjaxCallBack<BaseInfo> callBack) {
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("id", mApp.userinfo.getUid());
		ajaxParams.put("key", mApp.userinfo.getKey());
		ajaxParams.put("gid", gid);
		ajaxParams.put("reject", reject);
		fh.post("http://api.contacts.example/Group/updateReject", ajaxParams, callBack);
	}
	
	/**
	 * Local counterpart of the remote updateReject: the value passed as visible is written to the
	 * isreject column of the group with this gid.
	 */
	public boolean updateReject(String gid, String visible){
		try {
			FinalDb fd = FinalDb.create(mApp);
			fd.checkTableExist(GroupInfo.class);
			String sql = " update kq_group set isreject=? where gid=?";
			fd.getDb().execSQL(sql, new String[]{visible, gid});
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
