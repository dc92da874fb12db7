/*
 * Lets the user pick friends from a locally stored, pinyin-sorted contact list, then either hands
 * their ids back to the caller, opens a one-to-one chat, or asks the group service to create a
 * group chat. onCreate reads the mode and any existing member ids from the intent, then runs
 * initSize, initView and initData in that order, because the views use the computed sizes and the
 * data step fills the views. Selecting through a row or an avatar keeps three things in step: the
 * select flag on each FriendInfo, the mAddList of chosen friends, and the avatar strip in
 * mAddLayout. Typing in the search box replaces mList with a filtered copy of mOriginalList, and
 * onScroll keeps a floating section-letter title pinned above the list.
 */
package net.miralio.view.info;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.db.GroupInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.model.json.ListGroupInfo;
import net.miralio.model.other.FriendPinyinComparator;
import net.miralio.service.implement.FriendServicesImpl;
import net.miralio.service.implement.GroupServicesImpl;
import net.miralio.service.services.MessageManager;
import net.miralio.utils.CharacterParser;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.SideBarView;

/**
 * Acts as its own click listener, loading-dialog listener and list scroll listener, so the three
 * interface callbacks below all share the activity's fields.
 */
public class InfoCreateChatActivity extends BaseActivity implements View.OnClickListener,
        LoadingDialog.OnLoadingDialogResultListener, AbsListView.OnScrollListener {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no instance of this screen
     * is alive.
     */
    public static InfoCreateChatActivity self = null;
    private static final String TAG = "InfoCreateChatActivity";
    private FriendServicesImpl mFriendServices;
    private GroupServicesImpl mGroupServices;
    private LinearLayout.LayoutParams layout_params;
    private LinearLayout.LayoutParams select_params;
    private FrameLayout.LayoutParams head_params;
    private LayoutInflater inflater;
    private ImageButton mHeadLeftBtn, mHeadRightBtn;

    private RelativeLayout mSelectGroupChat;
    private LinearLayout mTitleLayout;
    private HorizontalScrollView mScrollView;
    private Button mCreateBtn;
    private ListView mListView;
    private LinearLayout mAddLayout;

    private TextView mShowLetter;

    private Drawable noselect_da, select_da, checkSelect_da;

    private ContactsAdapter mContactsAdapter;
    private LinearLayout mListHeadLayout;
    private EditText mFilter_Edit;
    private TextView mHeadTitle;

    private SideBarView sideBar;
    private TextView mLetterSideBar;
    private CharacterParser characterParser;
    private FriendPinyinComparator pinyinComparator;

    /**
     * Rows the adapter shows. The search filter replaces this list with its result and
     * getFriendListLocal reloads it, so it is not always the same object.
     */
    private List<FriendInfo> mList = new ArrayList<FriendInfo>();
    /**
     * Unfiltered list, rebuilt in getFriendListLocal as a new ArrayList holding the same
     * FriendInfo references as mList. The filter always starts from it, so select flags must also
     * be set here to survive clearing the search.
     */
    private List<FriendInfo> mOriginalList = new ArrayList<FriendInfo>();
    /**
     * First visible position seen by the previous onScroll call, or -1 before any scroll. It is
     * used to reset the floating title only when the top row changes.
     */
    private int lastFirstVisibleItem = -1;

    private FinalBitmap head_fb;
    private ImageView mAddImage;

    /**
     * ADD_TYPE returns the chosen uids to the caller. CREATE_TYPE opens a chat or creates a group;
     * it is also the default when the intent carries no mode.
     */
    private static final int ADD_TYPE = 1000;
    private static final int CREATE_TYPE = 1001;

    /**
     * Friends chosen so far, in the order they were tapped. This order matches the avatar order in
     * mAddLayout and the order of ids in every joined uid string.
     */
    private List<FriendInfo> mAddList = new ArrayList<FriendInfo>();

    private LoadingDialog load_dialog;

    /**
     * Side of the square avatars in the selection strip, set in initSize. The strip height equals
     * it.
     */
    private int addHead_width;
    private int addLayout_height;
    private MApplication mApp;

    /**
     * Comma-separated uids of existing members, taken from the intent. In CREATE mode they are
     * removed from the list and appended to the new group. In ADD mode they stay in the list,
     * marked as fixed with select 2.
     */
    private String addMemberuids = "";
    /**
     * Counter for view ids of strip avatars. It is incremented before use, so the first avatar
     * gets id 1.
     */
    private Integer addImageId = 0;
    TranslateAnimation moveAnimation;

    private int mType = CREATE_TYPE;

    private final Handler mHandler = new Handler();

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.info_create_chat_layout);

        // getExtras is read directly, so this screen expects to be started with extras present.
        Bundle bundle = getIntent().getExtras();
        mType = bundle.getInt("createType", CREATE_TYPE);
        addMemberuids = bundle.getString("memberuids");
        Ulog.i(TAG, "addMemberuids:" + addMemberuids);

        mApp = (MApplication) getApplication();

        // Sizes must exist before initView, which copies addHead_width and addLayout_height into
        // the add image and strip.
        initSize();
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        self = null;
    }

    private void initView() {
        inflater = this.getLayoutInflater();
        characterParser = CharacterParser.getInstance();
        pinyinComparator = new FriendPinyinComparator();
        sideBar = (SideBarView) findViewById(R.id.info_sidrbar);
        mLetterSideBar = (TextView) findViewById(R.id.info_letter_dialog);
        sideBar.setTextView(mLetterSideBar);

        mListView = (ListView) findViewById(R.id.info_createchat_listview);
        mListHeadLayout = (LinearLayout) inflater.inflate(
                R.layout.info_create_chat_head_layout, null);
        mListView.addHeaderView(mListHeadLayout);

        mSelectGroupChat = (RelativeLayout) findViewById(R.id.info_select_group_chat_layout);
        mScrollView = (HorizontalScrollView) findViewById(R.id.info_create_scroll_view);
        mHeadTitle = (TextView) findViewById(R.id.common_title_text);
        mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
        mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
        mFilter_Edit = (EditText) findViewById(R.id.info_create_filter_edit);
        mFilter_Edit.setHint(R.string.common_search);

        mAddLayout = (LinearLayout) findViewById(R.id.info_create_add_layout);
        mTitleLayout = (LinearLayout) findViewById(R.id.info_create_title);
        mShowLetter = (TextView) findViewById(R.id.info_create_listitem_letter);

        mAddImage = (ImageView) findViewById(R.id.info_create_add_image);

        mSelectGroupChat.setVisibility(View.GONE);

        // Gives the add image the same square size as the selected avatars, with 5px side margins,
        // so it lines up with them in the strip.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mAddImage.getLayoutParams();
        params.width = addHead_width;
        params.height = addLayout_height;
        params.setMargins(5, 0, 5, 0);
        mAddImage.setLayoutParams(params);

        // The strip sits in a FrameLayout, so its params are cast to that type to set the height
        // to one avatar.
        android.widget.FrameLayout.LayoutParams params2 = (android.widget.FrameLayout.LayoutParams) mAddLayout
                .getLayoutParams();
        params2.height = addLayout_height;
        mAddLayout.setLayoutParams(params2);

        mCreateBtn = (Button) findViewById(R.id.info_create_btn);
        // Brings the floating letter title and the side bar above the list, since all three
        // overlap in the same parent.
        mTitleLayout.bringToFront();
        sideBar.bringToFront();
        mHeadRightBtn.setVisibility(View.INVISIBLE);
        mHeadLeftBtn.setOnClickListener(this);
        load_dialog = new LoadingDialog(this);
        load_dialog.setOnLoadingDialogResultListener(this);

        // Both branches hide the group-chat entry again: in ADD mode, and in CREATE mode when
        // existing members were passed in.
        if (mType == ADD_TYPE) {
            mSelectGroupChat.setVisibility(View.GONE);
        } else if (!addMemberuids.equals("")) {
            mSelectGroupChat.setVisibility(View.GONE);
        }
    }

    private void initSize() {
        // Sizes list rows from the screen width. For example, screenW 1080 gives a 216px head, a
        // 72px select mark, and a 216 + 36 = 252px head column.
        int liveness_width = (int) (mApp.screenW / 5.0);
        int liveness_select_width = (int) (liveness_width / 3.0);
        int layout_width = liveness_width + (int) (liveness_select_width / 2.0);
        layout_params = new LinearLayout.LayoutParams(layout_width, ViewGroup.LayoutParams.WRAP_CONTENT);

        head_params = new FrameLayout.LayoutParams(liveness_width, liveness_width);

        select_params = new LinearLayout.LayoutParams(liveness_select_width,
                liveness_select_width);

        addHead_width = ViewUtil.getHeadImgWidth(InfoCreateChatActivity.this);
        addLayout_height = addHead_width;
    }

    private void initData() {
        noselect_da = getResources().getDrawable(R.drawable.common_noselect_icon);
        select_da = getResources().getDrawable(R.drawable.common_select_icon);
        checkSelect_da = getResources().getDrawable(R.drawable.common_check_select_icon);
        mFriendServices = FriendServicesImpl.getInstance(mApp);
        mGroupServices = GroupServicesImpl.getInstance(mApp);

        // Head images are cached under a directory derived from the logged-in user's uid. The
        // default head image is shown both while loading and on failure.
        head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp
                .userinfo.getUid()));
        head_fb.configLoadfailImage(R.drawable.default_head);
        head_fb.configLoadingImage(R.drawable.default_head);

        // mAddList is still empty here, so this starts the create button disabled, with the plain
        // label and a gray background.
        changeAddFriend();
        // Fills mList and mOriginalList before the adapter below is bound. The adapter this call
        // may create is replaced by the one made next.
        getFriendListLocal();

        mContactsAdapter = new ContactsAdapter();
        mListView.setAdapter(mContactsAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header
                if (position > 0) {
                    // The ListView counts its header as position 0, so row n of the list is mList
                    // index n - 1.
                    FriendInfo m = mList.get(position - 1);
                    // Select 1 means chosen and 0 means not chosen. Any other value, such as 2 for
                    // an existing member in ADD mode, leaves the row unchanged.
                    if (m.getSelect() == 1) {
                        if (delFriend(m)) {
                            m.setSelect(0);
                            changeAddFriend();
                            // Mirrors the flag into mOriginalList, so it still holds after a
                            // search is cleared and the full list is restored.
                            mOriginalList.get(mOriginalList.indexOf(m)).setSelect(0);
                        }
                    } else if (m.getSelect() == 0) {
                        if (addFriend(m)) {
                            m.setSelect(1);
                            changeAddFriend();
                            mOriginalList.get(mOriginalList.indexOf(m)).setSelect(1);
                        }
                    } else {
                        m.getSelect();
                    }
                    mContactsAdapter.notifyDataSetChanged();
                }
            }
        });
        mListView.setOnScrollListener(this);

        mHeadTitle.setText(R.string.info_head_title);
        mCreateBtn.setOnClickListener(this);
        mSelectGroupChat.setOnClickListener(this);

        sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                Ulog.i(TAG, "onTouchingLetterChanged");
                // Finds the first row whose sort letter equals the touched letter. Touching "C"
                // when the first C friend is at index 4 selects list position 5, which adds the
                // header offset. Letters with no friends return -1 and are ignored.
                int position = mContactsAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mListView.setSelection(position + mListView.getHeaderViewsCount());
                }
            }
        });

        mFilter_Edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs the filter on every text change, using the full current text rather than
                // the changed part.
                mContactsAdapter.getFilter().filter(mFilter_Edit.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * Gives each friend its full pinyin and a one-letter section key. A name whose pinyin starts
     * with "z" goes under "Z". Pinyin that starts with a digit or symbol, or is empty, goes under
     * "#".
     */
    private void filledData() {
        for (int i = 0; i < mList.size(); i++) {
            String pinyin = characterParser.getSelling(mList.get(i).getName());
            String sortString = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
            mList.get(i).setPingyinName(pinyin);
            if (sortString.matches("[A-Z]")) {
                mList.get(i).setSortLetters(sortString.toUpperCase());
            } else {
                mList.get(i).setSortLetters("#");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks by comparing the view reference with the known buttons.
        if (v == mSelectGroupChat) {
            Intent intent = new Intent(this, InfoGroupChatListActivity.class);
            startActivity(intent);
        } else if (v == mHeadLeftBtn) {
            finish();
        } else if (v == mCreateBtn) {
            MobclickAgent.onEvent(InfoCreateChatActivity.this, "kq_create_group");
            // ADD mode joins the chosen uids in tap order; picks a, b, c give "a,b,c". The result
            // is returned as "memberuids" with RESULT_OK. With no picks the click does nothing.
            if (mType == ADD_TYPE) {
                if (mAddList.size() > 0) {
                    String memberuids = mAddList.get(0).getFuid();
                    for (int i = 1; i < mAddList.size(); i++) {
                        memberuids += "," + mAddList.get(i).getFuid();
                    }
                    Log.i(TAG, memberuids);
                    Intent intent = new Intent();
                    intent.putExtra("memberuids", memberuids);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    return;
                }
            } else if (mType == CREATE_TYPE) {
                // When existing members were passed in, any pick goes to createGroup, even a
                // single one, because the existing members join the group too.
                if (!addMemberuids.equals("")) {
                    createGroup();
                } else {
                    // With no existing members, exactly one pick opens a direct user chat with
                    // that friend instead of creating a group. Two or more picks create a group.
                    if (mAddList.size() == 1) {
                        Intent intent = new Intent();
                        intent.setClass(mApp, InfoChatActivity.class);
                        intent.putExtra("to_user_id", mAddList.get(0).getFuid());
                        intent.putExtra("to_user_type", "user");
                        intent.putExtra("to_user_name", mAddList.get(0).getName());
                        startActivity(intent);
                        finish();
                    } else if (mAddList.size() > 1) {
                        createGroup();
                    } else {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads mAddList.get(0), so it needs at least one pick. The create button is disabled while
     * mAddList is empty. The uid string lists the picks first, in tap order, then the existing
     * members, e.g. "c,d" plus "a,b" gives "c,d,a,b".
     */
    public void createGroup() {
        load_dialog.show();
        load_dialog.setText("\u6b63\u5728\u53d1\u8d77\u7fa4\u804a");
        String memberuids = mAddList.get(0).getFuid();
        for (int i = 1; i < mAddList.size(); i++) {
            memberuids += "," + mAddList.get(i).getFuid();
        }
        if (!addMemberuids.equals("")) {
            memberuids += "," + addMemberuids;
        }
        mGroupServices.createGroup(memberuids, new AjaxCallBack<ListGroupInfo>(ListGroupInfo.class) {
            @Override
            public void onSuccess(ListGroupInfo t) {
                // Result 1 is success and -99 shows the logged-out message. Any other result code,
                // or a request failure, shows a failure text on the dialog for 500 ms.
                if (t.getResult() == 1) {
                    load_dialog.dismiss();
                    // Only the first group in the response is used: it is saved locally and its id
                    // and name open the chat.
                    String groupId = t.getData().get(0).getGid();
                    String groupName = t.getData().get(0).getName();

                    mGroupServices.saveGroup(t.getData().get(0));

                    // Finishes any live chat and chat-info screens before starting the new group
                    // chat, then closes this screen as well.
                    if (InfoChatActivity.self != null) {
                        InfoChatActivity.self.finish();
                    }
                    if (InfoChatInfoActivity.self != null) {
                        InfoChatInfoActivity.self.finish();
                    }

                    Intent intent = new Intent();
                    intent.setClass(mApp, InfoChatActivity.class);
                    intent.putExtra("to_user_id", groupId);
                    intent.putExtra("to_user_type", "group");
                    intent.putExtra("to_user_name", groupName);
                    startActivity(intent);

                    finish();
                } else if (t.getResult() == -99) {
                    load_dialog.setFinishFailure(
                            getResources().getString(R.string.common_loginout),
                            500);
                } else {
                    load_dialog.setFinishFailure("\u53d1\u8d77\u7fa4\u804a\u5931\u8d25!",
                            500);
                }
            }

            @Override
            public ListGroupInfo doData(ListGroupInfo t) {
                if (t.getResult() == 1 && t.getData() != null && t.getData().size() > 0) {
                    MessageManager.instance(mApp).subcribeGroup(t.getData().get(0).getGid());
                }
                return t;
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {
                load_dialog.setFinishFailure("\u53d1\u8d77\u7fa4\u804a\u5931\u8d25!",
                        500);
            };
        });
    }

    /*
     * 获得本地的好友列表
     */
    private void getFriendListLocal() {
        // Clears the current list object, then points mList at the list returned by the friend
        // service.
        mList.clear();
        mList = mFriendServices.getFrientListLocal();
        Log.i(TAG, String.valueOf(mList.size()));
        if (mContactsAdapter == null) {
            mContactsAdapter = new ContactsAdapter();
        }
        filledData();
        // Sorting must follow filledData, because the comparator orders by the sort data that
        // filledData sets.
        Collections.sort(mList, pinyinComparator);
        String[] Memberuids = addMemberuids.split(",");

        // Existing members are dropped when creating, or marked as fixed when adding
        for (int i1 = mList.size() - 1; i1 >= 0; i1--) {
            for (int j = 0; j < Memberuids.length; j++) {
                if (Memberuids[j].equals(mList.get(i1).getFuid())) {
                    if (mType == CREATE_TYPE) {
                        mList.remove(i1);
                    } else {
                        mList.get(i1).setSelect(2);
                    }
                    break;
                }
            }
        }

        mOriginalList.clear();
        // Copies only references, so mOriginalList and mList share FriendInfo objects but can be
        // reordered or replaced independently.
        mOriginalList = new ArrayList<FriendInfo>(mList);
        mContactsAdapter.notifyDataSetChanged();
    }

    /**
     * 获得好友列表数据
     */
    public void getFriendList() {
        // On result 1 the local friend table is wiped and refilled from the server. After any
        // successful response the on-screen lists are rebuilt from local storage.
        mFriendServices.getFriendList(new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class) {

            @Override
            public void onSuccess(ListFriendInfo t) {
                if (t.getResult() == 1) {
                    mFriendServices.deleteFriendLocal();
                    for (int i = 0; i < t.getData().size(); i++) {
                        mFriendServices.saveFriend(t.getData().get(i));
                    }
                }
                getFriendListLocal();
            }
        });
    }

    /**
     * Computes a negative left margin from the default head bitmap's width. With screen 720 and
     * bitmap 100, left is 720 - 100 - 4 = 616 and the margin becomes -616. With screen 80, left is
     * 40 - 50 - 2 = -12, so the margin becomes 12.
     */
    public void alignGalleryToLeft(int screen_width, Gallery gallery) {
        Bitmap tmp = BitmapFactory
                .decodeResource(getResources(), R.drawable.default_head);

        int mTagPaddingLeft = tmp.getWidth();
        int left = 0;

        if (screen_width <= mTagPaddingLeft) {
            left = screen_width / 2 - mTagPaddingLeft / 2;
            left = left - 2;
        } else {
            left = screen_width - mTagPaddingLeft;
            left = left - 4;
        }

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
        mlp.setMargins(-left, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
    }

    private void initAnimation() {
    }

    /**
     * Returns false if building the avatar throws. The row click then leaves the friend's select
     * flag and the button unchanged.
     */
    @SuppressLint("NewApi")
    private boolean addFriend(FriendInfo m) {
        try {
            moveAnimation = new TranslateAnimation(0, 5, 0, 0);
            moveAnimation.setFillAfter(false);
            moveAnimation.setDuration(300);
            moveAnimation.setInterpolator(new LinearInterpolator());
            moveAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }
            });
            addImageId++;
            final ImageView addImage = new ImageView(InfoCreateChatActivity.this);
            addImage.setId(addImageId);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(addHead_width,
                    addHead_width);
            params.setMargins(5, 0, 5, 0);
            addImage.setLayoutParams(params);
            // Links friend and avatar both ways: the friend keeps the view for delFriend, and the
            // view's tag keeps the friend for ImageClick.
            m.setView(addImage);
            addImage.setOnClickListener(new ImageClick());
            addImage.setTag(m);
            // The avatar URL carries the friend's version as a query value, so a new version gives
            // a new URL for the image loader.
            String str_url = "http://file.miralio.net/"
                    + FileUtil.getSeparatePath(m.getFuid(), "user") + "s_user_" + m.getFuid()
                    + ".jpg?v=" + m.getVersion();
            head_fb.display(addImage, str_url, true);

            mAddList.add(m);

            // Inserts at the friend's index in mAddList, so avatars keep tap order ahead of any
            // child that comes after them in the strip.
            mAddLayout.addView(addImage, mAddList.size() - 1);

            // Posted to the main-thread handler so the scroll runs later, not inside the click. It
            // scrolls by measured strip width minus visible width; a 900px strip in a 600px view
            // scrolls to 300.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.smoothScrollTo((mAddLayout.getMeasuredWidth() - mScrollView
                            .getWidth()), 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Tapping an avatar in the strip deselects that friend. It removes the view and the mAddList
     * entry, clears the flag in both lists and refreshes the button. mList is checked first
     * because an active search may hide the friend.
     */
    private class ImageClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                final FriendInfo fr = (FriendInfo) v.getTag();
                mAddLayout.removeView(v);
                mAddList.remove(fr);
                if (mList.indexOf(fr) >= 0) {
                    mList.get(mList.indexOf(fr)).setSelect(0);
                }
                mOriginalList.get(mOriginalList.indexOf(fr)).setSelect(0);
                if (mContactsAdapter == null) {
                    mContactsAdapter = new ContactsAdapter();
                }
                mContactsAdapter.notifyDataSetChanged();
                changeAddFriend();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Removes the avatar through the view stored by addFriend. A null friend is treated as success
     * with nothing removed.
     */
    private boolean delFriend(FriendInfo m) {
        if (m != null) {
            try {
                View v = m.getView();
                mAddLayout.removeView(v);
                mAddList.remove(m);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @SuppressLint("ResourceAsColor")
    private void changeAddFriend() {
        if (mAddList.size() > 0) {
            mCreateBtn.setEnabled(true);
            String count = String.valueOf(mAddList.size());
            String s = getResources().getString(R.string.common_certain);
            mCreateBtn.setText(s + "(" + count + ")");
            mCreateBtn.setBackgroundResource(R.drawable.login_btn_bg);
        } else {
            mCreateBtn.setEnabled(false);
            mCreateBtn.setText(R.string.common_certain);
            mCreateBtn.setBackgroundResource(R.color.gray);
        }
    }

    @Override
    public void dialogResult(int tag, int state) {
    }

    /**
     * Reads the activity's mList field on every call, so whatever list mList currently points to
     * is what the rows show after a notify.
     */
    private class ContactsAdapter extends BaseAdapter implements Filterable {

        private final Object mLock = new Object();
        private SearchFilter myFilter;

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FriendInfo mContent = mList.get(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.recommend_listitem, null);
                holder.letter_txt = (TextView) convertView
                        .findViewById(R.id.recommend_listitem_letter);
                holder.name_txt = (TextView) convertView.findViewById(R.id.recommend_listitem_name);
                holder.job_txt = (TextView) convertView.findViewById(R.id.recommend_listitem_job);
                holder.company_txt = (TextView) convertView
                        .findViewById(R.id.recommend_listitem_company);
                holder.select_img = (ImageView) convertView
                        .findViewById(R.id.recommend_listitem_select);
                holder.head_img = (ImageView) convertView.findViewById(R.id.recommend_listitem_head);

                holder.head_layout = (FrameLayout) convertView
                        .findViewById(R.id.recommend_listitem_head_layout);
                holder.head_layout.setLayoutParams(layout_params);

                holder.head_img.setLayoutParams(head_params);
                holder.select_img.setLayoutParams(select_params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Shows the letter header only on the first row of each section, found by comparing
            // with the previous row. Sort letters A, A, B give headers at rows 0 and 2.
            int section = getSectionForPosition(position);
            int last_section = -1;
            if (position != 0) {
                last_section = getSectionForPosition(position - 1);
            }

            if (section != last_section) {
                holder.letter_txt.setVisibility(View.VISIBLE);
                holder.letter_txt.setText(mContent.getSortLetters());
            } else {
                holder.letter_txt.setVisibility(View.GONE);
            }
            holder.name_txt.setText(mContent.getName());
            holder.job_txt.setText(mContent.getJob());
            holder.company_txt.setText(mContent.getCompany());
            // Flag 1 shows the selected mark and 0 the unselected one; any other value, such as 2
            // for an existing member, shows the checked mark.
            if (mContent.getSelect() == 1) {
                holder.select_img.setBackgroundDrawable(select_da);
            } else if (mContent.getSelect() == 0) {
                holder.select_img.setBackgroundDrawable(noselect_da);
            } else {
                holder.select_img.setBackgroundDrawable(checkSelect_da);
            }
            String str_url = "http://file.miralio.net/"
                    + FileUtil.getSeparatePath(mContent.getFuid(), "user") + "s_user_"
                    + mContent.getFuid() + ".jpg?v=" + mContent.getVersion();
            head_fb.display(holder.head_img, str_url, true);

            return convertView;
        }

        class ViewHolder {
            TextView letter_txt;
            TextView name_txt;
            TextView job_txt;
            TextView company_txt;
            ImageView select_img;
            ImageView head_img;
            FrameLayout head_layout;
        }

        /**
         * Returns the character code of the row's sort letter, e.g. 65 for "A". Both the header
         * logic and onScroll compare these codes.
         */
        public int getSectionForPosition(int position) {
            return mList.get(position).getSortLetters().charAt(0);
        }

        /**
         * Linear scan over the current mList. It returns the first index whose uppercased sort
         * letter equals the code, or -1 if there is none.
         */
        public int getPositionForSection(int section) {
            for (int i = 0; i < getCount(); i++) {
                String sortStr = mList.get(i).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Takes the first non-space character, uppercased, and maps anything outside A to Z to
         * "#". An empty or all-space string would throw on substring.
         */
        private String getAlpha(String str) {
            String sortStr = str.trim().substring(0, 1).toUpperCase();
            if (sortStr.matches("[A-Z]")) {
                return sortStr;
            } else {
                return "#";
            }
        }

        public Object[] getSections() {
            return null;
        }

        @Override
        public Filter getFilter() {
            // Created lazily and reused, so every keystroke goes through one filter instance.
            if (myFilter == null) {
                myFilter = new SearchFilter();
            }
            return myFilter;
        }

        class SearchFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint.length() == 0 || constraint == null) {
                    synchronized (mLock) {
                        final ArrayList<FriendInfo> list = new ArrayList<FriendInfo>(mOriginalList);
                        results.values = list;
                        results.count = list.size();
                    }
                } else {
                    final ArrayList<FriendInfo> filtered = new ArrayList<FriendInfo>();
                    for (int i = 0; i < mOriginalList.size(); i++) {
                        FriendInfo item = mOriginalList.get(i);
                        if (item.getName().startsWith(constraint.toString())
                                || item.getPingyinName().toUpperCase()
                                        .startsWith(constraint.toString().toUpperCase())
                                || item.getPyName().toUpperCase()
                                        .startsWith(constraint.toString().toUpperCase())) {
                            filtered.add(item);
                        }
                    }
                    results.values = filtered;
                    results.count = filtered.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces mList outright, so later row clicks index
                // into the filtered list. An empty result invalidates the list view instead of
                // just refreshing it.
                mList = (List<FriendInfo>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
        // firstVisibleItem 0 is the header, so the floating title shows only once the header has
        // scrolled off and there are rows. List position p is mList index p - 1.
        if (firstVisibleItem >= 1 && mList.size() > 0) {
            mTitleLayout.bringToFront();
            sideBar.bringToFront();
            mTitleLayout.setVisibility(View.VISIBLE);

            View firstVisibleView = view.getChildAt(0);
            if (firstVisibleView != null) {
                int titleHeight = mTitleLayout.getHeight();
                int bottom = firstVisibleView.getBottom();

                // Push the floating letter title up when the next section reaches it
                if (bottom < titleHeight) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTitleLayout
                            .getLayoutParams();
                    // The top row is mList index firstVisibleItem - 1, and the row below it is
                    // index firstVisibleItem.
                    int currentPos = firstVisibleItem - 1;
                    int currentSection = mContactsAdapter.getSectionForPosition(currentPos);
                    int nextSecPosition = 0;
                    // When the top row is the last one there is no next row, so it counts as the
                    // same section and the title is not pushed.
                    if (firstVisibleItem == mList.size()) {
                        nextSecPosition = currentSection;
                    } else {
                        nextSecPosition = mContactsAdapter.getSectionForPosition(firstVisibleItem);
                    }

                    // On a new top row the title is snapped back to margin 0 and shows that row's
                    // letter, before any push below is applied.
                    if (firstVisibleItem != lastFirstVisibleItem) {
                        layoutParams.topMargin = 0;
                        mTitleLayout.setLayoutParams(layoutParams);
                        mShowLetter.setText(String.valueOf((char) currentSection));
                    }
                    if (currentSection != nextSecPosition) {
                        float pushedDistance = bottom - titleHeight;
                        layoutParams.topMargin = (int) pushedDistance;
                        mTitleLayout.setLayoutParams(layoutParams);
                    }
                } else {
                    // When the top row is tall enough to clear the title, any earlier push is
                    // undone and the title shows the top row's letter.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mTitleLayout
                            .getLayoutParams();
                    if (layoutParams.topMargin != 0) {
                        layoutParams.topMargin = 0;
                        mTitleLayout.setLayoutParams(layoutParams);
                    }
                    mShowLetter.setText(String.valueOf(mList.get(firstVisibleItem - 1)
                            .getSortLetters()));
                }
            }
            lastFirstVisibleItem = firstVisibleItem;
        } else {
            // Hidden while the header is on screen or the list is empty.
            mTitleLayout.setVisibility(View.GONE);
        }
    }

}
