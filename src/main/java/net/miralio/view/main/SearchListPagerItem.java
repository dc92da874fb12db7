/*
 * Shows one user's business card as a page inside SearchListViewPager. The fragment gets a
 * UserInfo from its arguments, sizes the card and avatar views from the screen width, and on its
 * first view creation asks FriendServices whether that user is a friend. isfriend_cb then fills in
 * the description, the avatar and the front and back card images, and picks one of two bottom
 * action bars: the friend bar or the non-friend bar. onClick sends bar actions to other
 * activities, dials a number, or starts adding a favorite; the reply in addFavorites_cb swaps the
 * favorite button for the recommend button. The loading dialog and the back action both go through
 * the static SearchListViewPager.self, so that activity must be alive while this page is shown.
 */
package net.miralio.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListFavoritesInfo;
import net.miralio.model.json.ListMapInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.FriendServices;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.group.GreetActivity;
import net.miralio.view.group.RecommendActivity;
import net.miralio.view.info.InfoChatActivity;

/**
 * 名片列表ViewPager中的单页
 * 
 */
public class SearchListPagerItem extends Fragment implements View.OnClickListener
{

	/**
	 * User whose card is shown, read from the "data" argument in onCreate, so pages must be
	 * created through instance().
	 */
	private UserInfo userinfo;

	private View view;
	private LayoutInflater inflater;

	private MApplication mApp;
	private LoadingDialog load_dialog;
	private TextView desc_txt;
	private ImageView card_img;
	private ImageView card_img2;
	private ImageView head_img;
	private TextView desc_num_txt;
	private FrameLayout top_layout;
	private ImageView rotate_img;
	private ProgressBar probar;
	private FrameLayout head_layout;

	/**
	 * Image loaders for the card pictures and the avatar; each one caches under a directory keyed
	 * by the logged-in user's uid, not the uid of the shown user.
	 */
	private FinalBitmap card_fb;
	private FinalBitmap head_fb;

	/**
	 * Whether the shown user is already a favorite, looked up in local storage each time the
	 * bottom bar is built.
	 */
	private boolean is_favorites = false;
	/**
	 * Set only by isfriend_cb; it stays false when the check fails or returns no rows, and false
	 * selects the non-friend bar.
	 */
	private boolean isfriend = false;

	private UserServices uservices;
	private FriendServices fservices;

	/**
	 * True only until the first onCreateView of this instance; when the view of a kept fragment is
	 * built again, the network check is skipped and the cached isfriend is reused.
	 */
	private boolean isfrist = true;

	/**
	 * Puts the user into the fragment's arguments under "data", so the value is there again when
	 * the framework re-creates the fragment.
	 */
	public static SearchListPagerItem instance(UserInfo userinfo)
	{
		SearchListPagerItem fragment = new SearchListPagerItem();
		Bundle buld = new Bundle();
		buld.putSerializable("data", userinfo);
		fragment.setArguments(buld);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		userinfo = (UserInfo)getArguments().getSerializable("data");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		mApp = (MApplication)getActivity().getApplication();
		fservices = FriendServicesImpl.getInstance(mApp);
		uservices = new UserServicesImpl(mApp);
		// The dialog is bound to the pager activity through its static reference, which
		// SearchListViewPager sets in initView before any page is created.
		load_dialog = new LoadingDialog(SearchListViewPager.self);
		view = inflater.inflate(R.layout.main_cardinfo_layout, null);
		desc_txt = (TextView)view.findViewById(R.id.card_info_describe);
		card_img = (ImageView)view.findViewById(R.id.card_info_card_img);
		card_img2 = (ImageView)view.findViewById(R.id.card_info_card_img2);
		rotate_img = (ImageView)view.findViewById(R.id.card_info_rotate_img);
		head_img = (ImageView)view.findViewById(R.id.card_info_head_img);
		desc_num_txt = (TextView)view.findViewById(R.id.card_info_describe_num);
		top_layout = (FrameLayout)view.findViewById(R.id.card_info_top_layout);
		head_layout = (FrameLayout)view.findViewById(R.id.card_info_head_layout);
		probar = (ProgressBar)view.findViewById(R.id.card_info_probar);
		card_img.setOnClickListener(this);
		card_img2.setOnClickListener(this);
		card_fb = FinalBitmap.createBigFB(mApp, FileUtil.getCardImgDirPath(mApp.userinfo.getUid()));
		card_fb.configLoadingImage(R.drawable.default_image);
		card_fb.configLoadfailImage(R.drawable.default_image);
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadingImage(R.drawable.default_head);
		head_fb.configLoadfailImage(R.drawable.default_head);
		initSize();
		// On first creation the progress bar stays visible until isfriend_cb answers; that
		// callback hides the bar and calls initData.
		if (isfrist)
		{
			isfrist = false;
			fservices.isfriend(mApp, userinfo.getUid(), isfriend_cb);
		}
		else
		{
			probar.setVisibility(android.view.View.GONE);
			initData();
		}
		return view;
	}

	/**
	 * Derives every size from the screen width: the card is 3/5 of the width, the avatar square is
	 * a third of the card height, and the top area is the card plus half the avatar. For screenW
	 * 1000 this gives card 600, avatar 200 and top area 700.
	 */
	private void initSize()
	{
		int card_height = (int)(mApp.screenW * 3 / 5.0);
		int head_height = (int)(card_height / 3.0);
		int layout_height = card_height + (int)(head_height / 2.0);
		LinearLayout.LayoutParams top_params = new LinearLayout.LayoutParams(mApp.screenW, layout_height);
		LinearLayout.LayoutParams card_params = new LinearLayout.LayoutParams(mApp.screenW, card_height);
		FrameLayout.LayoutParams head_params = new FrameLayout.LayoutParams(head_height, head_height);
		FrameLayout.LayoutParams hlayout_params = new FrameLayout.LayoutParams(head_height, head_height);
		top_layout.setLayoutParams(top_params);
		card_img.setLayoutParams(card_params);
		card_img2.setLayoutParams(card_params);
		head_img.setLayoutParams(head_params);
		head_layout.setLayoutParams(hlayout_params);
	}

	private void initData()
	{
		if (userinfo != null)
		{
			// An empty description shows a placeholder and leaves the counter untouched. Otherwise
			// the counter shows the text length against 140, for example "37/140".
			if ("".equals(userinfo.getDesc()))
			{
				desc_txt.setText("暂无描述信息");
			}
			else
			{
				desc_txt.setText(userinfo.getDesc());
				desc_num_txt.setText(desc_txt.getText().length() + "/140");
			}
			// Each image URL is built from the uid's separated path plus a prefix: m_user_ for the
			// avatar, user_card_ and user_card_back_ for the two card sides. The ?v= query carries
			// the user's version, so a new version gives a different URL.
			String str_url = "http://files.example/" + FileUtil.getSeparatePath(userinfo.getUid(), "user") + "m_user_"
					+ userinfo.getUid() + ".jpg?v=" + userinfo.getVersion();
			head_fb.display(head_img, str_url, true);
			String str_url2 = "http://files.example/" + FileUtil.getSeparatePath(userinfo.getUid(), "user") + "user_card_"
					+ userinfo.getUid() + ".jpg?v=" + userinfo.getVersion();
			// Front and back are both loaded at 500 by 300 here; onClick only switches which one
			// is visible.
			card_fb.display(card_img, str_url2, 500, 300);
			String str_url3 = "http://files.example/" + FileUtil.getSeparatePath(userinfo.getUid(), "user") + "user_card_back_"
					+ userinfo.getUid() + ".jpg?v=" + userinfo.getVersion();
			card_fb.display(card_img2, str_url3, 500, 300);
			initBottomLayout();
		}
	}

	private LinearLayout bottom_layout;
	private LinearLayout bottom_layout2;
	private LinearLayout back_layout;
	private LinearLayout chat_layout;
	private LinearLayout phone_layout;
	private LinearLayout recommon_layout;
	private LinearLayout favorites_layout;
	private LinearLayout back_layout2;
	private LinearLayout hello_layout;
	private LinearLayout recommon_layout2;
	private LinearLayout favorites_layout2;
	private LinearLayout report_layout;

	/**
	 * Only one of the two bars is made visible, and views and listeners are looked up only for
	 * that bar, so the other bar's fields stay null.
	 */
	private void initBottomLayout()
	{
		bottom_layout = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout1);
		bottom_layout2 = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout2);
		// Favorite state comes from local storage, keyed by the uid as a string.
		is_favorites = uservices.isFavoritesByLocal(mApp, userinfo.getUid().toString());
		if (isfriend)
		{
			back_layout = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_back);
			chat_layout = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_chat);
			phone_layout = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_phone);
			recommon_layout = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_recommon);
			favorites_layout = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_favorites);
			// A user already in favorites gets the recommend button in place of the favorite
			// button; one of the two is shown, never both.
			if (is_favorites)
			{
				recommon_layout.setVisibility(android.view.View.VISIBLE);
				favorites_layout.setVisibility(android.view.View.GONE);
			}
			else
			{
				recommon_layout.setVisibility(android.view.View.GONE);
				favorites_layout.setVisibility(android.view.View.VISIBLE);
			}
			back_layout.setOnClickListener(this);
			chat_layout.setOnClickListener(this);
			phone_layout.setOnClickListener(this);
			recommon_layout.setOnClickListener(this);
			favorites_layout.setOnClickListener(this);
			bottom_layout.setVisibility(android.view.View.VISIBLE);
			bottom_layout2.setVisibility(android.view.View.GONE);
		}
		else
		{
			back_layout2 = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_back2);
			hello_layout = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_hello);
			report_layout = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_report);
			recommon_layout2 = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_recommon2);
			favorites_layout2 = (LinearLayout)view.findViewById(R.id.card_info_bottom_layout_favorites2);
			if (is_favorites)
			{
				recommon_layout2.setVisibility(android.view.View.VISIBLE);
				favorites_layout2.setVisibility(android.view.View.GONE);
			}
			else
			{
				recommon_layout2.setVisibility(android.view.View.GONE);
				favorites_layout2.setVisibility(android.view.View.VISIBLE);
			}
			back_layout2.setOnClickListener(this);
			hello_layout.setOnClickListener(this);
			report_layout.setOnClickListener(this);
			recommon_layout2.setOnClickListener(this);
			favorites_layout2.setOnClickListener(this);
			bottom_layout.setVisibility(android.view.View.GONE);
			bottom_layout2.setVisibility(android.view.View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Buttons with the same action on the friend bar and the non-friend bar share a case. Only
		// the two favorite buttons differ, passing "1" or "2" to addFavorites.
		switch (v.getId())
		{
			case R.id.card_info_bottom_layout_back:
			case R.id.card_info_bottom_layout_back2:
				// Closes the whole pager activity, not just this page; the null check covers a
				// pager that has already been destroyed.
				if (SearchListViewPager.self != null)
				{
					SearchListViewPager.self.closeActivity();
				}
				break;
			case R.id.card_info_bottom_layout_hello:
				Intent hello_intent = new Intent();
				hello_intent.setClass(mApp, GreetActivity.class);
				hello_intent.putExtra("uid", userinfo.getUid());
				startActivity(hello_intent);
				break;
			case R.id.card_info_bottom_layout_report:
				// Logs an analytics event, then opens the report screen with the uid and type
				// "user".
				MobclickAgent.onEvent(mApp, "ka_report");
				Intent report_intent = new Intent();
				report_intent.setClass(mApp, ReportActivity.class);
				report_intent.putExtra("uid", userinfo.getUid());
				report_intent.putExtra("type", "user");
				startActivity(report_intent);
				break;
			case R.id.card_info_bottom_layout_chat:
				Intent chat_intent = new Intent();
				chat_intent.setClass(mApp, InfoChatActivity.class);
				chat_intent.putExtra("to_user_id", userinfo.getUid());
				chat_intent.putExtra("to_user_name", userinfo.getName());
				chat_intent.putExtra("to_user_type", "user");
				startActivity(chat_intent);
				break;
			case R.id.card_info_bottom_layout_phone:
				SystemUtil.callPhone(getActivity(), userinfo.getCellphone());
				break;
			case R.id.card_info_bottom_layout_recommon:
			case R.id.card_info_bottom_layout_recommon2:
				Intent recommon_intent = new Intent();
				recommon_intent.setClass(mApp, RecommendActivity.class);
				recommon_intent.putExtra("uid", userinfo.getUid());
				startActivity(recommon_intent);
				break;
			case R.id.card_info_bottom_layout_favorites:
				// The dialog stays up until addFavorites_cb marks it finished with success or
				// failure.
				load_dialog.show();
				load_dialog.setText("正在收藏");
				uservices.addFavorites(mApp, "1", userinfo.getUid(), addFavorites_cb);
				break;
			case R.id.card_info_bottom_layout_favorites2:
				load_dialog.show();
				load_dialog.setText("正在收藏");
				uservices.addFavorites(mApp, "2", userinfo.getUid(), addFavorites_cb);
				break;
			case R.id.card_info_card_img:
			case R.id.card_info_card_img2:
			case R.id.card_info_rotate_img:
				// A tap on either card side switches the visible side by swapping visibility
				// between front and back.
				if (card_img.getVisibility() == android.view.View.VISIBLE)
				{
					card_img.setVisibility(android.view.View.GONE);
					card_img2.setVisibility(android.view.View.VISIBLE);
				}
				else
				{
					card_img.setVisibility(android.view.View.VISIBLE);
					card_img2.setVisibility(android.view.View.GONE);
				}
				break;
		}
	}

	/**************************************** 回调 ****************************************/
	AjaxCallBack<ListMapInfo> isfriend_cb = new AjaxCallBack<ListMapInfo>(ListMapInfo.class)
	{

		// The user counts as a friend only when the reply has result 1 and its first row maps this
		// user's uid string to "1". A reply with no rows leaves isfriend unchanged. initData runs
		// in this method and in onFailure, so the card is shown after success and failure alike.
		@Override
		public void onSuccess(ListMapInfo data)
		{
			if (data != null && data.getResult() == 1)
			{
				data.getData();
				if (data.getData() != null && data.getData().size() > 0)
				{
					Map<String, String> map = data.getData().get(0);
					if (map.get(userinfo.getUid().toString()) != null
							&& "1".equals(map.get(userinfo.getUid().toString())))
					{
						isfriend = true;
					}
					else
					{
						isfriend = false;
					}
				}
			}
			initData();
			probar.setVisibility(android.view.View.GONE);
		}

		// After a failed check the card still shows, using the non-friend bar unless isfriend was
		// already true.
		@Override
		public void onFailure(Throwable t, String strMsg)
		{
			initData();
			probar.setVisibility(android.view.View.GONE);
		}
	};

	AjaxCallBack<ListFavoritesInfo> addFavorites_cb = new AjaxCallBack<ListFavoritesInfo>(ListFavoritesInfo.class)
	{

		// Saves the first favorite in the reply to local storage, so later isFavoritesByLocal
		// lookups see this user as a favorite.
		@Override
		public ListFavoritesInfo doData(ListFavoritesInfo data)
		{
			if (data != null && data.getResult() == 1)
			{
				if (data.getData().size() > 0)
				{
					uservices.saveFavorites(mApp, data.getData().get(0));
				}
			}
			return super.doData(data);
		}

		@Override
		public void onSuccess(final ListFavoritesInfo data)
		{
			if (data != null && data.getResult() == 1)
			{
				// The dialog is finished only while it is still showing, so a dialog that was
				// already closed is not touched.
				if (load_dialog != null && load_dialog.isShowing())
				{
					load_dialog.setFinishSuccess("收藏成功");
				}
				if (!"1".equals(data.getId()))
				{
					favorites_layout2.setVisibility(android.view.View.GONE);
					recommon_layout2.setVisibility(android.view.View.VISIBLE);
				}
				else
				{
					favorites_layout.setVisibility(android.view.View.GONE);
					recommon_layout.setVisibility(android.view.View.VISIBLE);
				}
			}
			else
			{
				if (load_dialog != null && load_dialog.isShowing())
				{
					load_dialog.setFinishFailure("收藏失败");
				}
			}
		}
	};

}
