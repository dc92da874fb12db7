/*
 * Creates or renames a friend group, depending on the StartType extra; an empty value is treated
 * as Create. In Create mode, the confirm button passes the typed name to CardFriendSelectActivity
 * with type addGroup and closes this screen, so member selection continues there. In Edit mode, a
 * non-empty name that differs from the current one triggers changeFriendGroup. That method asks
 * the server to move the friends listed in the Fuids extra into the new name, then finishes with
 * that name in the result intent. The loading dialog is created in initView and dismissed in
 * onDestroy.
 */
package net.miralio.view.group;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

public class CardGroupAddEditActivity extends BaseActivity implements
        View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = "CardGroupAddEditActivity";
    @SuppressWarnings("unused")
    private MApplication mApp;
    private FriendServicesImpl mServices;
    private LoadingDialog load_dialog;

    private TextView mHeadTitle, mCardGroupName, mCardGroupTitle;
    private ImageButton mHeadLeftBtn, mHeadRightBtn;
    private EditText mCardGroupEnterName;

    /**
     * These start as empty strings; onCreate overwrites them from the launching intent's extras.
     */
    private String mStartType = "", mFuids = "", mGroupName = "";

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Extras are read before setContentView and initView, because initView chooses the titles
        // and visible fields from mStartType and mGroupName.
        mStartType = intent.getExtras().getString("StartType");
        mFuids = intent.getExtras().getString("Fuids");
        mGroupName = intent.getExtras().getString("groupName");
        if (mStartType.equals("")) {
            mStartType = "Create";
        }
        setContentView(R.layout.group_cardgroup_addedit_layout);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // load_dialog is created in initView during onCreate, so it exists here. Dismissing it
        // keeps the dialog from outliving its window.
        load_dialog.dismiss();
        super.onDestroy();
    }

    private void initView() {
        mApp = (MApplication) getApplication();
        mServices = FriendServicesImpl.getInstance(mApp);
        mCardGroupName = (TextView) findViewById(R.id.group_cardgroup_name_title);
        mCardGroupTitle = (TextView) findViewById(R.id.group_cardgroup_title);
        mCardGroupEnterName = (EditText) findViewById(R.id.group_cardgroup_name_edit);
        mHeadTitle = (TextView) findViewById(R.id.common_title_text);
        mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
        mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
        mHeadRightBtn.setBackgroundResource(R.drawable.common_head_handle_ok_bg);
        mHeadRightBtn.setOnClickListener(this);
        mHeadLeftBtn.setOnClickListener(this);

        // Edit mode shows the current name and a title above the input. Any other type, Create
        // included, hides both and shows only the input.
        if (mStartType.equals("Edit")) {
            mHeadTitle.setText("修改分组");

            mCardGroupName.setVisibility(View.VISIBLE);
            mCardGroupName.setText("当前分组名称:" + mGroupName);

            mCardGroupTitle.setVisibility(View.VISIBLE);
            mCardGroupTitle.setText("修改分组名称");

            mCardGroupEnterName.setHint("请填写分组名称");
            mCardGroupEnterName.setVisibility(View.VISIBLE);
        } else {
            mHeadTitle.setText("创建分组");
            mCardGroupName.setVisibility(View.GONE);
            mCardGroupTitle.setVisibility(View.GONE);
            mCardGroupEnterName.setHint("请填写分组名称");
            mCardGroupEnterName.setVisibility(View.VISIBLE);
        }


        load_dialog = new LoadingDialog(this);
        load_dialog
                .setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
                    @Override
                    public void dialogResult(int type, int result) {
                    }
                });
    }

    private void initData() {
    }

    @Override
    public void onClick(View v) {
        if (v == mHeadLeftBtn) {
            // Back reports RESULT_CANCELED, so a caller that used startActivityForResult sees no
            // change.
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == mHeadRightBtn) {
            // 获取GroupName

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The soft keyboard is hidden before this screen finishes or the loading dialog
            // appears.
            imm.hideSoftInputFromWindow(getWindow().getDecorView()
                    .getWindowToken(), 0);

            String enterGroupName = mCardGroupEnterName.getText().toString();

            // Create makes no server call here. The typed name, even an empty one, is handed to
            // the friend picker, and this screen finishes at once.
            if (mStartType.equals("Create")) {
                mGroupName = enterGroupName;
                Intent intent = new Intent(CardGroupAddEditActivity.this,
                        CardFriendSelectActivity.class);
                intent.putExtra("type", "addGroup");
                intent.putExtra("groupName", mGroupName);
                intent.putExtra("FilterFuids", "");
                startActivity(intent);
                finish();
            } else if (mStartType.equals("Edit")) {
                // Nothing happens when the input is empty or equals the current name; the screen
                // stays open and gives no feedback.
                if (!enterGroupName.equals("") && !enterGroupName.equals(mGroupName)) {
                    // mGroupName is updated before the request so every callback branch returns
                    // the new name.
                    mGroupName = enterGroupName;
                    changeFriendGroup();

                }
            }
        }
    }

    private void changeFriendGroup() {
        load_dialog.show();
        load_dialog.setText("正在修改群组名称");
        // Renaming works by moving the friend ids from the Fuids extra into the new group name.
        mServices.changeFriendGroup(mFuids, mGroupName,
                new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {

                    @Override
                    public void onSuccess(ListFriendInfo t) {
                        // Every branch puts the new name in the result intent and finishes the
                        // screen. Only result 1 reports RESULT_OK; -99 (logged out) and all other
                        // codes report RESULT_CANCELED.
                        if (t.getResult() == 1) {
                            load_dialog.setFinishSuccess("修改成功", 500);
                            Intent intent = new Intent();
                            intent.putExtra("groupName", mGroupName);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else if (t.getResult() == -99) {
                            load_dialog.setFinishFailure(
                                    getResources().getString(
                                            R.string.common_loginout), 500);
                            Intent intent = new Intent();
                            intent.putExtra("groupName", mGroupName);
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        } else {
                            load_dialog.setFinishFailure("修改失败", 500);
                            Intent intent = new Intent();
                            intent.putExtra("groupName", mGroupName);
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }
                        Ulog.i("kaqi", t.getMsg());

                    }

                    @Override
                    public ListFriendInfo doData(ListFriendInfo t) {
                        if (t.getResult() == 1) {
                            // Logs the group name the server returned for the first friend in the
                            // data list, then stores the updated friend list locally.
                            Ulog.i("kaqi", "changeFriendGroup:"
                                    + t.getData().get(0).getGroupname());
                            mServices.updateFriendList(t);
                        }
                        return t;
                    }

                    @Override
                    public void onFailure(Throwable t, String strMsg) {
                        // A request failure shows the message but, unlike onSuccess, sets no
                        // result and leaves the screen open.
                        load_dialog.setFinishFailure("修改失败", 500);
                        Ulog.i("kaqi", strMsg);
                    }
                });
    }

}
