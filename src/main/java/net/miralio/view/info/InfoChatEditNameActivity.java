/*
 * Edits either a group's name or the current user's position text in a group, chosen by the "type"
 * extra. The field is prefilled with the current value. Submitting changed text calls the server
 * through GroupServicesImpl and shows the outcome in a loading dialog. A confirmed success ends
 * the screen with RESULT_OK and the new text under "GroupName". initView must run before initData,
 * because initData branches on the type and fills views that initView reads.
 */
package net.miralio.view.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.BaseInfo;
import net.miralio.service.implement.GroupChatServeicesImpl;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/**
 * 聊天记录编辑名称 或者 修改群组联系人对应的身份描述
 */
public class InfoChatEditNameActivity extends BaseActivity implements View.OnClickListener,LoadingDialog.OnLoadingDialogResultListener {

    private LoadingDialog load_dialog;
    private MApplication mApp;
    /**
     * "groupName" selects renaming the group; any other value selects editing the position text.
     */
    private String mType;
    /**
     * mGroupName starts as the value passed in; it is compared with the edited text to skip
     * unchanged submits and is replaced once the server accepts a change.
     */
    private String mGroupName,mGroupId;
    private TextView mHeadTitle;
    private ImageButton mHeadLeftBtn;
    private ImageButton mHeadRightBtn;
    private GroupServicesImpl mGroupServices;
    private EditText mGroupNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_chat_edit_name_layout);
        initView();
        initData();
    }

    private void initView(){
        mApp = (MApplication)this.getApplication();
        Bundle bundle = getIntent().getExtras();
        mType = bundle.getString("type");
        mGroupId = bundle.getString("GroupId");
        mGroupName = bundle.getString("GroupName");
        mHeadTitle = (TextView) findViewById(R.id.common_title_text);
        mHeadLeftBtn = (ImageButton)findViewById(R.id.common_layout_backBtn);
        mHeadRightBtn = (ImageButton)findViewById(R.id.common_title_imageBtn);
        mGroupNameEdit = (EditText) findViewById(R.id.info_group_name_edit);
        load_dialog = new LoadingDialog(this);
        // This default listener does nothing; each update method installs its own listener before
        // the dialog result matters.
        load_dialog.setOnLoadingDialogResultListener(this);
    }

    private void initData(){
        mGroupServices = GroupServicesImpl.getInstance(mApp);
        if(mType.equals("groupName")){
            mHeadTitle.setText(R.string.info_edit_chatname_head_txt);
            mGroupNameEdit.setHint(R.string.info_edit_chatname_hint);
        }else{
            mHeadTitle.setText(R.string.info_edit_position_head_txt);
            mGroupNameEdit.setHint(R.string.info_edit_position_hint);
        }

        mHeadLeftBtn.setOnClickListener(this);
        mHeadRightBtn.setOnClickListener(this);
        mHeadRightBtn.setBackgroundResource(R.drawable.common_head_handle_ok_bg);
        mGroupNameEdit.setText(mGroupName);
    }

    public void onClick(View v) {
        if (v == mHeadLeftBtn) {
            // Result code 0 is Activity.RESULT_CANCELED, so the caller sees a cancel.
            this.setResult(0);
            this.finish();
        } else if (v == mHeadRightBtn) {
            // Unchanged text finishes without calling setResult, so the caller gets the default
            // cancelled result.
            if(mGroupNameEdit.getText().toString().equals(mGroupName)){
                this.finish();
            }else{
                if(mType.equals("groupName")){
                    updateGroupName();
                }else{
                    updatePosition();
                }
            }
        }
    }

    @Override
    public void dialogResult(int tag, int state) {
    }

    private void updatePosition(){
        // The keyboard is closed before the dialog is shown over the form.
        SystemUtil.closeBoard(this);
        final String naturalName = mGroupNameEdit.getText().toString();
        load_dialog.show();
        load_dialog.setText("正在修改身份描述");
        // Only state 1 finishes with RESULT_OK; any other state keeps the screen open so the user
        // can try again. The new text goes back under the same "GroupName" key used for renames.
        load_dialog.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
            @Override
            public void dialogResult(int tag, int state) {
                if(state == 1){
                    Intent intent = new Intent();
                    intent.putExtra("GroupName", naturalName);
                    InfoChatEditNameActivity.this.setResult(Activity.RESULT_OK, intent);
                    InfoChatEditNameActivity.this.finish();
                }
            }
        });
        // Result 1 is success; -99 shows the common_loginout string as a failure; any other
        // result, or a request failure, shows a plain failure. Each outcome passes 500 as the
        // dialog's second argument.
        mGroupServices.updateTitle(mGroupId, naturalName, new AjaxCallBack<BaseInfo>(BaseInfo.class) {
            @Override
            public void onSuccess(BaseInfo t) {
                if(t.getResult() == 1){
                    mGroupName = naturalName;
                    load_dialog.setFinishSuccess("修改成功",500);
                    // Runs only after the server reports success, passing the group id, the
                    // signed-in user's uid and the new text.
                    mGroupServices.updateMemberPosition(mGroupId,mApp.userinfo.getUid(),naturalName);
                }else if(t.getResult() == -99) {
                    load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
                }else{
                    load_dialog.setFinishFailure("修改失败",500);
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                load_dialog.setFinishFailure("修改失败", 500);
            }
        });
    }

    private void updateGroupName(){
        SystemUtil.closeBoard(this);
        // The text is captured once so the server call and the returned intent carry the same
        // value even if the field changes later.
        final String naturalName = mGroupNameEdit.getText().toString();
        load_dialog.show();
        load_dialog.setText("正在修改名称");
        load_dialog.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
            @Override
            public void dialogResult(int tag, int state) {
                if(state == 1){
                    Intent intent = new Intent();
                    intent.putExtra("GroupName", naturalName);
                    InfoChatEditNameActivity.this.setResult(Activity.RESULT_OK, intent);
                    InfoChatEditNameActivity.this.finish();
                }
            }
        });
        // A successful rename also updates the local group record, the stored message group names
        // and, if a chat screen is open, its title.
        mGroupServices.updateGroup(mGroupId, naturalName, new AjaxCallBack<BaseInfo>(BaseInfo.class) {
            @Override
            public void onSuccess(BaseInfo t) {
                if(t.getResult() == 1){
                    mGroupName = naturalName;
                    load_dialog.setFinishSuccess("修改成功",500);
                    mGroupServices.updateGroupByLocal(mGroupId, naturalName);
                    GroupChatServeicesImpl.getInstance(mApp).updateMessageGroupName(mGroupId,naturalName);
                    // self is null when no chat screen is open; setToUserName then only changes
                    // the title if that chat is this group.
                    if (InfoChatActivity.self != null) {
                        InfoChatActivity.self.setToUserName(mGroupId, naturalName);
                    }
                }else if(t.getResult() == -99) {
                    load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
                }else{
                    load_dialog.setFinishFailure("修改失败",500);
                }
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                // A request failure gets the same message as a refused change, so the user sees no
                // difference between the two.
                load_dialog.setFinishFailure("修改失败", 500);
            }
        });
    }

}
