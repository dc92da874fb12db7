/*
 * Lets the user pick one of four report reasons and submit a report about another user. The intent
 * extras "uid" and "type" are read once in initView and joined as type/uid to name the reported
 * target. Tapping a reason row moves the checkmark and sets select_index. The title-bar finish
 * button then maps that index to a reason string and sends it through UserServices. The loading
 * dialog shows progress and the result, and its listener callback closes the activity after a
 * successful submission.
 */
package net.miralio.view.main;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/**
 * 举报页面
 */ 
public class ReportActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener {

	/**
	 * Each row is paired by number with the checkmark image of the same number; the row's tap
	 * handler shows that checkmark and hides the other three.
	 */
	private RelativeLayout reason_layout1, reason_layout2, reason_layout3, reason_layout4;

	private ImageView select_img1, select_img2, select_img3, select_img4;

	/* ****************组件申明结束****************** */

	private MApplication mApp;

	private LoadingDialog load_dialog;

	private UserServices uservices;
	/**
	 * str_type and str_uid come from the launching intent and are joined as type/uid when the
	 * report is sent.
	 */
	private String str_uid, str_type;

	/**
	 * Holds the chosen reason, from 1 to 4. It starts at 1, so submitting without tapping a row
	 * sends the first reason.
	 */
	private int select_index = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_report_layout);
		initView();
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		initTitle();

		mApp = (MApplication) getApplication();

		uservices = new UserServicesImpl(mApp);

		str_uid = getIntent().getStringExtra("uid");
		str_type = getIntent().getStringExtra("type");

		reason_layout1 = (RelativeLayout) findViewById(R.id.main_report_reason_layout1);
		reason_layout2 = (RelativeLayout) findViewById(R.id.main_report_reason_layout2);
		reason_layout3 = (RelativeLayout) findViewById(R.id.main_report_reason_layout3);
		reason_layout4 = (RelativeLayout) findViewById(R.id.main_report_reason_layout4);

		select_img1 = (ImageView) findViewById(R.id.main_report_select_img1);
		select_img2 = (ImageView) findViewById(R.id.main_report_select_img2);
		select_img3 = (ImageView) findViewById(R.id.main_report_select_img3);
		select_img4 = (ImageView) findViewById(R.id.main_report_select_img4);

		reason_layout1.setOnClickListener(this);
		reason_layout2.setOnClickListener(this);
		reason_layout3.setOnClickListener(this);
		reason_layout4.setOnClickListener(this);

		// The activity is registered as the dialog's listener so that dialogResult can react once
		// the dialog reports its outcome.
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitle() {
		// back_btn, handle_btn and title_txt are not declared in this class, so they come from
		// BaseActivity.
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);

		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText(getResources().getString(R.string.report_title));
	}

	// 点击事件
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn: // 标题栏返回按钮
			finish();
			break;
		case R.id.common_title_imageBtn:
			// Starts empty, so an index outside 1 to 4 would send an empty reason.
			String str_content = "";
			switch (select_index) {
			case 1:
				str_content = getResources().getString(R.string.report_content1);
				break;
			case 2:
				str_content = getResources().getString(R.string.report_content2);
				break;
			case 3:
				str_content = getResources().getString(R.string.report_content3);
				break;
			case 4:
				str_content = getResources().getString(R.string.report_content4);
				break;
			}
			load_dialog.show();
			load_dialog.setText("正在提交");
			// The request is asynchronous: the dialog stays in its loading state until report_cb
			// reports success or failure.
			uservices.report(mApp, str_type + "/" + str_uid, str_content, report_cb);
			break;
		case R.id.main_report_reason_layout1:
			select_index = 1;
			select_img1.setVisibility(View.VISIBLE);
			select_img2.setVisibility(View.GONE);
			select_img3.setVisibility(View.GONE);
			select_img4.setVisibility(View.GONE);
			break;
		case R.id.main_report_reason_layout2:
			select_index = 2;
			select_img1.setVisibility(View.GONE);
			select_img2.setVisibility(View.VISIBLE);
			select_img3.setVisibility(View.GONE);
			select_img4.setVisibility(View.GONE);
			break;
		case R.id.main_report_reason_layout3:
			select_index = 3;
			select_img1.setVisibility(View.GONE);
			select_img2.setVisibility(View.GONE);
			select_img3.setVisibility(View.VISIBLE);
			select_img4.setVisibility(View.GONE);
			break;
		case R.id.main_report_reason_layout4:
			select_index = 4;
			select_img1.setVisibility(View.GONE);
			select_img2.setVisibility(View.GONE);
			select_img3.setVisibility(View.GONE);
			select_img4.setVisibility(View.VISIBLE);
			break;
		}
	}

	/*----------------------------业务处理     开始------------------------------*/

	private AjaxCallBack<BaseInfo> report_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class) {
		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			// An UnknownHostException is taken to mean there is no network, so it gets the
			// no-network message; every other failure gets the generic failure text.
			if (t instanceof UnknownHostException) {
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			} else {
				load_dialog.setFinishFailure("提交失败!");
			}
		}

		@Override
		public void onSuccess(BaseInfo data) {
			// The server signals acceptance with a result of 1; any other value is shown as a
			// failure even though the request itself succeeded.
			if (data.getResult() == 1) {
				load_dialog.setFinishSuccess("提交成功!");
			} else {
				load_dialog.setFinishFailure("提交失败!");
			}

		}
	};
	/*----------------------------业务处理 结束  ------------------------------*/

	public void dialogResult(int tag, int state) {
		// State 1 ends the activity. Any other state leaves the page open, so the user can pick a
		// reason and try again.
		if (state == 1) {
			finish();
		}
	}
}
