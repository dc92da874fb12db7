/*
 * Shows a company's profile card and lets the current user follow or unfollow it, switch its play
 * and auto-send settings, open message history, clear the chat, report it, and share its card with
 * friends. getInstance sets the target id, name, type and an optional CompanyInfo. onCreateView
 * then runs initView to bind widgets, followed by initData, which calls changeData. changeData
 * fills the card from the passed info, the local store or a network fetch, and changeView shows or
 * hides the subscriber-only rows depending on whether the company is stored locally. Network calls
 * use AjaxCallBack objects: doData writes results to storage and onSuccess or onFailure updates
 * widgets and load_dialog.
 */
package net.miralio.view.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.ChatInfo;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.json.ListChatInfo;
import net.miralio.model.json.ListCompanyInfo;
import net.miralio.service.implement.CompanyServicesImpl;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.service.services.MessageManager;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.diyview.CommonDialog;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.info.MessageHistroyActivity;
import net.miralio.view.main.MainActivity;
import net.miralio.view.main.ReportActivity;

public class BusinessInfoFragment extends Fragment implements View.OnClickListener,
		LoadingDialog.OnLoadingDialogResultListener {
	private static final String TAG = "BusinessInfoFragment";
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them and ignores any
	 * result that is not RESULT_OK.
	 */
	private static final int REQUEST_CODE_SHARECARD = 1001;
	private static final int REQUEST_CODE_LOGIN = 1002;
	/**
	 * Rebuilt on each showMoreDialog call, so mExit_Btn, mShare_Btn and mReport_Btn always refer
	 * to the buttons of the most recent dialog, which onClick compares against.
	 */
	private Dialog mMoreDialog;
	/**
	 * Kept from onCreateView because showMoreDialog inflates its layout later with it.
	 */
	private LayoutInflater inflater;
	// 页面控件
	private ScrollView allLayout;
	private TextView mName_tv, mDes_Tv, mHeadTitle;
	private ImageView mHeadImage;
	private Button mSubcribe_Btn, mExit_Btn, mShare_Btn, mReport_Btn,
			mClear_Btn;
	private RelativeLayout mMessageLayout, mDeleteLayout, mSendSettingLayout;
	private RelativeLayout mPlaySettingLayout, mDestitle_layout;
	private LinearLayout mPosition_layout,mTitleLayout;
	private ImageButton mHeadRightBtn, mHeadLeftBtn,mSetPlay_Btn,
			mSetSend_Btn;// 设置播放、发送按钮状态图
	private ProgressBar pb;
	// 聊天对象ID
	private String to_user_id = "", to_user_name = "", to_user_type = "";
	private View view;
	private MApplication mApp;
	private CompanyInfo mCompanyInfo;
	// 是否关注
	private boolean isSubcribe;
	// 图片显示类
	private FinalBitmap head_fb;
	/**
	 * Built by changeData and its fetch callback, then passed to head_fb.display.
	 */
	private String head_url;
	private CompanyServicesImpl mServices;
	/**
	 * isAutoPlay lives only in this field, while isAutoSend is also stored in setting_sp under the
	 * key uid + "_" + to_user_id + "_companySendAuto" and read back by changeView.
	 */
	private boolean isAutoPlay, isAutoSend;
	/**
	 * Comma-separated friend ids and names returned by the friend picker for card sharing.
	 */
	protected String mFuids = "";
	protected String mNames = "";
	private Drawable select_da, noselect_da;
	/**
	 * Shared progress dialog for sharing, subscribing and unsubscribing; created in initView, so
	 * onDestroy depends on onCreateView having run.
	 */
	private LoadingDialog load_dialog;

	/**
	 * info may be null; changeData then looks the company up in the local store, and fetches the
	 * list from the server if that fails too.
	 */
	public static BusinessInfoFragment getInstance(String to_user_id,
			String to_user_name, String to_user_type, CompanyInfo info) {
		BusinessInfoFragment infoFragment = new BusinessInfoFragment();
		infoFragment.to_user_id = to_user_id;
		infoFragment.to_user_type = to_user_type;
		infoFragment.to_user_name = to_user_name;
		infoFragment.mCompanyInfo = info;
		return infoFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onCreateView, because initView reads mApp.screenW and initData reads
		// mApp.userinfo.
		mApp = (MApplication) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceStates) {
		this.inflater = inflater;
		view = inflater.inflate(R.layout.card_business_info_layout, null);
		// initView must come first: changeData writes to the widgets and callbacks use
		// load_dialog, all of which initView binds or creates.
		initView();
		initData();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * 功能: 销毁Fragment <br>
	 */
	@Override
	public void onDestroy() {
		load_dialog.dismiss();
		super.onDestroy();
	}

	/**
	 * 功能：初始化界面布局 <br>
	 */
	private void initView() {
		allLayout = (ScrollView) view.findViewById(R.id.scrollView1);
		mSubcribe_Btn = (Button) view.findViewById(R.id.business_subcribe_btn);
		mHeadLeftBtn = (ImageButton) view
				.findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) view
				.findViewById(R.id.common_title_imageBtn);
		mHeadTitle = (TextView) view.findViewById(R.id.common_title_text);
		mSetPlay_Btn = (ImageButton) view
				.findViewById(R.id.business_play_setting);
		mSetSend_Btn = (ImageButton) view
				.findViewById(R.id.business_send_setting);
		mDes_Tv = (TextView) view.findViewById(R.id.business_info_position);
		mName_tv = (TextView) view.findViewById(R.id.business_info_name);
		mHeadImage = (ImageView) view.findViewById(R.id.business_info_image);
		mPlaySettingLayout = (RelativeLayout) view
				.findViewById(R.id.business_play_setting_layout);
		mDeleteLayout = (RelativeLayout) view
				.findViewById(R.id.business_delete_layout);
		mMessageLayout = (RelativeLayout) view
				.findViewById(R.id.business_message_histroy_layout);
		mDestitle_layout = (RelativeLayout) view
				.findViewById(R.id.business_info_dec_title_layout);
		mPosition_layout = (LinearLayout) view
				.findViewById(R.id.business_info_position_layout);
		mSendSettingLayout = (RelativeLayout) view
				.findViewById(R.id.business_send_setting_layout);
		pb = (ProgressBar) view.findViewById(R.id.business_load_pb);
		mTitleLayout=(LinearLayout) view.findViewById(R.id.common_title_layout);
		mTitleLayout.setVisibility(View.GONE);
		
		 // Head image is a square one fifth of the screen width, e.g. 1080 gives 216; if reading
		 // screenW throws, the 200 default is kept.
		 int head_width=200;
		try{
			 head_width=mApp.screenW/5;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The cast assumes the head image's parent in the layout is a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeadImage
				.getLayoutParams();
		params.height = head_width;
		params.width = head_width;
		mHeadImage.setLayoutParams(params);
		mHeadRightBtn.setBackgroundResource(R.drawable.common_head_handle_share_bg);

		mHeadLeftBtn.setOnClickListener(this);
		mSubcribe_Btn.setOnClickListener(this);
		mSetPlay_Btn.setOnClickListener(this);
		mHeadRightBtn.setOnClickListener(this);
		mDeleteLayout.setOnClickListener(this);
		mMessageLayout.setOnClickListener(this);
		mSetSend_Btn.setOnClickListener(this);
		load_dialog = new LoadingDialog(getActivity());
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	/**
	 * 功能：初始化数据 <br>
	 */
	private void initData() {
		mServices = CompanyServicesImpl.getInstance(mApp);
		// Head images are cached in a directory tied to the logged-in user's id; loading and
		// failure both show the default head.
		head_fb = FinalBitmap.createSmallFB(mApp,
				FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		select_da = this.getResources().getDrawable(R.drawable.setting_on_icon);
		noselect_da = this.getResources().getDrawable(
				R.drawable.setting_off_icon);
		// changeData must run first because it sets head_url; in the network-fetch branch the URL
		// is not set yet, and that callback calls display again once it is built.
		changeData();
		head_fb.display(mHeadImage, head_url, true);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Compares widgets by identity, covering both the card's own views and the buttons of the
		// last "more" dialog.
		if (v == mSubcribe_Btn) {
			if (isSubcribe) {
				unSubcribe();
			} else {
				subcribe();
			}
		} else if (v == mHeadLeftBtn) {

		} else if (v == mSetPlay_Btn) {
			// The play toggle only flips the field and the icon; unlike the send toggle, nothing
			// is persisted.
			if (isAutoPlay) {
				mSetPlay_Btn.setBackgroundDrawable(noselect_da);
				isAutoPlay = false;
			} else {
				mSetPlay_Btn.setBackgroundDrawable(select_da);
				isAutoPlay = true;
			}
		} else if (v == mHeadRightBtn) {
			showMoreDialog();
		} else if (v == mExit_Btn) {
			mMoreDialog.dismiss();
		} else if (v == mShare_Btn) {
			mMoreDialog.dismiss();
			Intent intent = new Intent(getActivity(),
					CardFriendSelectActivity.class);
			intent.putExtra("type", "sendCard");
			intent.putExtra("groupName", "");
			intent.putExtra("FilterFuids", "");
			// Started from the fragment so the picked ids come back to this fragment's
			// onActivityResult under REQUEST_CODE_SHARECARD.
			startActivityForResult(intent, REQUEST_CODE_SHARECARD);
		} else if (v == mDeleteLayout) {
			// Clearing always targets the "company" chat type for the shown id, after user
			// confirmation.
			deleteChatMessage("company", to_user_id);
		} else if (v == mReport_Btn) {
			mMoreDialog.dismiss();
			Intent report_intent = new Intent();
			report_intent.setClass(getActivity(), ReportActivity.class);
			report_intent.putExtra("uid", to_user_id);
			report_intent.putExtra("type", "company");
			startActivity(report_intent);
		} else if (v == mMessageLayout) {
			Intent intent = new Intent();
			intent.setClass(mApp, MessageHistroyActivity.class);
			intent.putExtra("to_user_id", to_user_id);
			intent.putExtra("to_user_type", "company");
			intent.putExtra("to_user_name", to_user_name);
			startActivity(intent);
		} else if (v == mSetSend_Btn) {
			// Each toggle writes the new value at once with commit, so changeView restores it the
			// next time the card is opened.
			if (isAutoSend) {
				mSetSend_Btn.setBackgroundDrawable(noselect_da);
				isAutoSend = false;
				mApp.setting_sp.edit()
						.putBoolean(
								mApp.userinfo.getUid() + "_" + to_user_id
										+ "_companySendAuto", isAutoSend)
						.commit();
			} else {
				mSetSend_Btn.setBackgroundDrawable(select_da);
				isAutoSend = true;
				mApp.setting_sp.edit()
						.putBoolean(
								mApp.userinfo.getUid() + "_" + to_user_id
										+ "_companySendAuto", isAutoSend)
						.commit();
			}
		}
	}

	/**
	 * 功能：页面参数回调处理 <br>
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SHARECARD:
				try {
					// A null data Intent throws here and is only logged by the catch; a missing
					// "fuids" extra becomes "" and skips sharing.
					mFuids = data.getStringExtra("fuids");
					mNames = data.getStringExtra("names");
					if (mFuids == null) {
						mFuids = "";
					}
					if (!mFuids.equals("")) {
						sendShareCard(mFuids, mNames);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case REQUEST_CODE_LOGIN:
				try {
					// Rebuilds the whole card, including visibility and head URL, as if the
					// fragment had just been created.
					changeData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	/**
	 * 功能：分享名片给好友 <br>
	 *
	 * @param fuids
	 */
	private void sendShareCard(String fuids, String names) {
		// Saves one local outgoing message per friend, sends a single share request, then updates
		// each saved message from the reply. fuids and names must be parallel comma lists of equal
		// length, and mCompanyInfo must be non-null for the message text.
		load_dialog.show();
		load_dialog.setText("正在分享公众号给好友");
		if (!fuids.equals("")) {
			String[] fuid = fuids.split(",");
			String[] name = names.split(",");
			// Keyed by integer friend id so reply entries, which carry a tid, can find their local
			// message; a repeated id keeps only the last message in the map.
			final Map<Integer, ChatInfo> list = new HashMap<Integer, ChatInfo>();
			// 在本地为每个好友创建分享消息
			for (int i = 0; i < fuid.length; i++) {
				ChatInfo info = new ChatInfo();
				info.setMessage("我分享了 " + mCompanyInfo.getName() + " 的名片");
				info.setMtype("msgShareCompany");
				// Local time in milliseconds; a successful reply overwrites it with the server
				// time.
				info.setCreatetime(System.currentTimeMillis() + "");
				info.setIsRead(0);
				info.setData("company," + to_user_id + ","
						+ to_user_type + "," + mCompanyInfo.getDesc());
				info.setFid(mApp.userinfo.getUid());
				info.setFname(mApp.userinfo.getName());
				info.setFtype("user");
				info.setTtype("user");
				info.setTid(fuid[i]);
				info.setTname(name[i]);
				// Saved before the request so the message exists locally even if sending fails;
				// the id returned by saveMessage becomes the message's iid.
				info.setIid(GroupChatServeicesImpl.getInstance(mApp)
						.saveMessage(info, false));
				list.put(Integer.valueOf(fuid[i]), info);
			}
			// 发送给服务器
			String s = ',' + fuids;
			s = s.replace(",", ",user/");
			s = s.substring(1, s.length());
			String shareId = "company/" + to_user_id;
			GroupChatServeicesImpl.getInstance(mApp).messageShareCard(s,
					shareId, new AjaxCallBack<ListChatInfo>(ListChatInfo.class) {

						@Override
						public void onSuccess(ListChatInfo t) {
							// Result 1 means success; -99 shows the login-out string and closes
							// the dialog without a result message; any other value shows a
							// failure.
							if (t.getResult() == 1) {
								// 成功
								load_dialog.setFinishSuccess("分享成功", 500);
							} else if (t.getResult() == -99) {
								Toast.makeText(MApplication.self,
										getResources().getString(R.string.common_loginout),
										Toast.LENGTH_SHORT).show();
								load_dialog.dismiss();
							} else {
								// 失败
								load_dialog.setFinishFailure("分享失败", 500);
							}
						}

						@Override
						public ListChatInfo doData(ListChatInfo t) {
							// For each reply entry, the matching local message is marked sent
							// (isSend 1) and takes the server mid and time.
							if (t.getResult() == 1) {
								for (int i = 0; i < t.getData().size(); i++) {
									ChatInfo info = t.getData().get(i);
									ChatInfo cInfo = list
											.get(Integer.valueOf(info.getTid()));
									Ulog.i(TAG, info.getTid());
									// 发送成功
									if (cInfo != null) {
										cInfo.setIsSend(1);
										cInfo.setMid(info.getMid());
										// Appending "000" multiplies the server time by 1000, e.g.
										// "123" becomes "123000", matching the millisecond times
										// set locally.
										cInfo.setCreatetime(info.getCreatetime()
												+ "000");
										GroupChatServeicesImpl.getInstance(mApp)
												.updateMessageState(cInfo);
									}
									// If a chat screen is open, checkIsChat reports whether the
									// message belongs to its conversation; a non-empty type adds
									// it to that screen.
									if (InfoChatActivity.self != null) {
										String type = MessageManager
												.instance(mApp).checkIsChat(
														cInfo,
														InfoChatActivity.self
																.getTo_User_Id(),
														InfoChatActivity.self
																.getTo_User_Type());
										if (null != type && !type.equals("")) {
											InfoChatActivity.self.addChatInfo(
													cInfo, "user");
										}
									}
								}

							} else {
								// When the result is not 1, only the local messages named in the
								// reply are marked failed (isSend 2).
								for (int i = 0; i < t.getData().size(); i++) {
									ChatInfo info = t.getData().get(i);
									ChatInfo cInfo = list
											.get(Integer.valueOf(info.getTid()));
									// 发送失败
									if (cInfo != null) {
										cInfo.setIsSend(2);
										GroupChatServeicesImpl.getInstance(mApp)
												.updateMessageState(cInfo);
									}
								}
							}
							return t;
						}

						@Override
						public void onFailure(Throwable t, String strMsg) {
							Ulog.i("sample", "发送错误：" + strMsg);
							// A transport failure marks every message saved for this share as
							// failed, since none of them got a server reply.
							Iterator iter = list.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry entry = (Map.Entry) iter.next();
								ChatInfo info = (ChatInfo) entry.getValue();
								info.setIsSend(2);
								GroupChatServeicesImpl.getInstance(mApp)
										.updateMessageState(info);
							}
							load_dialog.setFinishFailure("分享失败", 500);
						}

					});
		}
	}

	/**
	 * 功能：关注公司 <br>
	 */
	private void subcribe() {
		// On result 1, doData stores the company and registers the subscription with
		// MessageManager; onSuccess stores it again, adds it to the card list if that screen
		// exists, and records its version.
		load_dialog.show();
		load_dialog.setText("正在关注");
		mServices.subcribe(to_user_id, new AjaxCallBack<ListCompanyInfo>(
				ListCompanyInfo.class) {

			@Override
			public void onSuccess(ListCompanyInfo t) {
				if (t.getResult() == 1) {
					mServices.saveCompany(t.getData().get(0));
					if (BusinessCardActivity.self != null)
						BusinessCardActivity.self.addCompany(t.getData().get(0));
					// 关注成功后更新版本号
					mApp.companyVersionMap.put(t.getData().get(0).getCid(), t
							.getData().get(0).getVersion());
					isSubcribe = true;
					// The subscribe button is not made visible here; changeView already showed it
					// before any click could reach this method.
					mSendSettingLayout.setVisibility(View.VISIBLE);
					mDeleteLayout.setVisibility(View.VISIBLE);
					mMessageLayout.setVisibility(View.VISIBLE);
					mSubcribe_Btn.setText(R.string.unSubcribe);
					load_dialog.setFinishSuccess("关注成功", 500);
				} else  if (t.getResult() == -99) {
					Toast.makeText(MApplication.self,
							getResources().getString(R.string.common_loginout),
							Toast.LENGTH_SHORT).show();
					load_dialog.dismiss();
				}else {
					load_dialog.setFinishFailure("关注失败", 500);
					Ulog.i(TAG, "subcribe失败" + t.getMsg());
				}
			}

			@Override
			public ListCompanyInfo doData(ListCompanyInfo t) {
				if (t.getResult() == 1) {
					mServices.saveCompany(t.getData().get(0));
					MessageManager.instance(mApp).subcribeCompany(to_user_id);
				}
				return t;
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				load_dialog.setFinishFailure("关注失败", 500);
				Ulog.i(TAG, "subcribe失败" + strMsg);
			}

		});
	}

	/**
	 * 功能：取消关注 <br>
	 */
	private void unSubcribe() {
		// On result 1, doData unregisters the subscription, deletes this company's chat messages
		// and refreshes the unread count; onSuccess removes the local record and hides the
		// subscriber rows.
		load_dialog.show();
		load_dialog.setText("取消关注");
		mServices.unSubcribe(to_user_id, new AjaxCallBack<ListCompanyInfo>(
				ListCompanyInfo.class) {
			@Override
			public void onSuccess(ListCompanyInfo t) {
				if (t.getResult() == 1) {
					// With the local record gone, a later changeView finds no company and shows
					// the card as not subscribed.
					mServices.delCompany(to_user_id);
					if (BusinessCardActivity.self != null)
						BusinessCardActivity.self.delCompany(mCompanyInfo);
					isSubcribe = false;
					mDeleteLayout.setVisibility(View.GONE);
					mSendSettingLayout.setVisibility(View.GONE);
					mMessageLayout.setVisibility(View.GONE);
					mSubcribe_Btn.setText(R.string.subcribe);
					if (InfoChatActivity.self != null) {
						// Any open chat screen is closed, since its messages were deleted in
						// doData.
						InfoChatActivity.self.finish();
					}
					load_dialog.setFinishSuccess("取消关注成功", 500);
				} else  if (t.getResult() == -99) {
					Toast.makeText(MApplication.self,
							getResources().getString(R.string.common_loginout),
							Toast.LENGTH_SHORT).show();
					load_dialog.dismiss();
				}
				else {
					load_dialog.setFinishFailure("取消关注失败", 500);
					Ulog.i(TAG, "subcribe失败" + t.getMsg());
				}

			}

			@Override
			public ListCompanyInfo doData(ListCompanyInfo t) {
				if (t.getResult() == 1) {
					MessageManager.instance(mApp).unsubcribeCompany(to_user_id);
					GroupChatServeicesImpl.getInstance(mApp)
							.deleteChatMessage("company",
									to_user_id);
					if (MainActivity.self != null)
						MainActivity.self.getMsgUnreadCount();
				}
				return t;
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				Ulog.i(TAG, "subcribe失败" + strMsg);
				load_dialog.setFinishFailure("取消关注失败", 500);
			}

		});
	}

	/**
	 * 功能：刷新数据 <br>
	 */
	private void changeData() {
		// Starts with everything hidden, then fills from the first source that applies: the fixed
		// "1" id, the passed info, the local store, and finally a server fetch.
		allLayout.setVisibility(View.GONE);
		mDeleteLayout.setVisibility(View.GONE);
		mSubcribe_Btn.setVisibility(View.GONE);
		// The id "1" gets fixed text and a fixed image path, keeps the subscribe button hidden and
		// returns before changeView, so it never shows subscription rows.
		if (to_user_id.equals("1")) {
			mHeadTitle.setText("示例团队");
			mName_tv.setText("示例团队");
			mDes_Tv.setVisibility(View.GONE);
			mDeleteLayout.setVisibility(View.VISIBLE);
			mSubcribe_Btn.setVisibility(View.GONE);
			mDestitle_layout.setVisibility(View.GONE);
			mPosition_layout.setVisibility(View.GONE);
			allLayout.setVisibility(View.VISIBLE);
			head_url = "http://files.example/"
					+ FileUtil.getSeparatePath("1", "company")
					+ "s_company_1.jpg";
			return;
		}

		if (mCompanyInfo != null) {
			allLayout.setVisibility(View.VISIBLE);
			mName_tv.setText(mCompanyInfo.getName());
			mHeadTitle.setText(mCompanyInfo.getName());
			if (mCompanyInfo.getDesc() == null
					|| mCompanyInfo.getDesc().equals("")) {
				mDes_Tv.setText("公司暂无简介");
			} else {
				mDes_Tv.setText(mCompanyInfo.getDesc());
			}
			// The version in the query string gives each company version a different URL.
			head_url = "http://files.example/"
					+ FileUtil.getSeparatePath(mCompanyInfo.getCid(),
							"company")
					+ "s_company_"
					+ mCompanyInfo.getCid() + ".jpg?v="
					+ mCompanyInfo.getVersion();
			changeView();
		} else {
			mCompanyInfo = CompanyServicesImpl.getInstance(mApp)
					.getCompanyByLocal(to_user_id);
			if (mCompanyInfo != null) {
				allLayout.setVisibility(View.VISIBLE);
				mHeadTitle.setText(mCompanyInfo.getName());
				mName_tv.setText(mCompanyInfo.getName());
				if (mCompanyInfo.getDesc() == null
						|| mCompanyInfo.getDesc().equals("")) {
					mDes_Tv.setText("公司暂无简介");
				} else {
					mDes_Tv.setText(mCompanyInfo.getDesc());
				}
				head_url = "http://files.example/"
						+ FileUtil.getSeparatePath(mCompanyInfo.getCid(),
								"company")
						+ "s_company_"
						+ mCompanyInfo.getCid() + ".jpg?v="
						+ mCompanyInfo.getVersion();
				changeView();
			} else {
				mDeleteLayout.setVisibility(View.GONE);
				mSendSettingLayout.setVisibility(View.GONE);
				mMessageLayout.setVisibility(View.GONE);
				mSubcribe_Btn.setVisibility(View.GONE);
				// Uses its own dialog with a no-op listener, separate from load_dialog.
				final LoadingDialog load = new LoadingDialog(getActivity());
				load.show();
				load.setText(getResources().getString(R.string.businessinfo_load));
				load.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {

					@Override
					public void dialogResult(int tag, int state) {

					}
				});
				// getList fetches the full company list; doData saves all of it, and onSuccess
				// then looks this id up in the store again.
				mServices
						.getList(new AjaxCallBack<ListCompanyInfo>(
								ListCompanyInfo.class) {
							@Override
							public void onSuccess(ListCompanyInfo t) {
								Ulog.i(TAG, "onSuccess");
								allLayout.setVisibility(View.VISIBLE);
								if (t.getResult() == 1) {
									mCompanyInfo = mServices.getCompanyByLocal(to_user_id);
									if (mCompanyInfo != null) {
										load.setFinishSuccess("加载成功", 500);
										mHeadTitle.setText(mCompanyInfo
												.getName());
										mName_tv.setText(mCompanyInfo
												.getName());
										if (mCompanyInfo.getDesc() == null
												|| mCompanyInfo.getDesc().equals("")) {
											mDes_Tv.setText("公司暂无简介");
										} else {
											mDes_Tv.setText(mCompanyInfo
													.getDesc());
										}
										head_url = "http://files.example/"
												+ FileUtil.getSeparatePath(
														mCompanyInfo.getCid(),
														"company")
												+ "s_company_"
												+ mCompanyInfo.getCid() + ".jpg?v="
												+ mCompanyInfo.getVersion();
									} else {
										// If the id is still not in the fetched list, the head URL
										// is built from to_user_id alone, with no version.
										head_url = "http://files.example/"
												+ FileUtil.getSeparatePath(to_user_id,
														"company")
												+ "s_company_"
												+ to_user_id + ".jpg";
									}
								} else  if (t.getResult() == -99) {
									load.setFinishFailure(getResources().getString(R.string.common_loginout),500);
								}
								else {
									head_url = "http://files.example/"
											+ FileUtil.getSeparatePath(to_user_id,
													"company")
											+ "s_company_"
											+ to_user_id + ".jpg";
									load.setFinishFailure("获取企业信息失败！", 500);
								}
								// Shows the image here because initData's display call ran before
								// this URL existed; the failure path below never sets or shows it.
								head_fb.display(mHeadImage, head_url, true);
								changeView();
							}
	
							@Override
							public ListCompanyInfo doData(ListCompanyInfo t) {
								Ulog.i(TAG, "doData");
								if (t.getResult() == 1) {
									mServices.saveCompany(t);
								}
								return t;
							}

							@Override
							public void onFailure(Throwable t, String strMsg) {
								Ulog.i(TAG, "getList失败" + strMsg);
								allLayout.setVisibility(View.VISIBLE);
								load.setFinishFailure("获取企业信息失败！", 500);
								changeView();
							}
	
						});
			}
		}

	}

	/**
	 * Subscription is decided only by whether the company is in the local store. For id "1"
	 * nothing changes, so the hidden state from changeData stays.
	 */
	private void changeView() {
		if (!to_user_id.equals("1")) {
			if (mServices.FindCompanyLocal(to_user_id)) {
				isSubcribe = true;
				mDeleteLayout.setVisibility(View.VISIBLE);
				mSendSettingLayout.setVisibility(View.VISIBLE);
				mMessageLayout.setVisibility(View.VISIBLE);
				mSubcribe_Btn.setVisibility(View.VISIBLE);
				mSubcribe_Btn.setText(R.string.unSubcribe);
				// Reads the saved auto-send flag, false when none is stored, and sets the matching
				// icon.
				isAutoSend = mApp.setting_sp.getBoolean(mApp.userinfo.getUid()
						+ "_" + to_user_id + "_companySendAuto", false);
				if (isAutoSend) {
					mSetSend_Btn.setBackgroundDrawable(select_da);
				} else {
					mSetSend_Btn.setBackgroundDrawable(noselect_da);
				}
			} else {
				isSubcribe = false;
				mDeleteLayout.setVisibility(View.GONE);
				mSendSettingLayout.setVisibility(View.GONE);
				mMessageLayout.setVisibility(View.GONE);
				mSubcribe_Btn.setVisibility(View.VISIBLE);
				mSubcribe_Btn.setText(R.string.subcribe);
			}
		}
	}

	/**
	 * 功能：界面底部虚拟菜单栏 <br>
	 */
	private void showMoreDialog() {
		// A new dialog is built on each call and its buttons replace the earlier references that
		// onClick compares against.
		mMoreDialog = new Dialog(getActivity(), R.style.BaseDialog);
		View view = inflater.inflate(
				R.layout.group_businessinfo_more_layout, null);
		mExit_Btn = (Button) view.findViewById(R.id.businessinfo_more_exit_btn);
		mShare_Btn = (Button) view
				.findViewById(R.id.businessinfo_more_share_btn);
		mReport_Btn = (Button) view
				.findViewById(R.id.businessinfo_more_report_btn);
		mClear_Btn = (Button) view
				.findViewById(R.id.businessinfo_more_clear_btn);
		mExit_Btn.setOnClickListener(this);
		mShare_Btn.setOnClickListener(this);
		mReport_Btn.setOnClickListener(this);
		mClear_Btn.setOnClickListener(this);

		// The content spans the screen width, and gravity places the window at the bottom centre.
		android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
				ViewUtil.getScreenWidth(getActivity()),
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		mMoreDialog.setContentView(view, params);

		Window dialogWindow = mMoreDialog.getWindow();
		dialogWindow.setWindowAnimations(R.style.CommonDialogWindow); // 添加动画
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); // 此处可以设置dialog显示的位置
		mMoreDialog.getWindow().setAttributes(lp);
		mMoreDialog.show();
	}

	/**
	 * 功能: 删除聊天记录 <br>
	 */
	private void deleteChatMessage(String to_user_type, String to_user_id) {
		// The parameters shadow the fields of the same names, while the prompt uses the
		// to_user_name field.
		final CommonDialog cd = new CommonDialog(getActivity());
		cd.setTitleString("提示");
		cd.setMessageString("确定删除和" + to_user_name + "的聊天记录吗？");
		cd.setSureBtn("清空聊天记录", new CommonDialog.CommanDialogClickListener() {
			@Override
			public void clicked(Object obj) {
				// 清空与该对象的聊天消息数据
				if (GroupChatServeicesImpl.getInstance(mApp)
						.deleteChatMessage(to_user_type, to_user_id)) {
					if (InfoChatActivity.self != null) {
						InfoChatActivity.self.clearChatMessage();
					}
					Toast.makeText(getActivity(), "清空成功!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		cd.show();
	}

	/**
	 * Required by OnLoadingDialogResultListener; load_dialog results trigger no action.
	 */
	@Override
	public void dialogResult(int tag, int state) {

	}

}
