/*
 * Lets the user type feedback and send it to the server. The title bar's action button rejects
 * empty text, shows the loading dialog and calls sservices.feedback. feedback_cb ends the dialog
 * with a success or failure message. dialogResult closes the screen when the dialog reports state
 * 1, and the back button closes it at once.
 */
package net.miralio.view.more;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.SystemServicesImpl;
import net.miralio.service.interfaces.SystemServices;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/**
 * 意见反馈
 * 
 * @ClassName: FeedBackActivity
 * 
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener,
		LoadingDialog.OnLoadingDialogResultListener {

	private EditText content_edit;
	private TextView warn_txt;

	private LoadingDialog load_dialog;

	private MApplication mApp;
	private SystemServices sservices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_feed_back_layout);
		initView();
	}

	/**
	 * 初试化视图
	 */
	private void initView() {
		initTitle();
		mApp = (MApplication) getApplication();
		sservices = SystemServicesImpl.instance(mApp);
		content_edit = (EditText) this
				.findViewById(R.id.feed_back_content_edit);
		warn_txt = (TextView) this.findViewById(R.id.feed_back_warn_txt);
		load_dialog = new LoadingDialog(this);
		// This screen registers as the dialog's listener so that dialogResult hears when the
		// dialog finishes.
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitle() {
		// These three fields are inherited from BaseActivity; the title bar's image button serves
		// as the send button.
		back_btn = (ImageButton) this.findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) this.findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) this.findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText(getResources().getString(R.string.feed_back_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			this.finish();
			break;
		case R.id.common_title_imageBtn:
			String str_message = content_edit.getText().toString();
			// Only exactly empty text is blocked; text made only of spaces still goes to the
			// server.
			if ("".equals(str_message)) {
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("吐槽内容不能为空");
			} else {
				warn_txt.setVisibility(View.GONE);
				load_dialog.show();
				load_dialog.setText("正在发送");
				sservices.feedback(mApp, str_message, feedback_cb);
			}
			break;
		}
	}

	/**
	 * 监听器
	 * 
	 */
	AjaxCallBack<BaseInfo> feedback_cb = new AjaxCallBack<BaseInfo>(
			BaseInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			// A host name that cannot be resolved is shown as the no-network message; any other
			// failure gets the generic send failure.
			if (t instanceof UnknownHostException) {
				load_dialog
						.setFinishFailure(getResources().getString(
								R.string.common_nonet));
			} else {
				load_dialog.setFinishFailure("发送失败!");
			}
		}

		@Override
		public void onSuccess(BaseInfo data) {
			// A result of 1 means the server accepted the feedback.
			if (data.getResult() == 1) {
				load_dialog.setFinishSuccess("发送成功!");
			} else {
				load_dialog.setFinishFailure("发送失败!");
			}
		}
	};

	@Override
	public void dialogResult(int tag, int state) {
		// Only state 1 closes the screen; other states keep the typed text for another try.
		if (state == 1) {
			FeedBackActivity.this.finish();
		}
	}

}
