package net.miralio.view.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.net.UnknownHostException;

import net.miralio.R;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/**
 * 修改圈乎号,返回 new_kq
 */
public class UpdateKqNoActivity extends BaseActivity implements View.OnClickListener,
		LoadingDialog.OnLoadingDialogResultListener {

	private EditText no_edit;
	private TextView warn_txt;
	private LoadingDialog load_dialog;
	private UserServices uservices;
	private String str_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_update_kqno_layout);
		initTitle();
		uservices = new UserServicesImpl(mApp);
		no_edit = (EditText) findViewById(R.id.update_kqno_no_edit);
		warn_txt = (TextView) findViewById(R.id.update_kqno_warn_txt);
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText(getResources().getString(R.string.update_kqno_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.common_title_imageBtn:
			str_no = no_edit.getText().toString().trim();
			if ("".equals(str_no)) {
				warn_txt.setVisibility(View.VISIBLE);
				warn_txt.setText("圈乎号不能为空");
			} else {
				warn_txt.setVisibility(View.GONE);
				load_dialog.show();
				load_dialog.setText("正在保存");
				uservices.changeAccount(str_no, mApp, change_cb);
			}
			break;
		}
	}

	AjaxCallBack<BaseInfo> change_cb = new AjaxCallBack<BaseInfo>(BaseInfo.class) {

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			if (t instanceof UnknownHostException) {
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			} else {
				load_dialog.setFinishFailure("修改失败!");
			}
		}

		@Override
		public BaseInfo doData(BaseInfo t) {
			if (t != null && t.getResult() == 1) {
				mApp.userinfo.setAccount(str_no);
				uservices.saveUserInfo(mApp, mApp.userinfo, true);
			}
			return super.doData(t);
		}

		@Override
		public void onSuccess(BaseInfo data) {
			if (data.getResult() == 1) {
				load_dialog.setFinishSuccess("修改成功!");
			} else {
				load_dialog.setFinishFailure(data.getMsg());
			}
		}
	};

	@Override
	public void dialogResult(int tag, int state) {
		if (state == LoadingDialog.SUCCESS) {
			Intent data = new Intent();
			data.putExtra("new_kq", str_no);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
