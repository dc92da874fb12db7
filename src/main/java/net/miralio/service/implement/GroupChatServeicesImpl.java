/*
 * Stores, queries and sends chat messages for four conversation kinds: user pairs, groups, teams
 * and company. Local reads and writes go to the kq_private_message table through FinalDb. Each
 * kind uses its own filter: user pairs match in either direction, groups and teams match on tid,
 * and company matches on tid or fid. Query rows become ChatInfo objects by matching column names
 * to fields through reflection. Outgoing messages are posted through one shared FinalHttp client
 * to an endpoint chosen by message type, and every outcome goes to the caller's AjaxCallBack.
 * loadChatInfoLocal and saveMessage share the open chat screen's set of time groups, so only the
 * first message seen in each group keeps its time_group.
 */
package net.miralio.service.implement;

import android.database.Cursor;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.afinal.FinalHttp;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.frame.afinal.http.AjaxParams;
import net.miralio.model.db.ChatInfo;
import net.miralio.service.interfaces.GroupChatServices;
import net.miralio.utils.FileTools;
import net.miralio.view.info.InfoChatActivity;

public class GroupChatServeicesImpl implements GroupChatServices {
	private static final String TAG = "GroupChatServeicesImpl";
	private MApplication mApp;
	/**
	 * Shared HTTP client used for every post and download made by this service.
	 */
	private FinalHttp fh;

	/**
	 * Lazily created single instance; only the application passed on the first getInstance call is
	 * kept, and later arguments are ignored.
	 */
	private static GroupChatServeicesImpl mGroupChatService = null;

	public static GroupChatServeicesImpl getInstance(MApplication mApp) {
		if (mGroupChatService == null) {
			mGroupChatService = new GroupChatServeicesImpl(mApp);
		}
		return mGroupChatService;
	}

	private GroupChatServeicesImpl(MApplication mApp) {
		this.mApp = mApp;
		fh = new FinalHttp(mApp);
	}

	/**
	 * Returns one page of a conversation's messages, counted back from the newest end. start is
	 * how many rows are already loaded and end is the page size used when a full page of 10 fits.
	 * Synchronized on the same monitor as saveMessage, so both never update the screen's
	 * time-group set at once.
	 */
	public synchronized List<ChatInfo> loadChatInfoLocal(String ttype,
			String toId, int start, int end, String orderStr) {
		FinalDb db = FinalDb.create(mApp);
		List<ChatInfo> list = new ArrayList<ChatInfo>();
		Cursor cursor = null, cursor1 = null;
		int count = 0;
		try {
			String sql = "";
			// 先获取分页
			if (ttype.equals("user")) {
				// The user case needs both directions between toId and the logged-in user, so the
				// uid is bound twice in swapped order.
				sql = "select count(iid) from kq_private_message where ttype='user' and ftype='user' and ((fid=? and tid=?) or (fid=? and tid=?))";
				cursor1 = db.getDb().rawQuery(sql,
						new String[] { toId, mApp.userinfo.getUid(),
								mApp.userinfo.getUid(), toId });
			} else if (ttype.equals("group")) {
				sql = "select count(iid) from kq_private_message where ttype='group' and tid=? ";
				cursor1 = db.getDb().rawQuery(sql, new String[] { toId });
			} else if (ttype.equals("team")) {
				sql = "select count(iid) from kq_private_message where ttype='team' and tid=? ";
				cursor1 = db.getDb().rawQuery(sql, new String[] { toId });
			} else {
				sql = "select count(iid) from kq_private_message where (ttype='company' and tid=?) or (ftype='company' and fid=?) ";
				cursor1 = db.getDb().rawQuery(sql, new String[] { toId, toId });
			}
			// COUNT always yields one row, so count is set whenever the query succeeds and stays 0
			// if it fails.
			if (cursor1.moveToNext()) {
				count = cursor1.getInt(0);
			}
			if (cursor1 != null)
				cursor1.close();
			int startt = 0;
			int endd = 0;
			// Picks the window before the already loaded rows. With count 25 and start 0, the
			// offset is 15 and the limit is end. With count 25 and start 20, only 5 rows remain,
			// so the offset is 0 and the limit is 5.
			if (count >= 10 && count - start >= 10) {
				startt = (count - start) - 10;
				endd = end;
			} else {
				startt = 0;
				endd = count - start;
			}
			// orderStr is inserted as raw SQL text, so it must be a column expression. iid breaks
			// ties so paging stays stable when the order values are equal.
			if (ttype.equals("user")) {
				sql = "select * from kq_private_message where ttype='user' and ftype='user' and ((fid=? and tid=?) or (fid=? and tid=?))order by "
						+ orderStr + "  ,iid limit ?,? ";
				cursor = db.getDb().rawQuery(sql,
						new String[] { toId, mApp.userinfo.getUid(),
								mApp.userinfo.getUid(), toId, startt + "",
								endd + "" });
			} else if (ttype.equals("group")) {
				sql = "select * from kq_private_message where ttype='group' and tid=? order by "
						+ orderStr + "   ,iid limit ?,?";
				cursor = db.getDb().rawQuery(
						sql,
						new String[] { toId, startt + "",
								endd + "" });
			} else if (ttype.equals("team")) {
				sql = "select * from kq_private_message where ttype='team' and tid=? order by "
						+ orderStr + "   ,iid limit ?,?";
				cursor = db.getDb().rawQuery(
						sql,
						new String[] { toId, startt + "",
								endd + "" });
			} else {
				sql = "select * from kq_private_message where (ttype='company' and tid=?) or (ftype='company' and fid=?) order by "
						+ orderStr
						+ "  ,iid limit ?,?";
				cursor = db.getDb().rawQuery(
						sql,
						new String[] { toId, toId, startt + "",
								endd + "" });
			}
			// Each column is copied into the ChatInfo field with the same name. int and long
			// fields are read as numbers and all others as strings. A column with no matching
			// field, or a value the field cannot take, is skipped by the empty catch.
			while (cursor.moveToNext()) {
				ChatInfo chat = new ChatInfo();
				int columnCount = cursor.getColumnCount();
				for (int i = 0; i < columnCount; ++i) {
					try {
						String name = cursor.getColumnName(i);
						Field field = chat.getClass().getDeclaredField(name);
						field.setAccessible(true);
						if (field.getType() == Integer.class
								|| field.getType() == int.class) {
							int value = cursor.getInt(cursor
									.getColumnIndex(name));
							field.set(chat, value);
						} else if (field.getType() == Long.class
								|| field.getType() == long.class) {
							long value = cursor.getLong(cursor
									.getColumnIndex(name));
							field.set(chat, value);
						} else {
							String value = cursor.getString(cursor
									.getColumnIndex(name));
							field.set(chat, value);
						}
					} catch (Exception e) {

					}
				}
				// Only the first message of each time_group seen by the open chat screen keeps the
				// value and records it in the screen's set. Later messages in that group, and
				// every message when no screen is open, get null.
				if (InfoChatActivity.self != null
						&& !InfoChatActivity.self.getTempTime().contains(chat.getTime_group())) {
					InfoChatActivity.self.getTempTime().add(
							chat.getTime_group());
				} else {
					chat.setTime_group(null);
				}
				list.add(chat);
			}
			// The finally block closes the cursors again, so cleanup happens even when the query
			// throws.
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (cursor1 != null)
				cursor1.close();
		}

		return list;
	}

	@Override
	public <T> void sendMessage(final ChatInfo info,
			final AjaxCallBack<T> callBack) {
		// Any Throwable, including a null type or missing user info, is turned into onFailure with
		// a fixed failure text instead of being thrown.
		try {
			AjaxParams params = new AjaxParams();
			// The uptime in milliseconds is sent as the request id.
			params.put("id", SystemClock.uptimeMillis() + "");
			params.put("key", mApp.userinfo.getKey());
			// tid is sent as "kind/id", for example "group/42". An unknown ttype sends no tid at
			// all.
			if (info.getTtype().equals("user")) {
				params.put("tid", "user/" + info.getTid());
			} else if (info.getTtype().equals("group")) {
				params.put("tid", "group/" + info.getTid());
			} else if (info.getTtype().equals("company")) {
				params.put("tid", "company/" + info.getTid());
			} else if (info.getTtype().equals("team")) {
				params.put("tid", "team/" + info.getTid());
			}
			// mtype chooses both the endpoint and the extra fields. An mtype not listed here posts
			// nothing and never calls the callback.
			if (info.getMtype().equals("msgText")) { // 发送文本
				params.put("message", info.getMessage());
				fh.post("http://api3.chat.example/Chat/messageText", params, callBack);
			} else if (info.getMtype().equals("msgAudio")) {// 发送语音
				try {
					// Putting a File can throw FileNotFoundException. The callback is failed at
					// once, and the return skips the post.
					params.put("file", new File(info.getData()));
					params.put("second", info.getLen() + "");
				} catch (FileNotFoundException e) {
					callBack.onFailure(e, "发送失败");
					return;
				}
				fh.post("http://api3.chat.example/Chat/messageAudio", params, callBack);
			} else if (info.getMtype().equals("msgImage")) { // 发送图片
				try {
					params.put("image", new File(info.getData()));
				} catch (FileNotFoundException e) {
					callBack.onFailure(e, "发送失败");
					return;
				}
				fh.post("http://api3.chat.example/Chat/messageImage", params, callBack);
			} else if (info.getMtype().equals("msgFile")) { // 发送文件
				try {
					params.put("file", new File(info.getData()));
				} catch (FileNotFoundException e) {
					callBack.onFailure(e, "发送失败");
					return;
				}
				fh.post("http://api3.chat.example/Chat/messageFile", params, callBack);
			} else if (info.getMtype().equals("msgLocation")) { // 发送位置
				// data must hold two comma-separated parts; the first goes to jingdu and the
				// second to weidu. With fewer parts, the array access throws and the outer catch
				// reports failure.
				String[] stra = info.getData().split(",");
				params.put("address", info.getMessage());
				params.put("jingdu", stra[0]);
				params.put("weidu", stra[1]);
				fh.post("http://api3.chat.example/Chat/messageLocation", params,
						callBack);
			}
		} catch (Throwable e) {
			callBack.onFailure(e, "发送失败");
		}
	}

	/**
	 * Writes send state, createtime and download state for one row by iid. There is no catch, so
	 * it returns true or throws.
	 */
	public boolean updateMessageState(ChatInfo info) {
		FinalDb db = FinalDb.create(mApp);
		db.getDb()
				.execSQL(
						"update kq_private_message set isSend=?,createtime=?,isDowned=? where iid=?",
						new Object[] { info.getIsSend(), info.getCreatetime(),
								info.getIsDowned(), info.getIid() });
		return true;
	}

	/**
	 * Returns false only when FinalDb's update throws.
	 */
	public boolean updateMessage(ChatInfo info) {
		boolean res = false;
		try {
			FinalDb db = FinalDb.create(mApp);
			db.update(info);
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Stamps the message with a time_group, saves it, then returns the iid of the conversation's
	 * newest row by createtime, or 0 when none is found.
	 */
	public synchronized int saveMessage(ChatInfo info, boolean isRead) {
		FinalDb db = FinalDb.create(mApp);
		Date time1 = new Date();
		// Subtracts (minutes % 3) whole minutes from the current time in milliseconds, because %
		// and * bind left to right. At minute 14 that is 2 × 60000 = 120000 ms.
		String timeStr = String.valueOf(time1.getTime() - (time1.getMinutes() % 3*1000*60));
		int length = timeStr.length();
		// Right-pads with zeros to 13 digits so the cut below always removes the same place
		// values.
		if(length<13){
			for(int i = 0;i<13-length;i++){
				timeStr = timeStr+"0";
			}
		}
		String newStr = timeStr;
		// Dropping the last 5 digits leaves units of 100 seconds. 1234567890123 becomes
		// "12345678".
		String time_group = newStr.substring(0,newStr.length()-5);
		info.setTime_group(time_group);
		// The row is saved with time_group set. The null below only changes the in-memory object
		// returned to the caller.
		db.save(info);
		if (InfoChatActivity.self != null
				&& !InfoChatActivity.self.getTempTime().contains(
						info.getTime_group())) {
			InfoChatActivity.self.getTempTime()
					.add(info.getTime_group());
		} else {
			info.setTime_group(null);
		}
		// The iid is read back through a query, because the save call here does not return one.
		ChatInfo lastInfo =  getLastMessage(info);
		int res = 0;
		if(lastInfo!=null)
			res = lastInfo.getIid();
		return res;
	}

	/**
	 * Finds the newest message by createtime in the same conversation as item, or returns null for
	 * a null item or an empty result. Values are quote-escaped because this where clause is built
	 * as text.
	 */
	public ChatInfo  getLastMessage(ChatInfo item){
		if(item!=null){
			ChatInfo res = null;
			FinalDb db = FinalDb.create(mApp);
			String whereStr = "";
			String tid = escapeLiteral(item.getTid());
			String fid = escapeLiteral(item.getFid());
			if (item.getTtype().equals("group")) {
				whereStr = " tid='" + tid
						+ "' and ttype='group' order by createtime desc limit 0,1 ";
			} else if (item.getTtype().equals("team")) {
				whereStr = " tid='" + tid
						+ "' and ttype='team' order by createtime desc limit 0,1 ";
			} else if (item.getTtype().equals("company")
					|| item.getFtype().equals("company")) {
				whereStr = " (ttype='company' and tid='" + tid
						+ "') or (ftype='company' and fid='" + fid
						+ "') order by createtime desc limit 0,1 ";
			} else {
				// When only one side is a user, the clause holds just the ordering and limit, so
				// no conversation filter is applied. A user pair matches in both directions by
				// swapping fid and tid.
				if (!item.getFtype().equals("user")
						|| !item.getTtype().equals("user"))
					whereStr = " order by createtime desc limit 0,1 ";
				else
					whereStr = " ttype='user' and ftype='user' and ((fid='"
							+ fid + "' and tid='" + tid
							+ "') or (fid='" + tid + "' and tid='"
							+ fid
							+ "')) order by createtime desc limit 0,1 ";
			}
			List<ChatInfo> dataList = db.findAllByWhere(ChatInfo.class,
					whereStr);
			if(dataList!=null&&dataList.size()>0)
				res = dataList.get(0);
			return res;
		}else return null;
		
	}

	/**
	 * Doubles single quotes so the value stays inside a SQL string literal; null passes through.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Saves to the path FileTools builds from the last path segment of data. For
	 * ".../voice/a.amr", the name used is "a.amr".
	 */
	public <T> void downLoadFile(ChatInfo msg, AjaxCallBack<File> callBack) {
		String path = msg.getData();
		String path1 = FileTools.getFilePath(path.substring(
				path.lastIndexOf("/") + 1, path.length()));
		fh.download(msg.getData(), path1, true, callBack);
	}

	/**
	 * Sets the download flag for one row by iid; returns false if the update throws.
	 */
	public boolean updateMessageIsDownState(ChatInfo info) {
		boolean res = true;
		FinalDb db = FinalDb.create(mApp);
		try {
			db.getDb()
					.execSQL(
							"update kq_private_message set isDowned=? where iid=?",
							new Object[] { info.getIsDowned(), info.getIid() });
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Marks every user message from toId as downed. isDowned=0 is what loadNewFriendCount counts,
	 * so this clears those pending requests.
	 */
	public boolean updateAcceptFriendDownState(String toId) {
		boolean res = true;
		FinalDb db = FinalDb.create(mApp);
		try {
			db.getDb()
					.execSQL(
							"update kq_private_message set isDowned=1 where fid=? and ftype='user' ",
							new Object[] { toId });
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	// 获取消息列表
	public List<ChatInfo> getThreadNews() {
		// Builds one entry per conversation with an unreadCount summed from isRead, where 1 means
		// unread. Returns an empty list when no user is logged in or the query fails.
		Cursor cursor = null;
		List<ChatInfo> dataList = new ArrayList<ChatInfo>();
		if (mApp.userinfo != null) {
			FinalDb db = FinalDb.create(mApp);
			try {
				// Makes sure the table exists, so the raw query does not fail on a fresh database.
				db.checkTableExist(ChatInfo.class);
				// User and company rows group by (fid+tid)||(fid*tid), which is the same in both
				// directions. fid 3 with tid 5 and fid 5 with tid 3 both give "815". Groups and
				// teams group by tid. The union is then ordered newest first.
				cursor = db.getDb()
						.rawQuery(
								"SELECT * from ( select  *, sum(isRead) as unreadCount from (select * from kq_private_message where "
										+ "(ftype = 'user') and "
										+ "(ttype = 'user') ORDER BY createtime ASC,iid ASC  )  GROUP BY (fid+tid)||(fid*tid) "
										+ " UNION ALL "
										+ "select  *, sum(isRead) as unreadCount from (select * from kq_private_message where "
										+ "(ttype = 'group') ORDER BY createtime ASC,iid ASC  )  GROUP BY tid, ttype "
										+ " UNION ALL "
										+ "select  *, sum(isRead) as unreadCount from (select * from kq_private_message where "
										+ "(ttype = 'team') ORDER BY createtime ASC,iid ASC )  GROUP BY tid, ttype "
										+ " UNION ALL "
										+ "select  *, sum(isRead) as unreadCount from (select * from kq_private_message where "
										+ "(ftype='company' or ttype='company') ORDER BY createtime ASC,iid ASC ) GROUP BY (fid+tid)||(fid*tid) "
										+ " ) ORDER BY createtime DESC", null);
				while (cursor.moveToNext()) {
					ChatInfo chat = new ChatInfo();
					int columnCount = cursor.getColumnCount();
					for (int i = 0; i < columnCount; ++i) {
						try {
							String name = cursor.getColumnName(i);
							Field field = chat.getClass().getDeclaredField(
									name);
							field.setAccessible(true);
							if (field.getType() == Integer.class
									|| field.getType() == int.class) {
								int value = cursor.getInt(cursor
										.getColumnIndex(name));
								field.set(chat, value);
							} else if (field.getType() == Long.class
									|| field.getType() == long.class) {
								long value = cursor.getLong(cursor
										.getColumnIndex(name));
								field.set(chat, value);
							} else {
								String value = cursor.getString(cursor
										.getColumnIndex(name));
								field.set(chat, value);
							}
						} catch (Exception e) {

						}
					}
					dataList.add(chat);
				}
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataList;
	}

	/**
	 * Clears unread flags (isRead 1 to 0) for one conversation. In the user case it matches any
	 * user message where the id is sender or receiver. An unknown type changes nothing.
	 */
	public void updateMessageIsReadState(String to_user_id, String to_user_type) {
		FinalDb db = FinalDb.create(mApp);
		try {
			if (to_user_type.equals("user")) {
				db.getDb()
						.execSQL(
								"update kq_private_message set isRead=0 where (ttype='user' and ftype='user') and (fid=? or tid=?) and isRead=1",
								new String[] { to_user_id, to_user_id });
			} else if (to_user_type.equals("group")) {
				db.getDb()
						.execSQL(
								"update kq_private_message set isRead=0 where tid=? and ttype='group' and isRead=1",
								new String[] { to_user_id });
			} else if (to_user_type.equals("company")) {
				db.getDb()
						.execSQL(
								"update kq_private_message set isRead=0 where ((ttype='company' and tid=?) or (ftype='company' and fid=?)) and isRead=1",
								new String[] { to_user_id, to_user_id });
			} else if (to_user_type.equals("team")) {
				db.getDb()
						.execSQL(
								"update kq_private_message set isRead=0 where tid=? and ttype='team' and isRead=1",
								new String[] { to_user_id });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns all friend-request messages, oldest first, or an empty list if the query throws.
	 */
	public List<ChatInfo> loadNewCardHistroy() {
		FinalDb db = FinalDb.create(mApp);
		List<ChatInfo> list = new ArrayList<ChatInfo>();
		try {
			Class<ChatInfo> c = ChatInfo.class;
			String strWhere = " mtype in ('msgRequestFriend') ";
			String strOrderBy = "  createtime ";
			list = db.findAllByWhere(c, strWhere, strOrderBy);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Removes every friend-request message; returns false only if the delete throws.
	 */
	public boolean deleteNewCardHistroy() {
		FinalDb db = FinalDb.create(mApp);
		boolean res = false;
		try {
			String sql = " delete from kq_private_message where  mtype='msgRequestFriend' ";
			db.getDb().execSQL(sql);
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Counts a conversation's messages, or returns 0 on failure.
	 */
	public int getChatInfoCount(String ttype, String toId) {
		int res = 0;
		Cursor cursor = null;
		try {
			FinalDb db = FinalDb.create(mApp);
			String sql = "";
			if (ttype.equals("user")) {
				// Unlike loadChatInfoLocal, the user case counts every user message where toId is
				// sender or receiver, not only the rows shared with the logged-in user.
				sql = "select count(iid) from kq_private_message where ttype='user' and ftype='user' and (fid=? or tid=?) ";
				cursor = db.getDb().rawQuery(sql, new String[] { toId, toId });
			} else if (ttype.equals("group")) {
				sql = "select count(iid) from kq_private_message where ttype='group' and tid=? ";
				cursor = db.getDb().rawQuery(sql, new String[] { toId });
			} else if (ttype.equals("team")) {
				sql = "select count(iid) from kq_private_message where ttype='team' and tid=? ";
				cursor = db.getDb().rawQuery(sql, new String[] { toId });
			} else {
				sql = "select count(iid) from kq_private_message where (ttype='company' and tid=? ) or (ftype='company' and fid=?) ";
				cursor = db.getDb().rawQuery(sql, new String[] { toId, toId });
			}
			if (cursor.moveToNext()) {
				res = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return res;
	}

	/**
	 * Deletes a whole conversation. The user case binds the logged-in uid, so it needs a logged-in
	 * user. An unknown type deletes nothing and still returns true.
	 */
	public boolean deleteChatMessage(String ttype, String toId) {
		boolean res = true;
		try {
			FinalDb db = FinalDb.create(mApp);
			if (ttype.equals("user")) {
				String sql = " delete from kq_private_message where ttype='user' and ftype='user' and ((fid=? and tid=?) or (tid=? and fid=?)) ";
				db.getDb().execSQL(
						sql,
						new String[] { toId, mApp.userinfo.getUid(), toId,
								mApp.userinfo.getUid() });
			} else if (ttype.equals("group")) {
				String sql = " delete from kq_private_message where ttype='group' and tid=? ";
				db.getDb().execSQL(
						sql,
						new String[] { toId});
			} else if (ttype.equals("company")) {
				String sql = " delete from kq_private_message where (ttype='company' and tid=?) or (ftype='company' and fid=?) ";
				db.getDb().execSQL(sql, new String[] { toId, toId });
			}else if(ttype.equals("team")){
				String sql = " delete from kq_private_message where ttype='team' and tid=? ";
				db.getDb().execSQL(
						sql,
						new String[] { toId});
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Deletes the row for this object through FinalDb; returns false if that throws.
	 */
	public boolean deleteMessage(ChatInfo info) {
		boolean result = false;
		try {
			FinalDb fd = FinalDb.create(mApp);
			fd.delete(info);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * id key tids：多个人用逗号隔开 shareuid 群用户id，多个用逗号隔开
	 */
	@Override
	public <T> void messageShareCard(String tids, String shareuid,
			AjaxCallBack<T> callBack) {
		// Failures while building or posting the request go to onFailure with the fixed failure
		// text.
		try {
			AjaxParams params = new AjaxParams();
			params.put("id", SystemClock.uptimeMillis() + "");
			params.put("key", mApp.userinfo.getKey());
			params.put("tids", tids);
			params.put("shareuid", shareuid);
			fh.post("http://api3.chat.example/Chat/messageShareCard", params,
					callBack);
		} catch (Exception e) {
			e.printStackTrace();
			callBack.onFailure(e, "发送失败");
		}
	}

	/**
	 * Total unread messages over the four conversation kinds, as the sum of isRead across the
	 * union.
	 */
	public int getMsgUnreadCount() {
		int unreadCount = 0;
		Cursor cursor = null;
		try {
			FinalDb db = FinalDb.create(mApp);
			db.checkTableExist(ChatInfo.class);
			// Each part of the union yields one sum, and the outer SUM combines them into one row.
			// The loop keeps that row's value.
			String sql = " SELECT sum(unreadCount) as unreadCount from ( "
					+ "select  sum(isRead) as unreadCount from kq_private_message where "
					+ "(ftype = 'user') and "
					+ "(ttype = 'user')"
					+ " UNION ALL "
					+ "select  sum(isRead) as unreadCount from kq_private_message where "
					+ "(ttype = 'group')"
					+ " UNION ALL "
					+ "select  sum(isRead) as unreadCount from kq_private_message where "
					+ "(ttype = 'team')"
					+ " UNION ALL "
					+ "select  sum(isRead) as unreadCount from kq_private_message where "
					+ "(ftype='company' or ttype='company')" + ") ";
			cursor = db.getDb().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				unreadCount = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return unreadCount;
	}

	/**
	 * Counts friend requests still marked isDowned=0.
	 */
	public int loadNewFriendCount() {
		int res = 0;
		Cursor cursor = null;
		try {
			FinalDb db = FinalDb.create(mApp);
			String sql = " select count(iid) as newCount from kq_private_message where isDowned=0 and mtype in ('msgRequestFriend') ";
			cursor = db.getDb().rawQuery(sql, null);
			while (cursor.moveToNext()) {
				res = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return res;
	}

	/**
	 * Renames a group in every stored group message with that tid; returns false if the update
	 * throws.
	 */
	public boolean updateMessageGroupName(String gid, String gName) {
		boolean res = true;
		FinalDb db = FinalDb.create(mApp);
		try {
			db.getDb()
					.execSQL(
							"update kq_private_message set tname=? where ttype='group' and tid=?",
							new Object[] { gName, gid });
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Finds messages whose text contains key. Returns null, not an empty list, when the query
	 * throws.
	 */
	public List<ChatInfo> searchMessage(String key) {
		FinalDb db = FinalDb.create(mApp);
		List<ChatInfo> list = null;
		try {
			Class<ChatInfo> c = ChatInfo.class;
			// quotes are doubled so the search text stays inside the literal
			String safeKey = key == null ? null : key.replace("'", "''");
			String strWhere = " message like '%" + safeKey
					+ "%'";
			list = db.findAllByWhere(c, strWhere);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns "from" or "to" for a message, with "to" as the default and as the result when an
	 * exception is caught.
	 */
	public String checkToUser(ChatInfo info){
		String type = "to";
		try {
			if (info.getTtype().equals("user")
					&& info.getFtype().equals("user")) {
				// A user message whose tid is the logged-in uid, read from the static
				// MApplication.self, is "from". Any other user message is "to".
				if (info.getTid().equals(
						MApplication.self.userinfo.getUid()))
					type = "from";
				else
					type = "to";
			} else if (info.getTtype().equals("group")) {
				type = "to";
			}else if (info.getTtype().equals("team")) {
				type = "to";
			} else if (info.getTtype().equals("company")
					|| info.getFtype().equals("company")) {
				// Company messages addressed to a company are "to"; those sent by a company are
				// "from".
				if (info.getTtype().equals("company"))
					type = "to";
				else
					type = "from";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return type;
	}
}
