/*
 * Edits a group member's motto, starting from the "mottoName" extra, and keeps a live "n/200"
 * character counter. On confirm, unchanged text returns RESULT_CANCELED without any request. Text
 * of up to 200 characters is sent through GroupServicesImpl.updateComment, and the loading dialog
 * reports the outcome. The screen returns RESULT_OK with the new motto only when that dialog later
 * reports state 1. The back button always returns RESULT_CANCELED.
 */
package net.miralio.view.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import net.miralio.R;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.ListGroupMember;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

public class InfoMottoSetActivity extends BaseActivity implements
		LoadingDialog.OnLoadingDialogResultListener, View.OnClickListener {

	private static final String TAG = "InfoMottoSetActivity";

	private String uid;// 用户id
	private String groupId;// 讨论组id
	private String mottoName;// 座右铭

	private TextView mHeadTitle;// 标题栏
	private ImageButton mHeadLeftBtn;// 标题左部按钮(取消)
	private ImageButton mHeadRightBtn;// 标题右部按钮(确定)
	private EditText mGroupNameEdit;// 座右铭编辑框
	private TextView mMottoTxtSize; // 座右铭字数
	private LoadingDialog load_dialog;

	private GroupServicesImpl mGroupServices;// 群服务类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info_motto_set_layout);
		uid = getIntent().getStringExtra("uid");
		groupId = getIntent().getStringExtra("groupId");
		mottoName = getIntent().getStringExtra("mottoName");

		// mGroupServices is assigned in initData after the views are wired, which works because it
		// is first used on a click.
		initView();
		initData();
	}

	private void initData() {
		mGroupServices = GroupServicesImpl.getInstance(mApp);

	}

	// 初始化控件
	private void initView() {
		mHeadTitle = (TextView) findViewById(R.id.common_title_text);
		mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		mGroupNameEdit = (EditText) findViewById(R.id.info_group_name_edit);
		mMottoTxtSize = (TextView) findViewById(R.id.info_motto_text_size);
		mHeadLeftBtn.setOnClickListener(this);
		mHeadRightBtn.setOnClickListener(this);
		mHeadRightBtn.setBackgroundResource(R.drawable.common_head_handle_ok_bg);
		mHeadTitle.setText("座右铭");
		mGroupNameEdit.setText(mottoName);
		// Sets the counter before the watcher is added, e.g. a 12-character motto shows "12/200".
		mMottoTxtSize.setText(mGroupNameEdit.length() + "/200");

		mHeadRightBtn.setBackgroundResource(R.drawable.common_head_handle_ok_bg);

		load_dialog = new LoadingDialog(this);
		// The activity's own dialogResult does nothing, and updateComment replaces this listener
		// before any request.
		load_dialog.setOnLoadingDialogResultListener(this);

		mGroupNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only counts characters and does not stop typing, so 201 characters shows
				// "201/200" and confirm then shows the length toast.
				mMottoTxtSize.setText(mGroupNameEdit.length() + "/200");
			}
		});
	}

	@Override
	public void dialogResult(int tag, int state) {
	}

	@Override
	public void onClick(View v) {
		if (v == mHeadRightBtn) {
			// Exact string match; if the "mottoName" extra was missing, equals(null) is false and
			// even empty text goes to the update path.
			if (mGroupNameEdit.getText().toString().equals(mottoName)) {
				this.setResult(Activity.RESULT_CANCELED);
				this.finish();
			} else {
				if (mGroupNameEdit.length() <= 200) {
					updateComment();
				} else {
					Toast.makeText(this, "字数已超过200字，请重新填写！", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else if (v == mHeadLeftBtn) {
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
	}

	private void updateComment() {
		// 关闭键盘
		SystemUtil.closeBoard(this);

		// Held in a final local so both callbacks send and return the exact text that was
		// submitted.
		final String newMotto = mGroupNameEdit.getText().toString();
		load_dialog.show();
		load_dialog.setText("正在修改座右铭");
		// Replaced on every submit. Only state 1 closes the screen with the new motto, so other
		// states leave the editor open for another try.
		load_dialog
				.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
					@Override
					public void dialogResult(int tag, int state) {
						if (state == 1) {
							Intent i = new Intent();
							i.putExtra("mottoName", newMotto);
							InfoMottoSetActivity.this.setResult(Activity.RESULT_OK,
									i);
							InfoMottoSetActivity.this.finish();
						}
					}
				});
		mGroupServices.updateComment(groupId, newMotto,
				new AjaxCallBack<ListGroupMember>(ListGroupMember.class) {
					@Override
					public void onSuccess(ListGroupMember t) {
						// Result 1 is success; -99 shows the common_loginout string; any other
						// code shows a generic failure.
						if (t.getResult() == 1) {
							load_dialog.setFinishSuccess("修改成功", 500);
							// Updating mottoName means submitting the same text again now counts
							// as unchanged and skips the request. The local member record is then
							// updated through updateMemberMotto with the current user's id.
							mottoName = newMotto;
							mGroupServices.updateMemberMotto(groupId, mApp.userinfo.getUid(),mottoName);
						} else if (t.getResult() == -99){
							load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
						} else {
							load_dialog.setFinishFailure("修改失败", 500);
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						// A transport failure shows the same message as a rejected update.
						load_dialog.setFinishFailure("修改失败", 500);
					}
				});
	}
}
