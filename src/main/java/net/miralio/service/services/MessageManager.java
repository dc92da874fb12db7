/*
 * Receives polled chat, friend and system messages for the signed-in user, stores them locally,
 * and pushes the changes into any screen that is open, reached through each screen's static self
 * reference. getMessageData fetches a batch and decrypts each item's para. It then routes each
 * item by mtype to doChatMessage, doFriendMessage or doSystemMessage, and afterwards plays a
 * sound, shows a notification, broadcasts a refresh and fetches again while the server reports
 * more. The class also manages topic subscriptions through MqttServiceDelegate, named group/<id>,
 * company/<id>, team/<id> and user/<uid>. checkServiceData seeds the local friend, group and
 * company tables from the server when they are empty. One shared instance comes from instance(),
 * and initData must run once userinfo is set so the cached sound and notification flags belong to
 * that user.
 */
package net.miralio.service.services;

import android.content.Intent;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import flexjson.JSONDeserializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalDb;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.ChatInfo;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.db.GroupInfo;
import net.miralio.model.db.GroupMember;
import net.miralio.model.db.TeamInfo;
import net.miralio.model.json.ListChatInfo;
import net.miralio.model.json.ListCompanyInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.json.ListGroupInfo;
import net.miralio.model.json.ListGroupMember;
import net.miralio.model.json.ListTeamInfo;
import net.miralio.model.other.DES;
import net.miralio.model.other.UpdateFriendModel;
import net.miralio.service.implement.CompanyServicesImpl;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.service.implement.MessageServicesImpl;
import net.miralio.utils.JsonUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.Ulog;
import net.miralio.view.group.BusinessCardActivity;
import net.miralio.view.group.NewCardHistroyActivity;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.info.InfoChatInfoActivity;
import net.miralio.view.info.InfoGroupChatListActivity;
import net.miralio.view.main.ChangeCardActivity;
import net.miralio.view.main.GroupFragment;
import net.miralio.view.main.InfoFragment;
import net.miralio.view.main.MainActivity;
import net.miralio.view.more.ShakeActivity;

/**
 * Every screen hook it calls is optional and is skipped when that screen's self reference is null,
 * so messages are still stored while the screen is closed.
 */
public class MessageManager {
	private final static String TAG="MessageManager";
	private MApplication mApp;
	/**
	 * Created on the first call to instance(); that first MApplication is kept, and the argument
	 * of any later call is ignored.
	 */
	private static MessageManager messManager = null;
	private long oldTime;
	
	/**
	 * Cached per-user sound flag read by getMessageData; loaded in initData and changed afterwards
	 * only through setAutoMvoice.
	 */
	private boolean auto_Mvoice;
	/**
	 * Cached per-user notification flag, loaded and changed the same way as auto_Mvoice.
	 */
	private boolean auto_notification;

	public static MessageManager instance(MApplication app) {
		if (messManager == null) {
			messManager = new MessageManager(app);
		}
		return messManager;
	}

	private MessageManager(MApplication app) {
		mApp = app;
	}

	public void initData() {
		try {
			
			// Keys are prefixed with the user id, so each account keeps its own flags, and both
			// default to true when never stored; if anything here throws, the fields keep their
			// previous values (false on a fresh instance).
			auto_Mvoice = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_setting_mvoice",
					true);
			auto_notification = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_setting_nmsg",
					true);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public void getMessageData() {		
				// All processing happens in doData, which receives the parsed ListChatInfo;
				// onSuccess is left empty.
				MessageServicesImpl.instance(mApp).getMessage(mApp,
						new AjaxCallBack<ListChatInfo>(ListChatInfo.class) {
							@Override
							public void onSuccess(ListChatInfo t) {
							}

							@Override
							public void onFailure(Throwable t, String strMsg) {
								Ulog.i(TAG, "onFailure:" + strMsg);
							}

							@Override
							public ListChatInfo doData(final ListChatInfo t) {
								// Only result 1 is processed; any other result is logged and stops
								// the paging.
								if (t.getResult() == 1) {
									List<ChatInfo> data = t.getData();
									ChatInfo msgInfo;
									int size = data.size();
									boolean showNotif = false;
									boolean isNeedNotifi = false;
									// The notification is raised only when the batch holds exactly
									// one message, so larger batches update state and may ring but
									// show nothing in the notification bar.
									if (size == 1)
										showNotif = true;
									for (int i = 0; i < size; i++) {
										msgInfo = data.get(i);
										String mType = msgInfo.getMtype();

										Ulog.i(TAG, "getMessage" + msgInfo.toString());
										try {
											DES des = new DES();
											// If decryption throws, the encrypted para is kept and
											// processing continues, so later JSON parsing in
											// doChatMessage may drop the message.
											String para = des.decrypt(msgInfo.getPara());

											msgInfo.setPara(para);
											Ulog.i(TAG, "getMessage,Para:" + msgInfo.getPara());

										} catch (Exception e) {
											e.printStackTrace();
										}

										msgInfo.setIsMy(1);
										// Appending three zeros multiplies the time by 1000 as
										// text, e.g. "1234" becomes "1234000"; the value is not
										// parsed here.
										msgInfo.setCreatetime(msgInfo.getCreatetime() + "000");
										// The seven chat content types go to doChatMessage, whose
										// true result means the message was saved and should ring;
										// friend request and accept messages always mark the batch
										// for sound; every other mtype is a system message, which
										// never does.
										if (mType.equals("msgText")
												|| mType.equals("msgAudio")
												|| mType.equals("msgImage")
												|| mType.equals("msgLocation")
												|| mType.equals("msgShareCard")
												|| mType.equals("msgMedium")
												|| mType.equals("msgShareCompany")) {
											

											
											    if(doChatMessage(msgInfo))//返回true说明需要提示
											    {
											    	isNeedNotifi=true;
											    }
										} else if (mType.equals("msgRequestFriend")
												|| mType.equals("msgAcceptFriend")) {
											
												doFriendMessage(msgInfo);
												isNeedNotifi=true;
												
										} else {
											doSystemMessage(msgInfo);
										}
									}
									Ulog.i(TAG, auto_Mvoice);
									// 判断消息是否需要播放声音
									if (auto_Mvoice&&isNeedNotifi) {
											Ulog.i(TAG, "播放声音");
											SystemUtil.palyReceiveMessageSound(mApp);
									}

								

									Ulog.i(TAG, "showNotif:" + showNotif);
									Ulog.i(TAG, "auto_notification:" + auto_notification);
									// 判断是否显示通知栏
									if (auto_notification && showNotif) {
										showNotifiMessage("消息提醒", "您收到 " + size + " 条新消息",
												MainActivity.class, null, null, "");
									}

									// Flags the message list for refresh and sends a broadcast
									// carrying what=0 so other receivers can reload.
									if (InfoFragment.self != null) {
										InfoFragment.self.setisRefresh(true);
									}
									mApp.sendBroadcast(new Intent("net.miralio.huihua.rece")
											.putExtra("what", 0));

									// 如果还有未取的数据，那么继续查询
									if (t.getCount() > 0) {
										getMessageData();
									}
									//获取未读信息
									if(MainActivity.self!=null)
									{
										// Asks the main screen to recount unread messages after
										// every successful batch.
										MainActivity.self.getMsgUnreadCount();
									}
								} else {
									Ulog.i(TAG, "getMessageData失败:" + t.getCount());
									Ulog.i(TAG, "getMessageData失败:" + t.getMsg());
									Ulog.i(TAG, "getMessageData失败:" + t.getResult());
								}
								return t;
							}
						});
	}
	
	/**
	 * 处理聊天消息，返回true说明需要播放声音
	 */
	private boolean doChatMessage(ChatInfo info) {
		// mBack stays false on every early return, so true comes back only when the message
		// reaches the final save at the end of the outer else.
		boolean mBack=false;
		// Group and team messages whose sender fid is the current user fall into empty branches:
		// they are neither saved nor announced.
		if (info.getTtype().equals("group")
				&& info.getFid().equals(mApp.userinfo.getUid())) {
			// 如果是群消息，判断是否是自己发送的
		} else if (info.getTtype().equals("team")
				&& info.getFid().equals(mApp.userinfo.getUid())) {
			// 如果是部门消息，判断是否是自己发送的
		} else {
			// 判断企业是否屏蔽
			if (info.getFtype().equals("company")) {
				try {
					// Muted company senders are stored per user and company under the key
					// uid_fid_companySendAuto; when it is set, or the lookup throws, the message
					// is dropped unsaved.
					if (mApp.setting_sp.getBoolean(
							mApp.userinfo.getUid() + "_" + info.getFid() + "_companySendAuto", false)) {
						return mBack;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return mBack;
				}
			}

			// 判断是否拒收群消息
			GroupInfo groupInfo = null;
			if (info.getTtype().equals("group")) {
				try {
					// groupInfo is looked up once and reused below for the hidden-group check; a
					// group missing locally is not rejected and skips that check.
					groupInfo = GroupServicesImpl.getInstance(mApp).getGroupListLocal(info.getTid());
					if (groupInfo != null) {
						// isreject "1" drops the message entirely, without saving it.
						if (groupInfo.getIsreject().equals("1")) {
							return mBack;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return mBack;
				}
			}

			// Each media type unescapes para with JsonUtil.htmlToText, parses it with flexjson
			// into a map and flattens the needed fields into data; for image, audio, location and
			// shared card a parse failure drops the message.
			if (info.getMtype().equals("msgImage")) {
				Map<String, Object> map = null;
				String jsonDataStr = JsonUtil.htmlToText(String.valueOf(info.getPara()));
				try {
					JSONDeserializer<Map<String, Object>> mapJson = new JSONDeserializer<Map<String, Object>>();
					map = mapJson.deserialize(jsonDataStr);
				} catch (Exception e) {
					e.printStackTrace();
					return mBack;
				}
				info.setData(map.get("url").toString());

			} else if (info.getMtype().equals("msgAudio")) {
				Map<String, Object> map = null;
				String jsonDataStr = JsonUtil.htmlToText(String.valueOf(info.getPara()));
				try {
					JSONDeserializer<Map<String, Object>> mapJson = new JSONDeserializer<Map<String, Object>>();
					map = mapJson.deserialize(jsonDataStr);
				} catch (Exception e) {
					e.printStackTrace();
					return mBack;
				}
				info.setData(map.get("url").toString());
				// second is read through its string form into len, while url becomes data.
				info.setLen(Integer.valueOf(map.get("second").toString()));
			} else if (info.getMtype().equals("msgLocation")) {
				Map<String, Object> map = null;
				String jsonDataStr = JsonUtil.htmlToText(String.valueOf(info.getPara()));
				try {
					JSONDeserializer<Map<String, Object>> mapJson = new JSONDeserializer<Map<String, Object>>();
					map = mapJson.deserialize(jsonDataStr);
				} catch (Exception e) {
					e.printStackTrace();
					return mBack;
				}

				// data becomes the two coordinates joined by a comma, jingdu first and weidu
				// second.
				info.setData(map.get("jingdu").toString() + "," + map.get("weidu").toString());

			} else if (info.getMtype().equals("msgShareCard")) {
				Map<String, Object> map = null;
				String jsonDataStr = JsonUtil.htmlToText(String.valueOf(info.getPara()));
				try {
					JSONDeserializer<Map<String, Object>> mapJson = new JSONDeserializer<Map<String, Object>>();
					map = mapJson.deserialize(jsonDataStr);
				} catch (Exception e) {
					e.printStackTrace();
					return mBack;
				}
				String shareuid = map.get("shareuid").toString();
				// shareuid is split at its first slash, e.g. "user/42" gives data "user,42"; the
				// text must contain a slash, because indexOf returns -1 otherwise and substring
				// throws.
				int position = shareuid.indexOf("/");
				String type = shareuid.substring(0, position);
				String id = shareuid.substring(position + 1);
				info.setData(type + "," + id);
			} else if (info.getMtype().equals("msgShareCompany")) {
				// Unlike the cases above, a failure here is only logged and the message is still
				// saved with data unchanged; success gives type,id,name,desc followed by a
				// trailing comma.
				Map<String, Object> map = null;
				String jsonDataStr = JsonUtil.htmlToText(String.valueOf(info.getPara()));
				try {
					JSONDeserializer<Map<String, Object>> mapJson = new JSONDeserializer<Map<String, Object>>();
					map = mapJson.deserialize(jsonDataStr);
					String shareuid = map.get("shareuid").toString();
					int position = shareuid.indexOf("/");
					String type = shareuid.substring(0, position);
					String id = shareuid.substring(position + 1);

					Ulog.i(TAG, "msgShareCompany,shareuid:" + map.get("shareuid").toString());
					Ulog.i(TAG, "msgShareCompany,name:" + (map.get("name").toString()));
					Ulog.i(TAG, "msgShareCompany,desc:" + (map.get("desc").toString()));

					info.setData(type + "," + id + "," +

							map.get("name").toString() + "," +

							map.get("desc").toString()

							+ ",");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (info.getMtype().equals("msgMedium")) {
				// msgMedium keeps the unescaped JSON text itself as data, with no parsing.
				try {
					String jsonDataStr = JsonUtil.htmlToText(String.valueOf(info.getPara()));
					Ulog.i("kaqi", "msgMedium:" + info.getPara());
					Ulog.i("kaqi", "msgMedium:" + jsonDataStr);
					info.setData(jsonDataStr);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 判断该群是否隐藏

			if (info.getTtype().equals("group") && groupInfo != null) {
				try {
					if (groupInfo.getIsvisible().equals("0")) {
						// 隐藏
						if (InfoChatActivity.self != null) {
							// saveMessage with true returns the row id, which goes into iid before
							// the message is handed to the chat screen.
							String type = checkIsChat(info, InfoChatActivity.self.getTo_User_Id(),
									InfoChatActivity.self.getTo_User_Type());
							if (type != null && !type.equals("")) {
								info.setIsRead(0);
								info.setIid(GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, true));
								InfoChatActivity.self.addChatInfo(info, type);
							} else {
								info.setIsRead(0);
								GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, false);
							}

						} else {
							info.setIsRead(0);
							GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, false);
						}
						return mBack;// 由于该消息是隐藏群消息，则不播放声音
					}
				} catch (Exception e) {
					e.printStackTrace();
					return mBack;
				}
			}

			// 保存消息
			if (InfoChatActivity.self != null) {
				// Main save path: a message for the open conversation is saved with flag true and
				// isRead 0, gets its id and is appended to the screen; any other message is saved
				// with flag false and isRead 1.
				String type = checkIsChat(info, InfoChatActivity.self.getTo_User_Id(),
						InfoChatActivity.self.getTo_User_Type());
				if (type != null && !type.equals("")) {
					info.setIsRead(0);
					info.setIid(GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, true));
					InfoChatActivity.self.addChatInfo(info, type);
				} else {
					info.setIsRead(1);
					GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, false);
				}
			} else {
				info.setIsRead(1);
				GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, false);
			}
			mBack=true;			
		}
		return mBack;
	}

	/**
	 * 判断如果是在聊天界面，是否是自己要聊天的，如果是，则返回聊天的类型 user,group,company,team，否则返回空字符串
	 */
	public String checkIsChat(ChatInfo info, String to_user_id, String to_user_type) {
		// Returns "" unless the message belongs to the open conversation. User chats match when
		// tid or fid equals the partner id, and group and team chats need tid to match. Company
		// chats match on tid, or on fid when the sender type is company, e.g. partner company "c1"
		// matches a message with ftype company and fid "c1". Exceptions are swallowed, returning
		// whatever was set so far.
		String mes = "";
		try {
			// 判断用户与用户间的聊天
			if (to_user_type.equals("user")) {
				// 判断是否是自己需要，只有需要的，才显示在聊天状态
				if (info.getTtype().equals("user")
						&& info.getTtype().equals("user")) {
					if (info.getTid().equals(to_user_id) || info.getFid().equals(to_user_id)) {
						mes = "user";
					}
				}
			} // 判断群聊天
			else if (to_user_type.equals("group")) {
				if (info.getTtype().equals("group")) {
					if (info.getTid().equals(to_user_id)) {
						mes = "group";
					}
				}
			} // 判断企业聊天
			else if (to_user_type.equals("company")) {
				if (info.getTtype().equals("company") && info.getTid().equals(to_user_id)) {
					mes = "company";
				} // 如果是该企业发出的消息，也显示在企业聊天中
				else if (info.getFtype().equals("company")) {
					if (info.getFid().equals(to_user_id)) {
						mes = "company";
					}

				}
			} else if (to_user_type.equals("team")) {
				if (info.getTtype().equals("team")) {
					if (info.getTid().equals(to_user_id)) {
						mes = "team";
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return mes;
	}

	/**
	 * Applies a system event to local storage and subscriptions; then, unless a branch returns
	 * early, the event itself is stored like a chat message, so unknown system types are simply
	 * stored.
	 */
	private void doSystemMessage(ChatInfo info) {
		// 删除群
		if (info.getMtype().equals("sysDeleteGroup")) {
			// para carries the group id here: the group, its chat history and its topic
			// subscription are removed, and an open chat for it is closed.
			GroupServicesImpl.getInstance(mApp).deleteGroupInfo(info.getPara());
			GroupChatServeicesImpl.getInstance(mApp).deleteChatMessage("group", info.getPara());
			unsubcribeGroup(info.getPara());
			if (InfoChatActivity.self != null) {
				InfoChatActivity.self.closeGroupChat("group", info.getPara());
			}
		} else

		// 当前用户被加入某群
		if (info.getMtype().equals("sysAddGroup")) {
			// para holds a JSON array of GroupInfo, and only its first entry is used below.
			List<GroupInfo> groupList = new Gson().fromJson(info.getPara(),
					new TypeToken<List<GroupInfo>>() {
					}.getType());

			// When the group list screen is open it reloads itself; otherwise the full group list
			// is fetched and saved without a screen refresh.
			if (InfoGroupChatListActivity.self != null) {
				InfoGroupChatListActivity.self.loadGroupList();
			} else {
				GroupServicesImpl.getInstance(mApp)
						.getList(new AjaxCallBack<ListGroupInfo>(ListGroupInfo.class) {
							@Override
							public void onSuccess(final ListGroupInfo t) {
							}

							@Override
							public ListGroupInfo doData(ListGroupInfo t) {
								if (t.getResult() == 1) {
									GroupServicesImpl.getInstance(mApp).saveGroupList(t);
								}
								return t;
							}
						});
			}
			// The new group is subscribed, its members are fetched and stored, and its version is
			// cached in groupVersionMap.
			final String Gid = groupList.get(0).getGid();
			subcribeGroup(Gid);

			GroupServicesImpl.getInstance(mApp).getGroupMember(Gid,
					new AjaxCallBack<ListGroupMember>(ListGroupMember.class) {
						@Override
						public void onSuccess(final ListGroupMember t) {

						}

						@Override
						public ListGroupMember doData(ListGroupMember t) {
							if (t.getResult() == 1) {
								GroupServicesImpl.getInstance(mApp).saveAllGroupMember(Gid, t.getData());
							}
							return t;
						}
					});
			mApp.groupVersionMap.put(Gid, groupList.get(0).getVersion());

			if (groupList != null) {
				// The event is retargeted to the new group so it is stored in that group's
				// conversation.
				info.setTid(groupList.get(0).getGid());
				info.setTname(groupList.get(0).getName());
				info.setTtype("group");
			}
		
		} else if (info.getMtype().equals("sysAddGroupMember")) {
			// 群添加成员
			List<GroupMember> list = new Gson().fromJson(info.getPara(),
					new TypeToken<List<GroupMember>>() {
					}.getType());
			// para holds a JSON array of GroupMember; they are saved, and each member's version is
			// pushed to an open chat screen under this message's tid.
			GroupServicesImpl.getInstance(mApp).saveGroupMember(list);
			// 保存group成员的version到缓存
			if (InfoChatActivity.self != null) {
				for (int i = 0; i < list.size(); i++) {
					InfoChatActivity.self.addGroupMemberVersion("group", info.getTid(),
							list.get(i).getUid(), list.get(i).getVersion());
				}
			}
		} else if (info.getMtype().equals("sysDeleteGroupMember")) {
			// 群删除成员
			if (info.getTtype().equals("user") && info.getTid().equals(mApp.userinfo.getUid())) {
				GroupServicesImpl.getInstance(mApp).deleteGroupInfo(info.getPara());
				GroupChatServeicesImpl.getInstance(mApp).deleteChatMessage("group", info.getPara());
				unsubcribeGroup(info.getPara());
				if (InfoChatActivity.self != null) {
					InfoChatActivity.self.closeGroupChat("group", info.getPara());
				}

				if (InfoFragment.self != null) {
					InfoFragment.self.loadMessage();
				}
				return;// 此时不需下面语句
			}
		} else if (info.getMtype().equals("sysUpdateGroup")) {
			// 更新群信息
			GroupServicesImpl.getInstance(mApp).updateGroupByLocal(info.getTid(), info.getPara());
			// 更新聊天记录的群名称
			GroupChatServeicesImpl.getInstance(mApp).updateMessageGroupName(info.getTid(), info.getPara());
			if (InfoFragment.self != null) {
				InfoFragment.self.loadMessage();
			}
			if (InfoChatActivity.self != null) {
				InfoChatActivity.self.setToUserName(info.getTid(), info.getPara());
			}
			if (InfoChatInfoActivity.self != null) {
				InfoChatInfoActivity.self.setToUserName(info.getTid(), info.getPara());
			}
		} else if (info.getMtype().equals("sysUpdateGroupMember")) {
			// 更新群成员
			updateFriend(info);
			return;
		} else if (info.getMtype().equals("sysAddFriend")) {
			// 添加好友：只保存消息
		} else if (info.getMtype().equals("sysDeleteFriend")) {
			// 删除好友：只保存消息
		} else if (info.getMtype().equals("sysUpdateFriend")) {
			// 更新好友信息
			updateFriend(info);
			return;
		}

		// 保存消息
		if (InfoChatActivity.self != null) {
			String type = checkIsChat(info, InfoChatActivity.self.getTo_User_Id(),
					InfoChatActivity.self.getTo_User_Type());
			if (type != null && !type.equals("")) {
				info.setIsRead(0);
				info.setIid(GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, true));
				InfoChatActivity.self.addChatInfo(info, type);
			} else {
				info.setIsRead(1);
				GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, false);
			}
		} else {
			info.setIsRead(1);
			GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, false);
		}
	}

	private void doFriendMessage(ChatInfo info) {
		// 自己发出的接受好友消息不处理
		if(info.getFid().equals(mApp.userinfo.getUid()) && info.getMtype().equals("msgAcceptFriend"))
		{
			return;
		}
		
		info.setIsRead(1);
		
		info.setIid(GroupChatServeicesImpl.getInstance(mApp).saveMessage(info, true));

		// An accept reloads the friend list; a request updates the new-friend count and is
		// appended to the open history screen.
		if (info.getMtype().equals("msgAcceptFriend")) {
			if (GroupFragment.self != null) {
				GroupFragment.self.getFriendList();
			}
		} else if (info.getMtype().equals("msgRequestFriend")) {
			if (GroupFragment.self != null) {
				GroupFragment.self.getNewFriendCount();
			}
			if (NewCardHistroyActivity.self != null) {
				NewCardHistroyActivity.self.addChatInfo(info);
			}
		}
	}

	private void showNotifiMessage(String title, String content, Class<?> cls, String[] pNames,
			String[] pValues, final String id) {
		// Shows nothing unless NotificationService.lastActivity is null and its
		// notificationManager exists.
		if (NotificationService.lastActivity == null) {
			if (NotificationService.notificationManager != null) {
				Ulog.i(TAG, "showNotifiMessage");
				NotificationService no = new NotificationService(mApp, cls);

				no.setTitle(title);
				no.setContent(content);
				// pNames and pValues are paired by index, so pValues must be at least as long;
				// each pair goes into the static map through NotificationService.setMap.
				if (pNames != null && pNames.length > 0) {
					for (int i = 0; i < pNames.length; i++) {
						NotificationService.setMap(pNames[i], pValues[i]);
					}
				}
				// id+"" turns a null id into the string "null".
				no.showMessageNotification(id+"");
			}
		}
	}

	/**
	 * Parses msg into a map and hands it to an open ChangeCardActivity; unparsable input or a
	 * closed screen drops it without logging.
	 */
	public void doLongTouchMessage(String msg) {
		Map<String, Object> map = null;

		try {
			JSONDeserializer<Map<String, Object>> mapJson = new JSONDeserializer<Map<String, Object>>();
			map = mapJson.deserialize(msg.toString());

		} catch (Exception e) {
		}

		if (map == null) {
			return;
		}

		if (ChangeCardActivity.self != null) {
			ChangeCardActivity.self.addItem(map);
		}
	}

	/**
	 * Same flow as doLongTouchMessage, but delivered to an open ShakeActivity.
	 */
	public void doShakeMessage(String msg) {
		Map<String, Object> map = null;

		try {
			JSONDeserializer<Map<String, Object>> mapJson = new JSONDeserializer<Map<String, Object>>();
			map = mapJson.deserialize(msg.toString());

		} catch (Exception e) {
		}

		if (map == null) {
			return;
		}

		if (ShakeActivity.self != null) {
			ShakeActivity.self.addItem(map);
		}
	}

	/**
	 * Subscribes to group/<gid> for every group in the local table; the try wraps the whole loop,
	 * so one failure skips the remaining groups.
	 */
	public void subcribeGroup() {

		try {
			FinalDb db = FinalDb.create(mApp);
			List<GroupInfo> mGroupLis = db.findAll(GroupInfo.class);

			for (int i = 0; i < mGroupLis.size(); i++) {
				MqttServiceDelegate.subcribe(mApp,
						"group/" + mGroupLis.get(i).getGid());
				Ulog.i(TAG, "subcribeGroup:" + mGroupLis.get(i).getGid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Subscribes to one group's topic; errors are logged and swallowed.
	 */
	public void subcribeGroup(String Gid) {

		try {
			MqttServiceDelegate.subcribe(mApp, "group/" + Gid);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Mirror of subcribeGroup(): unsubscribes every locally stored group.
	 */
	public void unsubcribeGroup() {

		try {
			FinalDb db = FinalDb.create(mApp);

			List<GroupInfo> mGroupLis = db.findAll(GroupInfo.class);
			for (int i = 0; i < mGroupLis.size(); i++) {
				MqttServiceDelegate.unsubcribe(mApp,
						"group/" + mGroupLis.get(i).getGid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes one group's topic, as after the group is deleted or the user leaves it.
	 */
	public void unsubcribeGroup(String Gid) {

		try {
			MqttServiceDelegate.unsubcribe(mApp, "group/" + Gid);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drops the current user's own user/<uid> topic; errors are ignored without logging.
	 */
	public void unsubcribeMySelf() {

		try {
			MqttServiceDelegate.unsubcribe(mApp, "user/" + mApp.userinfo.getUid());
		} catch (Exception e) {
		}

	}

	/**
	 * Subscribes company/<cid> for each company in the local table.
	 */
	public void subcribeCompany() {

		try {
			FinalDb db = FinalDb.create(mApp);
			List<CompanyInfo> mCompanyLis = db.findAll(CompanyInfo.class);

			for (int i = 0; i < mCompanyLis.size(); i++) {
				MqttServiceDelegate.subcribe(mApp,
						"company/" + mCompanyLis.get(i).getCid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Subscribes each company in a server list, used right after the list is saved in
	 * checkServiceData.
	 */
	public void subcribeCompany(ListCompanyInfo t) {

		try {
			for (int i = 0; i < t.getData().size(); i++) {
				MqttServiceDelegate.subcribe(mApp,
						"company/" + t.getData().get(i).getCid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Subscribes a single company's topic.
	 */
	public void subcribeCompany(String Cid) {

		try {
			MqttServiceDelegate.subcribe(mApp, "company/" + Cid);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unsubscribes every locally stored company.
	 */
	public void unsubcribeCompany() {

		try {
			FinalDb db = FinalDb.create(mApp);

			List<CompanyInfo> mCompanyLis = db.findAll(CompanyInfo.class);
			for (int i = 0; i < mCompanyLis.size(); i++) {
				MqttServiceDelegate.unsubcribe(mApp,
						"company/" + mCompanyLis.get(i).getCid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unsubscribes a single company's topic.
	 */
	public void unsubcribeCompany(String Cid) {

		try {
			MqttServiceDelegate.unsubcribe(mApp, "company/" + Cid);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Team topics are team/ followed by each team's cid, taken here from a server list.
	 */
	public void subcribeTeam(ListTeamInfo t) {
		try {
			for (int i = 0; i < t.getData().size(); i++) {
				MqttServiceDelegate.subcribe(mApp,
						"team/" + t.getData().get(i).getCid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same as subcribeTeam(ListTeamInfo), but reads the teams from the local table.
	 */
	public void subcribeTeam() {

		try {
			FinalDb db = FinalDb.create(mApp);
			List<TeamInfo> mTeamLis = db.findAll(TeamInfo.class);

			for (int i = 0; i < mTeamLis.size(); i++) {
				MqttServiceDelegate.subcribe(mApp,
						"team/" + mTeamLis.get(i).getCid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 检验本地SQL数据库是否有数据
	 */
	public void checkServiceData() {
		// One cursor is reused: it is closed before each new query and again in finally.
		Cursor cursor = null;
		try {
			FinalDb db = FinalDb.create(mApp);

			// 查询有无好友数据
			int count = 0;
			db.checkTableExist(FriendInfo.class);
			// Counts cached friends; zero means the friend list is fetched, saved, and the group
			// screen reloads from local data; friends get no topic subscription.
			String sql = "select count(iid) from kq_info_friend  ";

			cursor = db.getDb().rawQuery(sql, null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			if (count == 0) {
				// 拉取好友信息
				FriendServicesImpl.getInstance(mApp)
						.getFriendList(new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {
							@Override
							public void onSuccess(ListFriendInfo t) {
								if (t.getResult() != 1) {
									Ulog.i(TAG, "checkServiceData:" + t.getMsg());
								}
							}

							@Override
							public ListFriendInfo doData(ListFriendInfo t) {
								if (t.getResult() == 1) {
									FriendServicesImpl.getInstance(mApp).saveFriendList(t);

									if (GroupFragment.self != null) {
										GroupFragment.self.getFriendListLocal();
									}
								}
								return t;
							}

							@Override
							public void onFailure(Throwable t, String strMsg) {
								Ulog.i(TAG, "checkServiceData:" + strMsg);
							}
						});
			}

			// 查询有无群数据
			count = 0;
			db.checkTableExist(GroupInfo.class);
			// Zero cached groups triggers a fetch whose doData saves the list, subscribes each
			// fetched group and reloads an open group list screen.
			sql = "select count(iid) from kq_group  ";
			cursor.close();
			cursor = db.getDb().rawQuery(sql, null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			if (count == 0) {
				GroupServicesImpl.getInstance(mApp)
						.getList(new AjaxCallBack<ListGroupInfo>(ListGroupInfo.class) {
							@Override
							public void onSuccess(final ListGroupInfo t) {
								if (t.getResult() != 1) {
									Ulog.i(TAG, "checkServiceData:" + t.getMsg());
								}
							}

							@Override
							public ListGroupInfo doData(ListGroupInfo t) {
								if (t.getResult() == 1) {
									GroupServicesImpl.getInstance(mApp).saveGroupList(t);
									// 订阅群
									for (int i = 0; i < t.getData().size(); i++) {
										subcribeGroup(t.getData().get(i).getGid());
									}
									if (InfoGroupChatListActivity.self != null) {
										InfoGroupChatListActivity.self.loadGroupListLocal();
									}
								}
								return t;
							}

							@Override
							public void onFailure(Throwable t, String strMsg) {
								Ulog.i(TAG, "checkServiceData:" + strMsg);
							}
						});
			} else {
				// 订阅群
				subcribeGroup();
			}

			// 查询有无企业数据
			count = 0;
			db.checkTableExist(CompanyInfo.class);
			// Companies follow the same pattern: fetch, save, subscribe and refresh the business
			// card screen when empty, otherwise subscribe from the local table.
			sql = "select count(iid) from kq_company  ";
			cursor.close();
			cursor = db.getDb().rawQuery(sql, null);
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			if (count == 0) {
				CompanyServicesImpl.getInstance(mApp).getList(
						new AjaxCallBack<ListCompanyInfo>(ListCompanyInfo.class) {
							@Override
							public void onSuccess(final ListCompanyInfo t) {
								if (t.getResult() != 1) {
									Ulog.i(TAG, "checkServiceData:" + t.getMsg());
								}
							}

							@Override
							public ListCompanyInfo doData(ListCompanyInfo t) {
								if (t.getResult() == 1) {
									CompanyServicesImpl.getInstance(mApp).saveCompany(t);
									subcribeCompany(t);

									if (BusinessCardActivity.self != null) {
										BusinessCardActivity.self.loadCompanyLocalList();
									}
								}
								return t;
							}

							@Override
							public void onFailure(Throwable t, String strMsg) {
								Ulog.i(TAG, "checkServiceData:" + strMsg);
							}
						});
			} else {
				// 订阅企业
				subcribeCompany();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Ulog.i(TAG, "checkServiceData:" + e.getMessage());
		} finally {
			cursor.close();
		}
	}

	/**
	 * Only updates the cached flag read by getMessageData; getAutoMvoice reads the stored
	 * preference instead, so persisting the change is up to the caller.
	 */
	public void setAutoMvoice(boolean auto) {
		auto_Mvoice = auto;
	}

	public boolean getAutoMvoice() {
		return mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_setting_mvoice", true);
	}

	/**
	 * Same as setAutoMvoice, for the notification flag.
	 */
	public void setAutoNotifacation(boolean auto) {
		auto_notification = auto;
	}

	public boolean getAutoNotifacation() {
		return mApp.setting_sp.getBoolean(mApp.userinfo.getUid()+"_setting_nmsg",
				true);
	}

	private void updateFriend(ChatInfo info) {
		try {
			// para is a JSON array of UpdateFriendModel; each entry becomes parameterised updates
			// of kq_info_friend, keyed by fuid, and kq_group_member, keyed by uid, using only the
			// fields that are non-null and non-empty.
			List<UpdateFriendModel> mapList = new Gson().fromJson(info.getPara(),
					new TypeToken<List<UpdateFriendModel>>() {
					}.getType());
			Iterator<UpdateFriendModel> itr = mapList.iterator();
			String sql = "", sqlFriendSet = "", sqlMemberSet = "", Fuid = "";
			FinalDb fd = FinalDb.create(mApp);
			fd.checkTableExist(FriendInfo.class);
			fd.checkTableExist(GroupMember.class);
			while (itr.hasNext()) {
				sqlFriendSet = "";
				sqlMemberSet = "";
				Fuid = "";
				// 绑定参数，顺序与set子句一致
				List<Object> friendArgs = new ArrayList<Object>();
				List<Object> memberArgs = new ArrayList<Object>();
				UpdateFriendModel model = itr.next();

				if (model.getUid() != null && !model.getUid().equals("")) {
					Fuid = model.getUid();
				}
				if (model.getCellphone() != null && !model.getCellphone().equals("")) {
					sqlFriendSet += ",cellphone=?";
					friendArgs.add(model.getCellphone());
				}
				if (model.getIsactive() != null && !model.getIsactive().equals("")) {
					sqlFriendSet += ",isactive=?";
					friendArgs.add(model.getIsactive());
				}
				if (model.getName() != null && !model.getName().equals("")) {
					sqlFriendSet += ",name=?";
					friendArgs.add(model.getName());
					sqlMemberSet += ",name=?";
					memberArgs.add(model.getName());
				}
				if (model.getSex() != null && !model.getSex().equals("")) {
					sqlFriendSet += ",sex=?";
					friendArgs.add(model.getSex());
					sqlMemberSet += ",sex=?";
					memberArgs.add(model.getSex());
				}
				if (model.getCompany() != null && !model.getCompany().equals("")) {
					sqlFriendSet += ",company=?";
					friendArgs.add(model.getCompany());
				}
				if (model.getJob() != null && !model.getJob().equals("")) {
					sqlFriendSet += ",job=?";
					friendArgs.add(model.getJob());
				}
				if (model.getViplevel() != null && !model.getViplevel().equals("")) {
					sqlFriendSet += ",viplevel=?";
					friendArgs.add(model.getViplevel());
					sqlMemberSet += ",viplevel=?";
					memberArgs.add(model.getViplevel());
				}
				if (model.getVersion() != null && !model.getVersion().equals("")) {
					sqlFriendSet += ",version=?";
					friendArgs.add(model.getVersion());
					sqlMemberSet += ",version=?";
					memberArgs.add(model.getVersion());
				}
				if (model.getPro() != null && !model.getPro().equals("")) {
					sqlFriendSet += ",pro=?";
					friendArgs.add(model.getPro());
				}
				if (model.getZone() != null && !model.getZone().equals("")) {
					sqlFriendSet += ",zone=?";
					friendArgs.add(model.getZone());
				}
				if (model.getIscreatecard() != null && !model.getIscreatecard().equals("")) {
					sqlFriendSet += ",iscreatecard=?";
					friendArgs.add(model.getIscreatecard());
				}
				if (model.getIsautoaccept() != null && !model.getIsautoaccept().equals("")) {
					sqlFriendSet += ",isautoaccept=?";
					friendArgs.add(model.getIsautoaccept());
				}
				if (model.getIsautofriend() != null && !model.getIsautofriend().equals("")) {
					sqlFriendSet += ",isautofriend=?";
					friendArgs.add(model.getIsautofriend());
				}
				if (model.getIsnearvisible() != null && !model.getIsnearvisible().equals("")) {
					sqlFriendSet += ",isnearvisible=?";
					friendArgs.add(model.getIsnearvisible());
				}
				if (model.getIscanbelook() != null && !model.getIscanbelook().equals("")) {
					sqlFriendSet += ",iscanbelook=?";
					friendArgs.add(model.getIscanbelook());
				}
				if (model.getIscanbesearch() != null && !model.getIscanbesearch().equals("")) {
					sqlFriendSet += ",iscanbesearch=?";
					friendArgs.add(model.getIscanbesearch());
				}
				if (model.getIscanmdevice() != null && !model.getIscanmdevice().equals("")) {
					sqlFriendSet += ",iscanmdevice=?";
					friendArgs.add(model.getIscanmdevice());
				}
				if (model.getTemplateid() != null && !model.getTemplateid().equals("")) {
					sqlFriendSet += ",templateid=?";
					friendArgs.add(model.getTemplateid());
				}
				if (model.getBg() != null && !model.getBg().equals("")) {
					sqlFriendSet += ",bg=?";
					friendArgs.add(model.getBg());
				}
				if (model.getBbg() != null && !model.getBbg().equals("")) {
					sqlFriendSet += ",bbg=?";
					friendArgs.add(model.getBbg());
				}
				if (model.getDesc() != null && !model.getDesc().equals("")) {
					sqlFriendSet += ",desc=?";
					friendArgs.add(model.getDesc());
					sqlMemberSet += ",desc=?";
					memberArgs.add(model.getDesc());
				}

				// Entries without a uid produce no update and no version entry.
				if (Fuid != null && !Fuid.equals("")) {
					// Drops the leading comma, e.g. ",name=?,sex=?" becomes "name=?,sex=?" with
					// args [name, sex, uid].
					sqlFriendSet = sqlFriendSet.substring(sqlFriendSet.indexOf(",") + 1);
					sql = " update kq_info_friend set " + sqlFriendSet + " where fuid=?";
					friendArgs.add(Fuid);
					Ulog.i(TAG, "sqlFriendSet:" + sql);
					fd.getDb().execSQL(sql, friendArgs.toArray());
					sqlMemberSet = sqlMemberSet.substring(sqlMemberSet.indexOf(",") + 1);
					sql = " update kq_group_member set " + sqlMemberSet + " where uid=?";
					memberArgs.add(Fuid);
					Ulog.i(TAG, "sqlMemberSet:" + sql);
					// The member table takes only name, sex, viplevel, version and desc; when none
					// of them is present its update is skipped.
					if (!sqlMemberSet.equals("")) {
						fd.getDb().execSQL(sql, memberArgs.toArray());
					}
					// Caches the friend's version in friendVersionMap, which is null when the
					// entry carried no version.
					mApp.friendVersionMap.put(Fuid, model.getVersion());
				}

			}
			// Screens refresh once, after all entries are applied.
			if (GroupFragment.self != null) {
				GroupFragment.self.getFriendListLocal();
			}
			if (InfoChatActivity.self != null) {
				InfoChatActivity.self.updateHeadImageVersion();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Ulog.i(TAG, "updateFriend:" + e.getMessage());
		}
	}
}
