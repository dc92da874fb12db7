/*
 * Shows the about screen: a title bar with a back button, the current version label, and buttons
 * for an update check and for feedback, all served by one onClick switch. The update check asks
 * SystemServices for the latest Android version through an asynchronous callback. That callback
 * stores the server's version and log on the shared MApplication and hands the message and URL to
 * the VersionUtil. When checkVersion then returns false, it posts message 1 to the handler, which
 * shows a toast.
 */
package net.miralio.view.more;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.VersionInfo;
import net.miralio.model.json.ListVersion;
import net.miralio.service.implement.SystemServicesImpl;
import net.miralio.service.interfaces.SystemServices;
import net.miralio.utils.VersionUtil;
import net.miralio.view.BaseActivity;

/**
 * 关于圈乎
 * 
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
	/** Button,版本更新,意见反馈 */
	private Button version_btn, fb_btn;
	/** TextView,版本号 */
	private TextView version_txt;
	private SystemServices sservices;
	/**
	 * Kept as a field so updateVersion can pass it the update message and URL and onKeyDown can
	 * ask whether its dialog is showing.
	 */
	private VersionUtil version_util;
	private MApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about_layout);
		initTitle();
		mApp = (MApplication) getApplication();
		sservices = SystemServicesImpl.instance(mApp);
		version_util = new VersionUtil(this);

		version_btn = (Button) findViewById(R.id.about_update_version_btn);
		fb_btn = (Button) findViewById(R.id.about_feed_back_btn);
		version_txt = (TextView) findViewById(R.id.about_version_code);

		version_btn.setOnClickListener(this);
		fb_btn.setOnClickListener(this);

		// Label is "ver " plus the current version code plus " Beta", so code 12 gives "ver 12
		// Beta".
		version_txt.setText("ver "
				+ new VersionUtil(AboutActivity.this).getCurVersionCode()
				+ " Beta");
	}

	/**
	 * 标题栏
	 */
	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.about_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.common_layout_backBtn:
			finish();
			break;
		// 版本更新按钮
		case R.id.about_update_version_btn:
			updateVersion();
			break;
		// 意见反馈
		case R.id.about_feed_back_btn:
			Intent intent = new Intent();
			intent.setClass(AboutActivity.this, FeedBackActivity.class);
			startActivity(intent);
			break;
		}
	}

	/**
	 * 版本更新处理
	 */
	private void updateVersion() {
		sservices = SystemServicesImpl.instance(mApp);
		sservices.androidLastVersion(mApp, new AjaxCallBack<ListVersion>(
				ListVersion.class) {
			@Override
			public void onSuccess(ListVersion data) {
				// Only the first entry of the list is used; a null response, a result other than 1
				// or an empty list leaves the screen unchanged.
				if (data != null && data.getResult() == 1
						&& data.getData().size() > 0) {
					try {
						VersionInfo version = data.getData().get(0);
						mApp.serVersion = version.getVersion();
						mApp.versionMsg = version.getUpdatelog();
						version_util.setMsg(mApp.versionMsg);
						version_util.setUrl(version.getUrl());
						// 如果不是最新版本就显示dialog,如果当前已是最新版本就使用Toast显示
						if (!version_util
								.checkVersion(mApp, mApp.serVersion)) {
							// The toast is posted through the handler, which was created with the
							// activity, instead of being shown from inside the callback.
							hander.sendEmptyMessage(1);
						}
					} catch (Exception ex) {
					}
				}
			}
		});
	}

	Handler hander = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Toast.makeText(AboutActivity.this,
						"当前已是最新版本!", 0).show();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 返回返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the update dialog is up, returning false leaves the activity open; otherwise the
		// back key finishes it and then falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果对话框显示,则不finish界面
			if (null != version_util && version_util.isDialogShowing())
				return false;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
