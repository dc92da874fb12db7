/*
 * Shows one user's card screen: front and back card images, a head image, a description and a
 * bottom bar that differs for friends and non-friends. initView reads the "uid" and "data_type"
 * extras to decide how the FriendInfo is obtained. With "get" it is fetched from the server. With
 * "nothing" it comes from the intent or local storage and the user counts as a friend. With
 * "check" it comes from the intent while the server is asked whether the user is a friend. Each
 * path ends in initData, which builds the bottom bar from isfriend and then loads the images. The
 * callbacks write the shared fields friend and isfriend, and onClick reads them; favoriting and
 * greeting replies update the bar afterwards.
 */
package net.miralio.view.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FavoritesInfo;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.ListFavoritesInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.json.ListMapInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.group.GreetActivity;
import net.miralio.view.group.RecommendActivity;
import net.miralio.view.info.InfoChatActivity;
import net.miralio.view.main.ReportActivity;

/**
 * 卡片详细信息
 * 
 * @ClassName: CardInfoActivity
 * 
 */
public class CardInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request code for the greeting screen; onActivityResult matches it to detect a reply.
	 */
	private final static int RESULT_HELLO = 1001;

	private TextView desc_txt;
	private TextView desc_num_txt;
	private ImageView card_img;
	private ImageView card_img2;
	private ImageView head_img;
	private ProgressBar probar;
	private FrameLayout top_layout;
	private FrameLayout head_layout;
	private LoadingDialog load_dialog;
	/**
	 * Selects which bottom bar initBottomLayout shows; set by the data_type path, by the server
	 * callbacks, or by a greeting reply.
	 */
	private boolean isfriend = false;
	private boolean is_favorites = false;
	private String str_uid;
	/**
	 * Expected to be "get", "nothing" or "check"; any other value starts no load, so initData
	 * never runs.
	 */
	private String str_type;
	private FinalBitmap card_fb;
	private FinalBitmap head_fb;
	private ImageView rotate_img;
	// 聊天 好友底部
	private LinearLayout bottom_layout;
	private LinearLayout back_layout;
	private LinearLayout chat_layout;
	private LinearLayout recommon_layout;
	private LinearLayout favorites_layout;
	private LinearLayout phone_layout;
	// 招呼 非好友底部
	private LinearLayout bottom_layout2;
	private LinearLayout back_layout2;
	private LinearLayout hello_layout;
	private LinearLayout report_layout;
	private LinearLayout recommon_layout2;
	private LinearLayout favorites_layout2;

	private MApplication mApp;
	private FriendServices fservices;
	private UserServices uservices;
	/**
	 * Null until a path supplies it; chat, phone and the friend-bar favorite click do nothing
	 * while it is null.
	 */
	private FriendInfo friend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_cardinfo_layout);
		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		mApp = (MApplication) getApplication();
		load_dialog = new LoadingDialog(this);
		fservices = FriendServicesImpl.getInstance(mApp);
		uservices = new UserServicesImpl(mApp);
		str_uid = this.getIntent().getStringExtra("uid");
		str_type = this.getIntent().getStringExtra("data_type");
		desc_txt = (TextView) this.findViewById(R.id.card_info_describe);
		card_img = (ImageView) this.findViewById(R.id.card_info_card_img);
		card_img2 = (ImageView) this.findViewById(R.id.card_info_card_img2);
		rotate_img = (ImageView) this.findViewById(R.id.card_info_rotate_img);
		head_img = (ImageView) this.findViewById(R.id.card_info_head_img);
		desc_num_txt = (TextView) this
				.findViewById(R.id.card_info_describe_num);
		top_layout = (FrameLayout) this
				.findViewById(R.id.card_info_top_layout);
		head_layout = (FrameLayout) this
				.findViewById(R.id.card_info_head_layout);
		probar = (ProgressBar) this.findViewById(R.id.card_info_probar);
		// The progress bar is hidden here and no other code in this class shows it.
		probar.setVisibility(View.GONE);
		rotate_img.setOnClickListener(this);
		card_img.setOnClickListener(this);
		card_img2.setOnClickListener(this);

		// Both loaders cache into directories derived from the logged-in user's uid, so
		// mApp.userinfo must be set before this screen opens; a default drawable stands in while
		// loading and on failure.
		card_fb = FinalBitmap.createBigFB(mApp,
				FileUtil.getCardImgDirPath(mApp.userinfo.getUid()));
		card_fb.configLoadingImage(R.drawable.default_image);
		card_fb.configLoadfailImage(R.drawable.default_image);

		head_fb = FinalBitmap.createSmallFB(mApp,
				FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadingImage(R.drawable.default_head);
		head_fb.configLoadfailImage(R.drawable.default_head);

		initSize();
		// The whole profile comes from the server, and getfriend_cb sets isfriend from its
		// isfriend flag.
		if ("get".equals(str_type)) {
			uservices.getUserInfo(mApp, str_uid, getfriend_cb);
		} else if ("nothing".equals(str_type)) {
			// The caller has already established friendship, so no server check is made; without a
			// FriendInfo extra the locally stored friend is used, and if that is null too initData
			// only builds the bottom bar.
			isfriend = true;
			friend = (FriendInfo) this.getIntent().getSerializableExtra("data");
			if (friend != null) {
				initData();
			} else {
				friend = fservices.getFriendByLocal(str_uid);
				initData();
			}
		} else if ("check".equals(str_type)) {
			// The intent's FriendInfo is kept, but rendering waits until isfriend_cb answers; a
			// failed check leaves isfriend false.
			friend = (FriendInfo) this.getIntent().getSerializableExtra("data");
			fservices.isfriend(mApp, str_uid, isfriend_cb);
		}
	}

	/**
	 * 设置各种尺寸
	 */
	private void initSize() {
		// The card keeps a 5:3 width-to-height ratio at full screen width, the head is a third of
		// the card height, and the top area adds half the head height. For a 1080 px screen: card
		// 648, head 216, top 648 + 108 = 756.
		int card_height = (int) (mApp.screenW * 3 / 5.0);
		int head_height = (int) (card_height / 3.0);
		int layout_height = card_height + (int) (head_height / 2.0);
		LinearLayout.LayoutParams top_params = new LinearLayout.LayoutParams(mApp.screenW,
				layout_height);
		LinearLayout.LayoutParams card_params = new LinearLayout.LayoutParams(mApp.screenW,
				card_height);
		FrameLayout.LayoutParams head_params = new FrameLayout.LayoutParams(
				head_height, head_height);
		FrameLayout.LayoutParams hlayout_params = new FrameLayout.LayoutParams(
				head_height, head_height);
		top_layout.setLayoutParams(top_params);
		card_img.setLayoutParams(card_params);
		// Front and back share one params object, so flipping between them keeps the same size.
		card_img2.setLayoutParams(card_params);
		head_img.setLayoutParams(head_params);
		head_layout.setLayoutParams(hlayout_params);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		initBottomLayout();
		if (friend != null) {
			// Only an exactly empty description gets the placeholder, and the counter is then left
			// unset; a 25-character description shows "25/140".
			if ("".equals(friend.getDesc())) {
				desc_txt.setText("暂无描述信息");
			} else {
				desc_txt.setText(friend.getDesc());
				desc_num_txt.setText(desc_txt.getText().length() + "/140");
			}
			// All three image URLs are built from the uid's separated path and end with "?v=" plus
			// the friend's version, so a changed version gives a different URL.
			String str_url = "http://file.namecards.example/" + FileUtil.getSeparatePath(str_uid, "user")
					+ "m_user_" + str_uid + ".jpg?v="
					+ friend.getVersion();
			head_fb.display(head_img, str_url, true);
			String str_url2 = "http://file.namecards.example/" + FileUtil.getSeparatePath(str_uid, "user")
					+ "user_card_" + str_uid + ".jpg?v="
					+ friend.getVersion();
			// Front and back faces load at 500x300, the same 5:3 ratio as the views.
			card_fb.display(card_img, str_url2, 500, 300);
			String str_url3 = "http://file.namecards.example/" + FileUtil.getSeparatePath(str_uid, "user")
					+ "user_card_back_" + str_uid + ".jpg?v="
					+ friend.getVersion();
			card_fb.display(card_img2, str_url3, 500, 300);
		}
	}

	/**
	 * 初始化底部栏
	 */
	private void initBottomLayout() {
		bottom_layout = (LinearLayout) this
				.findViewById(R.id.card_info_bottom_layout1);
		bottom_layout2 = (LinearLayout) this
				.findViewById(R.id.card_info_bottom_layout2);
		// Favorite state is read from local storage on every call, so rebuilding after a greeting
		// reply picks up a favorite saved meanwhile. In each bar, recommend and favorite share one
		// slot: recommend shows once the user is favorited, favorite shows otherwise.
		is_favorites = uservices.isFavoritesByLocal(mApp, str_uid);
		// Friend bar: back, chat, phone and the recommend/favorite slot.
		if (isfriend) {
			back_layout = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_back);
			chat_layout = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_chat);
			phone_layout = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_phone);
			recommon_layout = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_recommon);
			favorites_layout = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_favorites);
			if (is_favorites) {
				recommon_layout.setVisibility(View.VISIBLE);
				favorites_layout.setVisibility(View.GONE);
			} else {
				recommon_layout.setVisibility(View.GONE);
				favorites_layout.setVisibility(View.VISIBLE);
			}
			back_layout.setOnClickListener(this);
			chat_layout.setOnClickListener(this);
			phone_layout.setOnClickListener(this);
			recommon_layout.setOnClickListener(this);
			favorites_layout.setOnClickListener(this);
			bottom_layout.setVisibility(View.VISIBLE);
			bottom_layout2.setVisibility(View.GONE);
		} else {
			// Non-friend bar: back, greet, report and the recommend/favorite slot.
			back_layout2 = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_back2);
			hello_layout = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_hello);
			report_layout = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_report);
			recommon_layout2 = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_recommon2);
			favorites_layout2 = (LinearLayout) this
					.findViewById(R.id.card_info_bottom_layout_favorites2);
			if (is_favorites) {
				recommon_layout2.setVisibility(View.VISIBLE);
				favorites_layout2.setVisibility(View.GONE);
			} else {
				recommon_layout2.setVisibility(View.GONE);
				favorites_layout2.setVisibility(View.VISIBLE);
			}
			back_layout2.setOnClickListener(this);
			hello_layout.setOnClickListener(this);
			report_layout.setOnClickListener(this);
			recommon_layout2.setOnClickListener(this);
			favorites_layout2.setOnClickListener(this);
			bottom_layout.setVisibility(View.GONE);
			bottom_layout2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 监听器
	 */
	AjaxCallBack<ListMapInfo> isfriend_cb = new AjaxCallBack<ListMapInfo>(
			ListMapInfo.class) {

		@Override
		public void onSuccess(ListMapInfo data) {
			// Only result 1 with a non-empty list can change isfriend, and it is true only when
			// the first map's value under the viewed uid is exactly "1".
			if (data != null && data.getResult() == 1) {
				data.getData();
				if (data.getData() != null && data.getData().size() > 0) {
					Map<String, String> map = data.getData().get(0);
					if (map.get(str_uid) != null && "1".equals(map.get(str_uid))) {
						isfriend = true;
					} else {
						isfriend = false;
					}
				}
			}
			// initData runs on every outcome, so the screen still renders with the current
			// isfriend.
			initData();
		}

		@Override
		public void onFailure(Throwable t, String strMsg) {
			// A failed check renders with isfriend unchanged, which is false on the "check" path.
			initData();
		}

	};

	/**
	 * 监听器
	 */
	AjaxCallBack<ListFriendInfo> getfriend_cb = new AjaxCallBack<ListFriendInfo>(
			ListFriendInfo.class) {

		@Override
		public void onSuccess(ListFriendInfo data) {
			// Only the first user of a result-1, non-empty response is used; in every other case
			// initData is not called and nothing is rendered.
			if (data != null && data.getResult() == 1) {
				if (data != null && data.getData() != null
						&& data.getData().size() > 0) {
					friend = data.getData().get(0);
					if (friend.getIsfriend() == 1) {
						isfriend = true;
					} else {
						isfriend = false;
					}
					initData();
				}
			}
		}

	};

	/**
	 * 监听器
	 */
	AjaxCallBack<ListFavoritesInfo> addFavorites_cb = new AjaxCallBack<ListFavoritesInfo>(
			ListFavoritesInfo.class) {

		@Override
		public ListFavoritesInfo doData(ListFavoritesInfo data) {
			if (data != null && data.getResult() == 1
					&& data.getData().size() > 0) {
				uservices.saveFavorites(mApp, (FavoritesInfo) data.getData().get(0));
			}
			return super.doData(data);
		}

		@Override
		public void onSuccess(ListFavoritesInfo data) {
			if (data != null && data.getResult() == 1) {
				if (load_dialog != null && load_dialog.isShowing()) {
					load_dialog.setFinishSuccess("收藏成功");
				}
				// An id of "1" updates the friend bar's slot, matching the "1" sent from the
				// friend-bar click; any other id updates the non-friend bar's slot.
				if ("1".equals(data.getId())) {
					favorites_layout.setVisibility(View.GONE);
					recommon_layout.setVisibility(View.VISIBLE);
				} else {
					favorites_layout2.setVisibility(View.GONE);
					recommon_layout2.setVisibility(View.VISIBLE);
				}
			} else {
				if (load_dialog != null && load_dialog.isShowing()) {
					load_dialog.setFinishFailure("收藏失败");
				}
			}
		}

	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.card_info_card_img:
		case R.id.card_info_card_img2:
		case R.id.card_info_rotate_img:
			// The card images and the rotate button all flip between front and back by swapping
			// visibility.
			if (card_img.getVisibility() == View.VISIBLE) {
				card_img.setVisibility(View.GONE);
				card_img2.setVisibility(View.VISIBLE);
			} else {
				card_img.setVisibility(View.VISIBLE);
				card_img2.setVisibility(View.GONE);
			}
			break;
		case R.id.card_info_bottom_layout_back:
		case R.id.card_info_bottom_layout_back2:
			this.finish();
			break;
		case R.id.card_info_bottom_layout_hello:
			Intent hello_intent = new Intent();
			hello_intent.setClass(this, GreetActivity.class);
			hello_intent.putExtra("uid", str_uid);
			// Started for a result so that a reply can switch this screen to the friend bar.
			this.startActivityForResult(hello_intent, RESULT_HELLO);
			break;
		case R.id.card_info_bottom_layout_report:
			MobclickAgent.onEvent(this, "ka_report");
			Intent report_intent = new Intent();
			report_intent.setClass(this, ReportActivity.class);
			report_intent.putExtra("uid", str_uid);
			report_intent.putExtra("type", "user");
			this.startActivity(report_intent);
			break;
		case R.id.card_info_bottom_layout_recommon:
		case R.id.card_info_bottom_layout_recommon2:
			Intent recommon_intent = new Intent();
			recommon_intent.setClass(this, RecommendActivity.class);
			recommon_intent.putExtra("uid", str_uid);
			this.startActivity(recommon_intent);
			break;
		case R.id.card_info_bottom_layout_chat:
			if (friend == null) break;
			Intent chat_intent = new Intent();
			chat_intent.setClass(this, InfoChatActivity.class);
			chat_intent.putExtra("to_user_id", str_uid);
			chat_intent.putExtra("to_user_name", friend.getName());
			chat_intent.putExtra("to_user_type", "user");
			this.startActivity(chat_intent);
			// This screen closes once the chat has been opened.
			this.finish();
			break;
		case R.id.card_info_bottom_layout_phone:
			if (friend == null) break;
			SystemUtil.callPhone(this, friend.getCellphone());
			break;
		case R.id.card_info_bottom_layout_favorites:
			if (friend == null) break;
			load_dialog.show();
			load_dialog.setText("正在收藏");
			// "1" marks a request from the friend bar; addFavorites_cb uses it to choose which
			// slot to update.
			uservices.addFavorites(mApp, "1", friend.getUid(), addFavorites_cb);
			break;
		case R.id.card_info_bottom_layout_favorites2:
			load_dialog.show();
			load_dialog.setText("正在收藏");
			// "2" marks a request from the non-friend bar.
			uservices.addFavorites(mApp, "2", friend.getUid(), addFavorites_cb);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the greeting screen with a true "result" extra sets isfriend and
		// rebuilds the bar; the images are not reloaded.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_HELLO:
				boolean isreply = data.getBooleanExtra("result", false);
				if (isreply) {
					isfriend = true;
					initBottomLayout();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Frees the in-memory bitmaps of both loaders; the null checks cover a destroy that
		// happens before initView assigned them.
		if (head_fb != null) {
			head_fb.clearMemoryCache();
		}
		if (card_fb != null) {
			card_fb.clearMemoryCache();
		}
		super.onDestroy();
	}

}
