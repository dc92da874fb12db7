/*
 * Lets the user edit their own card and upload it. On a fresh start it shows a loading dialog,
 * sorts the locally stored card tags into per-category lists by top id, fetches the card from the
 * server, and builds one editable row per entry plus a blank trailing row per category. After the
 * activity is recreated, it rebuilds the rows from the ListCardInfo that onSaveInstanceState
 * stored, without a network call. Rows live in list_views and list_card under a shared counter
 * last_index, and each row's views carry a "topid=index" tag string that click handlers, dialogs
 * and text watchers parse back with getTagValue. Typing into a blank row promotes the text into a
 * new real row. Saving runs getTempData to validate and collect the fields, uploads them with any
 * chosen template, background or head image, and the save callback's Handler message updates the
 * cached user before the loading dialog result closes the screen.
 */
package net.miralio.view.more;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.AddressInfo;
import net.miralio.model.db.CardInfo;
import net.miralio.model.db.TagInfo;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListCardInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.OtherServicesImpl;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.OtherServices;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.StringUtil;
import net.miralio.utils.TagUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.LoadingDialog.OnLoadingDialogResultListener;
import net.miralio.view.main.MainActivity;

/**
 * Implements OnClickListener for the title, section, row and picture-dialog buttons, and
 * OnLoadingDialogResultListener so that dialogResult learns how the load or save loading dialog
 * ended, told apart by DIALOG_TAG_INIT and DIALOG_TAG_UPDATE.
 */
public class CardEditActivity extends BaseActivity implements OnClickListener, OnLoadingDialogResultListener {
    /**
     * Index half of the "topid=index" tag on a blank trailing row. Real rows take their index from
     * last_index, which is incremented before use and so starts at 1, so a negative value lets the
     * delete branch of onClick, showAddressDialog and TagOnclickListener tell a blank row from a
     * real one.
     */
    private static final int ADD_BTN_TAG = -99;
    /**
     * Request code for PictureCardActivity, started after a cropped background has been copied
     * into place; an OK result makes the background the pending upload.
     */
    private static final int PICTURE_CARD_BG = 1000;
    private static final int PICTURE_CARD_TEMPLATE = 1001;
    /**
     * Request codes for the two picture flows: 100, 102 and 103 are the background camera, gallery
     * and crop steps, and 104, 105 and 106 are the same steps for the head image; onActivityResult
     * chains them.
     */
    private final int RESULT_BG = 100;
    private final int SELECT_BG = 102;
    private final int RESULT_CROP = 103;
    private final int RESULT_HEAD_BG = 104;
    private final int SELECT_HEAD_BG = 105;
    private final int RESULT_HEAD_CROP = 106;
    /**
     * Value of the "type" intent extra; when it is "my", quit() reports RESULT_OK to the caller
     * before finishing.
     */
    private String str_type = "";
    private String template_id = "";
    /**
     * Comma-joined names of the selected trade tags, for example "A,B", shown in trade_txt and
     * sent as the "handye" entry's content.
     */
    private String str_trade = "";
    private int error_color;
    private int normal_color;
    private MApplication mApp;

    private LayoutInflater inflater;
    /**
     * Real (non-blank) rows keyed by their last_index value; getTempData walks this map to collect
     * the row contents, so a row removed from the layout must also be removed here.
     */
    private Map<Integer, View> list_views;
    /**
     * Card entries keyed by the string form of their row index, plus the fixed entries under
     * "name", "company", "job", "desc" and "handye". Fixed entries loaded by initItem also sit
     * under an index key, but list_views has no view at that key, so getTempData does not collect
     * them twice.
     */
    private Map<String, CardInfo> list_card;
    private List<AddressInfo> list_address;
    private List<Map<String, String>> more_items;
    /**
     * The single blank trailing row of each category, keyed by top id: 4 phone, 5 address, 7
     * email, 8 website, 9 instant messaging, 10 other.
     */
    private Map<Integer, View> empty_views;
    /**
     * Tag lists filled by initTag from the locally stored card tags; their first entry is the
     * default label of a blank row, and the tag dialog shows the whole list.
     */
    private List<TagInfo> phone_tags;
    private List<TagInfo> email_tags;
    private List<TagInfo> address_tags;
    private List<TagInfo> im_tags;
    private List<TagInfo> trade_tags;
    private List<TagInfo> other_tags;
    /**
     * Set by dialogResult once the initial loading dialog reports success; until then the watchers
     * do not raise is_update, so text filled in while building the screen does not count as an
     * edit.
     */
    private boolean is_first;
    /**
     * Which picture choices the save button sends: is_template keeps template_id, is_bg sends the
     * background files and clears the template, and is_logo sends the head image at headPath.
     */
    private boolean is_template; // false
    private boolean is_bg; // false
    private boolean is_logo; // false
    /**
     * Unsaved-change flag; while it is true, the back button and the title back button show the
     * discard confirmation instead of closing.
     */
    private boolean is_update;
    /**
     * Set by getTempData when it meets a phone row; the save check requires at least one.
     */
    private boolean one_phone;
    private String bg_path = "";
    private String bbg_path = "";

    /**
     * Result of the last getTempData run; the save button sends its data, and onSaveInstanceState
     * serializes it so onCreate can rebuild the rows.
     */
    private ListCardInfo list_cardinfo;
    private UserServices uservices;
    private OtherServices oservices;
    private Dialog more_dialog;
    private Dialog trade_dialog;
    private TradeAdapter trade_adapter;
    private Dialog tag_dialog;
    private Dialog address_dialog;
    private Dialog bg_dialog;
    private MoreAdapter more_adapter;
    private TagAdapter tag_adapter;
    /**
     * Counter shared by every real row; it is incremented before a row is created, and the new
     * value becomes that row's key in list_views and list_card and the index half of its tags.
     */
    private int last_index = 0;

    /**
     * Tags given to load_dialog so dialogResult can tell the initial fetch (100) from the save
     * (101).
     */
    private final static int DIALOG_TAG_INIT = 100;
    private final static int DIALOG_TAG_UPDATE = 101;

    /**
     * Address text accumulated by the address dialog: province, city and area names are appended
     * in turn, then the typed detail.
     */
    private String str_address = "";
    /**
     * 1 when the background came from the camera and 2 when it came from the gallery; passed to
     * PictureCardActivity as its "type" extra.
     */
    private int select_int = 1;

    private LoadingDialog load_dialog;

    private ImageView head_img;
    /**
     * Holds the camera capture path while a head photo is taken, and is reassigned to the final
     * JPEG path once the crop result is written; the save sends the file at this path when is_logo
     * is set.
     */
    private String headPath = "";
    /**
     * Target of the picture dialog: 1 for the head image and 2 for the card background; the camera
     * and gallery buttons pick their request codes from it.
     */
    private int select_photo = 1;

    /**
     * Receives what saveMycard_cb.doData posts (what 1, obj the returned user) and applies it to
     * the application's cached user.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                // Reads the old cached user before it is replaced: if that user had "0" as
                // iscreatecard, the main screen's card warning is switched off now that a card has
                // been saved.
                if ("0".equals(mApp.userinfo.getIscreatecard())) {
                    if (MainActivity.self != null)
                        MainActivity.self.refreshCardWarn(false);
                }
                // The returned user replaces the cached one but first takes the key and password
                // from the current cached user; it is then stamped with the current time,
                // persisted through saveUserInfo, and the main screen's name is refreshed.
                UserInfo user = (UserInfo) msg.obj;
                user.setKey(mApp.userinfo.getKey());
                user.setPassword(mApp.userinfo.getPassword());
                mApp.userinfo = user;
                mApp.userinfo.setLasttime(String.valueOf(System.currentTimeMillis()));
                uservices.saveUserInfo(mApp, mApp.userinfo, true);
                if (MainActivity.self != null)
                    MainActivity.self.refreshName();
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_edit_layout);
        // Recreated activity: the views and tag lists are rebuilt, but the rows come from the
        // saved ListCardInfo instead of the server, so there is no loading dialog. When no list
        // was saved, initItem is skipped and neither rows nor blank rows are built.
        if (savedInstanceState != null) {
            initView();
            template_id = mApp.userinfo.getTemplateid();
            initLists();
            initTag();
            list_cardinfo = (ListCardInfo) savedInstanceState.get("list_cardinfo");
            if (list_cardinfo != null) initItem(list_cardinfo.getData());
        } else {
            // First start: initData shows the loading dialog and fetches the card asynchronously;
            // the rows appear when getMycard_cb succeeds.
            initView();
            initData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Must run before initData, initTag and any dialog, because it sets mApp, inflater and the two
     * services they use, and it binds every view field declared further down.
     */
    private void initView() {
        initTitle();
        mApp = (MApplication) getApplication();
        inflater = this.getLayoutInflater();
        uservices = new UserServicesImpl(mApp);
        oservices = OtherServicesImpl.instances(mApp);
        Intent intent = getIntent();
        str_type = intent.getStringExtra("type");
        template_layout = (LinearLayout) findViewById(R.id.card_edit_template_layout);
        takep_layout = (LinearLayout) findViewById(R.id.card_edit_takep_layout);
        more_btn = (Button) findViewById(R.id.card_edit_more_btn);
        trade_txt = (TextView) findViewById(R.id.card_edit_trade_txt);
        name_edit = (EditText) findViewById(R.id.card_edit_name_edit);
        company_edit = (EditText) findViewById(R.id.card_edit_company_edit);
        job_edit = (EditText) findViewById(R.id.card_edit_job_edit);
        desc_edit = (EditText) findViewById(R.id.card_edit_desc_edit);

        phone_layout = (LinearLayout) findViewById(R.id.card_edit_phone_layout);
        email_layout = (LinearLayout) findViewById(R.id.card_edit_email_layout);
        address_layout = (LinearLayout) findViewById(R.id.card_edit_address_layout);
        website_layout = (LinearLayout) findViewById(R.id.card_edit_url_layout);
        trade_layout = (RelativeLayout) findViewById(R.id.card_edit_trade_layout);
        head_layout = (RelativeLayout) findViewById(R.id.card_edit_head_layout);
        other_layout = (LinearLayout) findViewById(R.id.card_edit_other_layout);
        im_layout = (LinearLayout) findViewById(R.id.card_edit_im_layout);
        desc_layout = (LinearLayout) findViewById(R.id.card_edit_desc_layout);

        email_flayout = (FrameLayout) findViewById(R.id.card_edit_email_flayout);
        website_flayout = (FrameLayout) findViewById(R.id.card_edit_url_flayout);
        im_flayout = (FrameLayout) findViewById(R.id.card_edit_im_flayout);
        other_flayout = (FrameLayout) findViewById(R.id.card_edit_other_flayout);
        fix_warn_txt = (TextView) findViewById(R.id.card_edit_fix_warn_txt);
        phone_warn_txt = (TextView) findViewById(R.id.card_edit_phone_warn_txt);
        trade_warn_txt = (TextView) findViewById(R.id.card_edit_trade_warn_txt);
        desc_warn_txt = (TextView) findViewById(R.id.card_edit_desc_warn_txt);
        email_warn_txt = (TextView) findViewById(R.id.card_edit_email_warn_txt);
        url_warn_txt = (TextView) findViewById(R.id.card_edit_url_warn_txt);
        head_img = (ImageView) findViewById(R.id.card_edit_head_img);

        trade_layout.setOnClickListener(this);
        template_layout.setOnClickListener(this);
        takep_layout.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        head_layout.setOnClickListener(this);

        // Watchers for the three fixed fields use tagid -100 with "none", which only raises
        // is_update and returns, so these fields never spawn rows.
        name_edit.addTextChangedListener(new watcher(-100, "none", 0));
        company_edit.addTextChangedListener(new watcher(-100, "none", 0));
        job_edit.addTextChangedListener(new watcher(-100, "none", 0));

        // One loading dialog serves both the fetch and the save; dialogResult is called back on
        // it.
        load_dialog = new LoadingDialog(this);
        load_dialog.setOnLoadingDialogResultListener(this);

        error_color = getResources().getColor(R.color.red);
        normal_color = getResources().getColor(R.color.txt_color);

    }

    private void initData() {
        // Template id starts as the cached user's; the save button clears it unless a background
        // or template was chosen in this session.
        template_id = mApp.userinfo.getTemplateid();

        // 获取数据
        load_dialog.setTag(DIALOG_TAG_INIT);
        load_dialog.show();
        load_dialog.setText("正在获取数据");

        // The maps and tag lists must exist before the asynchronous fetch returns, because
        // getMycard_cb.onSuccess calls initItem, which fills them.
        initLists();
        initTag();
        uservices.getMyCard(mApp, getMycard_cb);
    }

    /**
     * Recreates the row maps and the six tag lists, discarding anything left over; both onCreate
     * paths call it before initTag.
     */
    private void initLists() {
        list_views = new HashMap<Integer, View>();
        list_card = new HashMap<String, CardInfo>();
        empty_views = new HashMap<Integer, View>();
        phone_tags = new ArrayList<TagInfo>();
        email_tags = new ArrayList<TagInfo>();
        address_tags = new ArrayList<TagInfo>();
        im_tags = new ArrayList<TagInfo>();
        trade_tags = new ArrayList<TagInfo>();
        other_tags = new ArrayList<TagInfo>();
    }

    /**
     * Sorts every stored card tag into a category list by top id (4 phone, 5 address, 6 trade, 7
     * email, 9 instant messaging, 10 other); tags with any other top id are dropped. The lists
     * keep the stored order, so their first entry becomes the default label.
     */
    private void initTag() {
        List<TagInfo> lists = uservices.getCardTag(mApp, "");
        for (int i = 0; i < lists.size(); i++) {
            TagInfo tag = lists.get(i);
            switch (tag.getTopid()) {
            case 4:
                phone_tags.add(tag);
                break;
            case 5:
                address_tags.add(tag);
                break;
            case 6:
                trade_tags.add(tag);
                break;
            case 7:
                email_tags.add(tag);
                break;
            case 9:
                im_tags.add(tag);
                break;
            case 10:
                other_tags.add(tag);
                break;
            }
        }
    }

    /**
     * Wires the common title bar: the back button and the save button both route to onClick, which
     * tells them apart by view id.
     */
    private void initTitle() {
        back_btn = (ImageButton) this.findViewById(R.id.common_layout_backBtn);
        handle_btn = (ImageButton) this.findViewById(R.id.common_title_imageBtn);
        title_txt = (TextView) this.findViewById(R.id.common_title_text);
        back_btn.setOnClickListener(this);
        handle_btn.setOnClickListener(this);
        handle_btn.setBackgroundResource(R.drawable.card_edit_save_btn_bg);
        title_txt.setText(getResources().getString(R.string.card_edit_title));
    }

    /**
     * View references bound in initView; each section layout holds its rows followed by that
     * section's blank row, and the frame layouts wrap the optional sections that the More dialog
     * can reveal.
     */
    private LinearLayout template_layout;
    private LinearLayout takep_layout;
    private Button more_btn;
    private TextView trade_txt;
    private EditText name_edit;
    private EditText company_edit;
    private EditText job_edit;
    private EditText desc_edit;
    private LinearLayout phone_layout;
    private LinearLayout email_layout;
    private LinearLayout address_layout;
    private LinearLayout website_layout;
    private LinearLayout im_layout;
    private FrameLayout email_flayout;
    private FrameLayout website_flayout;
    private FrameLayout im_flayout;
    private FrameLayout other_flayout;

    private TextView fix_warn_txt;
    private TextView phone_warn_txt;
    private TextView trade_warn_txt;
    private TextView desc_warn_txt;
    private TextView email_warn_txt;
    private TextView url_warn_txt;

    private LinearLayout desc_layout, other_layout;
    private RelativeLayout trade_layout, head_layout;

    // 动态添加View
    private void addView(CardInfo cardinfo, String type, boolean isFocus) {
        // Inflates one row and attaches it to its section by field. With type "empty", the row is
        // the section's blank row: stored in empty_views by top id, delete hidden, and watched
        // with ("", ADD_BTN_TAG) so typing promotes its text. Otherwise it is a real row keyed by
        // the current last_index, so callers must increment last_index first. "add" inserts the
        // row before the section's last child, keeping the blank row at the bottom; other types
        // append. Showing an optional section's frame layout here makes initMoreItem leave it out
        // of the More list.
        final View view = inflater.inflate(R.layout.card_edit_item_layout, null);
        TextView tag_txt = (TextView) view.findViewById(R.id.card_edit_item_select_txt);
        EditText content_edit = (EditText) view.findViewById(R.id.card_edit_item_content_edit);
        ImageButton delete_ibtn = (ImageButton) view.findViewById(R.id.card_edit_item_delete_ibtn);
        TextView content_txt = (TextView) view.findViewById(R.id.card_edit_item_content_txt);
        content_edit.setText(cardinfo.getContent().toString());
        tag_txt.setText(cardinfo.getPrefix().toString());
        // Phone rows use the phone keyboard for their text field.
        if ("phone".equals(cardinfo.getField())) {
            content_edit.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        if (isFocus) {
            content_edit.requestFocus();
        }

        delete_ibtn.setOnClickListener(this);
        tag_txt.setOnClickListener(this);
        if ("phone".equals(cardinfo.getField())) {
            content_edit.setHint("添加电话");
            // Tag example: the blank phone row is tagged "4=-99", and a real phone row created
            // when last_index is 3 is tagged "4=3" on its label, on itself and on its delete
            // button.
            if ("empty".equals(type)) {
                tag_txt.setTag("4=" + ADD_BTN_TAG);
                view.setTag("4=" + ADD_BTN_TAG);
                empty_views.put(4, view);
                // INVISIBLE rather than GONE keeps the delete button's space, so blank and real
                // rows line up; the blank's delete button gets no tag because it cannot be
                // clicked.
                delete_ibtn.setVisibility(View.INVISIBLE);
                content_edit.addTextChangedListener(new watcher(4, "", ADD_BTN_TAG));
            } else {
                tag_txt.setTag("4=" + last_index);
                view.setTag("4=" + last_index);
                delete_ibtn.setTag("4=" + last_index);
                list_views.put(last_index, view);
                content_edit.addTextChangedListener(new watcher(4, "item", last_index));
            }
            if ("add".equals(type)) {
                // Example: with two real rows and the blank row the section has three children, so
                // the new row goes in at position 2 and the blank row moves to position 3.
                phone_layout.addView(view, phone_layout.getChildCount() - 1);
            } else {
                phone_layout.addView(view);
            }
        } else if ("email".equals(cardinfo.getField())) {
            content_edit.setHint("添加邮箱");
            if ("empty".equals(type)) {
                tag_txt.setTag("7=" + ADD_BTN_TAG);
                view.setTag("7=" + ADD_BTN_TAG);
                delete_ibtn.setVisibility(View.INVISIBLE);
                empty_views.put(7, view);
                content_edit.addTextChangedListener(new watcher(7, "", ADD_BTN_TAG));
            } else {
                tag_txt.setTag("7=" + last_index);
                view.setTag("7=" + last_index);
                delete_ibtn.setTag("7=" + last_index);
                // A real email row makes the email section visible, so initMoreItem no longer
                // offers it.
                email_flayout.setVisibility(View.VISIBLE);
                list_views.put(last_index, view);
                content_edit.addTextChangedListener(new watcher(7, "item", last_index));
            }
            if ("add".equals(type)) {
                email_layout.addView(view, email_layout.getChildCount() - 1);
            } else {
                email_layout.addView(view);
            }
        } else if ("im".equals(cardinfo.getField())) {
            content_edit.setHint("添加即时通");
            if ("empty".equals(type)) {
                tag_txt.setTag("9=" + ADD_BTN_TAG);
                view.setTag("9=" + ADD_BTN_TAG);
                delete_ibtn.setVisibility(View.INVISIBLE);
                empty_views.put(9, view);
                content_edit.addTextChangedListener(new watcher(9, "", ADD_BTN_TAG));
            } else {
                tag_txt.setTag("9=" + last_index);
                view.setTag("9=" + last_index);
                delete_ibtn.setTag("9=" + last_index);
                im_flayout.setVisibility(View.VISIBLE);
                list_views.put(last_index, view);
                content_edit.addTextChangedListener(new watcher(9, "item", last_index));
            }
            if ("add".equals(type)) {
                im_layout.addView(view, im_layout.getChildCount() - 1);
            } else {
                im_layout.addView(view);
            }
        } else if ("address".equals(cardinfo.getField())) {
            // Address rows show a clickable TextView instead of the text field, so they get no
            // watcher; new address rows come only from the address dialog's confirm button.
            content_edit.setVisibility(View.GONE);
            content_txt.setVisibility(View.VISIBLE);
            if ("empty".equals(type)) {
                tag_txt.setTag("5=" + ADD_BTN_TAG);
                view.setTag("5=" + ADD_BTN_TAG);
                delete_ibtn.setVisibility(View.INVISIBLE);
                empty_views.put(5, view);
                // The content text view carries the same "topid=index" tag, which
                // AddressOnListener passes to showAddressDialog to decide between filling this row
                // and creating a new one.
                content_txt.setTag("5=" + ADD_BTN_TAG);
            } else {
                tag_txt.setTag("5=" + last_index);
                view.setTag("5=" + last_index);
                delete_ibtn.setTag("5=" + last_index);
                address_layout.setVisibility(View.VISIBLE);
                list_views.put(last_index, view);
                content_txt.setTag("5=" + last_index);
                content_txt.setText(cardinfo.getContent().toString());
            }

            content_txt.setOnClickListener(new AddressOnListener());
            if ("add".equals(type)) {
                address_layout.addView(view, address_layout.getChildCount() - 1);
            } else {
                address_layout.addView(view);
            }
        } else if ("other".equals(cardinfo.getField())) {
            content_edit.setHint("添加其它");
            if ("empty".equals(type)) {
                tag_txt.setTag("10=" + ADD_BTN_TAG);
                view.setTag("10=" + ADD_BTN_TAG);
                delete_ibtn.setVisibility(View.INVISIBLE);
                empty_views.put(10, view);
                content_edit.addTextChangedListener(new watcher(10, "", ADD_BTN_TAG));
            } else {
                tag_txt.setTag("10=" + last_index);
                view.setTag("10=" + last_index);
                delete_ibtn.setTag("10=" + last_index);
                other_flayout.setVisibility(View.VISIBLE);
                list_views.put(last_index, view);
                content_edit.addTextChangedListener(new watcher(10, "item", last_index));
            }
            if ("add".equals(type)) {
                other_layout.addView(view, other_layout.getChildCount() - 1);
            } else {
                other_layout.addView(view);
            }
        } else if ("website".equals(cardinfo.getField())) {
            content_edit.setHint("添加网址");
            if ("empty".equals(type)) {
                tag_txt.setTag("8=" + ADD_BTN_TAG);
                view.setTag("8=" + ADD_BTN_TAG);
                delete_ibtn.setVisibility(View.INVISIBLE);
                empty_views.put(8, view);
                content_edit.addTextChangedListener(new watcher(8, "", ADD_BTN_TAG));
            } else {
                tag_txt.setTag("8=" + last_index);
                view.setTag("8=" + last_index);
                delete_ibtn.setTag("8=" + last_index);
                website_flayout.setVisibility(View.VISIBLE);
                list_views.put(last_index, view);
                content_edit.addTextChangedListener(new watcher(8, "item", last_index));
            }
            if ("add".equals(type)) {
                website_layout.addView(view, website_layout.getChildCount() - 1);
            } else {
                website_layout.addView(view);
            }
        }
    }

    private void addEmptyItem() {
        // empty电话
        CardInfo phone_empty = new CardInfo();
        phone_empty.setField("phone");
        if (phone_tags != null && phone_tags.size() > 0) {
            phone_empty.setPrefix(phone_tags.get(0).getName().toString());
        }
        addView(phone_empty, "empty", false);

        // empty地址
        CardInfo address_empty = new CardInfo();
        address_empty.setField("address");
        if (address_tags != null && address_tags.size() > 0) {
            address_empty.setPrefix(address_tags.get(0).getName().toString());
        }
        addView(address_empty, "empty", false);

        // empty行业
        CardInfo trade_empty = new CardInfo();
        trade_empty.setField("hangye");
        if (trade_tags != null && trade_tags.size() > 0) {
            trade_empty.setPrefix(trade_tags.get(0).getName().toString());
        }
        addView(trade_empty, "empty", false);

        // empty邮箱
        CardInfo email_empty = new CardInfo();
        email_empty.setField("email");
        if (email_tags != null && email_tags.size() > 0) {
            email_empty.setPrefix(email_tags.get(0).getName().toString());
        }
        addView(email_empty, "empty", false);

        CardInfo url_empty = new CardInfo();
        url_empty.setField("website");
        url_empty.setPrefix("网站");
        addView(url_empty, "empty", false);

        CardInfo im_empty = new CardInfo();
        im_empty.setField("im");
        if (im_tags != null && im_tags.size() > 0) {
            im_empty.setPrefix(im_tags.get(0).getName().toString());
        }
        addView(im_empty, "empty", false);

        CardInfo other_empty = new CardInfo();
        other_empty.setField("other");
        if (other_tags != null && other_tags.size() > 0) {
            other_empty.setPrefix(other_tags.get(0).getName().toString());
        }
        addView(other_empty, "empty", false);
        initMoreItem();
    }

    /**
     * Builds the More dialog's list from the optional sections (email, website, instant messaging,
     * other) whose frame layouts are still GONE; each item maps "name" to the label shown and
     * "field" to the section that MoreOnclickListener reveals.
     */
    private void initMoreItem() {
        more_items = new ArrayList<Map<String, String>>();
        if (email_flayout.getVisibility() == View.GONE) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", "邮箱");
            map.put("field", "email");
            more_items.add(map);
        }
        if (website_flayout.getVisibility() == View.GONE) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", "网站");
            map.put("field", "website");
            more_items.add(map);
        }
        if (im_flayout.getVisibility() == View.GONE) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", "即时通");
            map.put("field", "im");
            more_items.add(map);
        }
        if (other_flayout.getVisibility() == View.GONE) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("name", "其他");
            map.put("field", "other");
            more_items.add(map);
        }
    }

    /**
     * Dispatches by view id; the row label and delete button handlers parse the row's
     * "topid=index" tag, and the picture-dialog buttons act on select_photo set by whoever opened
     * that dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.card_edit_item_select_txt:
            String str_select = ((TextView) v).getText().toString();
            // Example: a tap on the blank email row's label, tagged "7=-99", opens the tag dialog
            // for top id 7 with index -99. The local last_index shadows the field and is only this
            // row's index.
            int topid = getTagValue(v.getTag().toString(), 0);
            int last_index = getTagValue(v.getTag().toString(), 1);
            showTagDialog(topid, last_index, str_select);
            break;
        case R.id.card_edit_item_delete_ibtn:
            String str_tag = v.getTag().toString();
            int tagid = getTagValue(str_tag, 0);
            int index = getTagValue(str_tag, 1);
            // Only real rows have a non-negative index; the row view is removed from its section
            // and then from both maps under the same key, so getTempData no longer collects it.
            if (index >= 0) {
                View delete_view = list_views.get(index);
                boolean is_delete = false;
                switch (tagid) {
                case 5:
                    address_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 4:
                    phone_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 7:
                    email_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 8:
                    website_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 9:
                    im_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 10:
                    other_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                }
                if (is_delete) {
                    list_views.remove(index);
                    list_card.remove(String.valueOf(index));
                }
                // Any delete marks the card as changed, even when the top id matched no section.
                is_update = true;
            }
            break;

        case R.id.card_edit_template_layout:
            // Opens the template picker with the current template id; its OK result sets
            // is_template and the new id.
            Intent template_intent = new Intent();
            template_intent.setClass(CardEditActivity.this, TemplateActivity.class);
            template_intent.putExtra("tid", template_id);
            startActivityForResult(template_intent, PICTURE_CARD_TEMPLATE);

            break;
        case R.id.card_edit_takep_layout:
            // Card background versus head image: the same picture dialog is used for both, and
            // select_photo tells the camera and gallery buttons which chain to start.
            select_photo = 2;
            showPictureDialog();
            break;
        case R.id.card_edit_head_layout:
            select_photo = 1;
            showPictureDialog();
            break;
        case R.id.card_edit_trade_layout:
            shodTradeDialog();
            break;
        case R.id.card_edit_more_btn:
            shodMoreDialog();
            break;
        case R.id.common_layout_backBtn:
            if (is_update) {
                showWarnDialog();
            } else {
                finish();
            }
            break;
        case R.id.common_title_imageBtn:
            // 保存当前页信息
            File bg_file = null;
            File bbg_file = null;
            File logo_file = null;
            if (is_bg) {
                bg_file = new File(bg_path);
                bbg_file = new File(bbg_path);
                template_id = "";
            } else {
                if (!is_template) {
                    template_id = "";
                }
            }
            if (is_logo) {
                logo_file = new File(headPath);
            }
            // getTempData(true) shows the first validation warning and returns false when a check
            // fails, in which case nothing is sent; on success it has rebuilt list_cardinfo, whose
            // data is uploaded.
            if (getTempData(true)) {
                List<CardInfo> data = new ArrayList<CardInfo>();
                if (list_cardinfo != null) data = list_cardinfo.getData();
                // DIALOG_TAG_UPDATE makes dialogResult close the screen after a successful save.
                load_dialog.setTag(DIALOG_TAG_UPDATE);
                load_dialog.show();
                load_dialog.setText("正在保存");
                uservices.saveMyCard(mApp, template_id, logo_file, bg_file, bbg_file, data, saveMycard_cb);
            }

            break;
        case R.id.input_info_dialog_ptack:
            // Camera: select_int becomes 1; the background capture goes to a temporary file in the
            // card image directory, and the head capture goes to a temporary JPEG whose path is
            // kept in headPath for the RESULT_HEAD_BG step.
            if (bg_dialog != null && bg_dialog.isShowing()) {
                bg_dialog.dismiss();
            }
            select_int = 1;
            if (select_photo == 2) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(FileUtil.getCardImgDirPath(mApp.userinfo.getUid()) + "/card_0000_bg.temp.card")));
                startActivityForResult(intent, RESULT_BG);
            } else {
                headPath = FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()) + "user_0000.temp.jpg";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(headPath)));
                startActivityForResult(intent, RESULT_HEAD_BG);
            }
            break;
        case R.id.input_info_dialog_photo:
            if (bg_dialog != null && bg_dialog.isShowing()) {
                bg_dialog.dismiss();
            }
            // Gallery: select_int becomes 2 and a chooser for any openable image is shown; the
            // request code decides whether the pick is cropped as a background or as a head image.
            select_int = 2;
            if (select_photo == 2) {
                Intent photo_intent = new Intent(Intent.ACTION_GET_CONTENT);
                photo_intent.addCategory(Intent.CATEGORY_OPENABLE);
                photo_intent.setType("image/*");
                startActivityForResult(Intent.createChooser(photo_intent, "选择图片"), SELECT_BG);
            } else {
                Intent photo_intent = new Intent(Intent.ACTION_GET_CONTENT);
                photo_intent.addCategory(Intent.CATEGORY_OPENABLE);
                photo_intent.setType("image/*");
                startActivityForResult(Intent.createChooser(photo_intent, "选择图片"), SELECT_HEAD_BG);
            }
            break;
        case R.id.input_info_dialog_cancel:
            if (bg_dialog != null && bg_dialog.isShowing()) {
                bg_dialog.dismiss();
            }
            break;
        }
    }

    /**
     * Returns the integer at position index of a "topid=index" tag; for example "5=-99" gives 5
     * for index 0 and -99 for index 1. Indexes outside 0 to 2 return 0, and a part that is not a
     * number makes parseInt throw NumberFormatException.
     */
    private int getTagValue(String tag, int index) {
        String[] strs = tag.split("=");
        int result;
        if (index <= 2 && index >= 0) {
            result = Integer.parseInt(strs[index]);
        } else {
            result = 0;
        }
        return result;
    }

    // 初始化项目
    private void initItem(List<CardInfo> data) {
        // Loads the fetched or restored entries. Each non-null entry takes the next last_index and
        // is stored under it. Name, company, job, description and trade fill their fixed widgets
        // and are also stored under their field name; every other field becomes a real row through
        // addView with type "item". The blank rows are added last so they end up below the loaded
        // rows.
        for (int i = 0; i < data.size(); i++) {
            CardInfo cardinfo = data.get(i);
            if (cardinfo != null) {
                // Incremented before use, so the first loaded entry gets index 1 and the rows and
                // list_card keys stay in step with addView, which reads the same field.
                last_index++;
                // 所有项目都放入list_card
                list_card.put(String.valueOf(last_index), cardinfo);
                if ("name".equals(cardinfo.getField())) {
                    list_card.put("name", cardinfo);
                    name_edit.setText(cardinfo.getContent().toString());
                } else if ("company".equals(cardinfo.getField())) {
                    list_card.put("company", cardinfo);
                    company_edit.setText(cardinfo.getContent().toString());
                } else if ("job".equals(cardinfo.getField())) {
                    list_card.put("job", cardinfo);
                    job_edit.setText(cardinfo.getContent().toString());
                } else if ("desc".equals(cardinfo.getField())) {
                    list_card.put("desc", cardinfo);
                    desc_edit.setText(cardinfo.getContent().toString());
                } else if ("handye".equals(cardinfo.getField())) {
                    list_card.put("handye", cardinfo);
                    str_trade = cardinfo.getContent().toString();
                    // The trade content is a comma list; for example "A,B" marks the trade tags
                    // named A and B as selected, so TradeAdapter shows them ticked and
                    // TradeOnclickListener toggles from that state.
                    String[] trades = str_trade.split(",");
                    for (int n = 0; n < trades.length; n++) {
                        for (int m = 0; m < trade_tags.size(); m++) {
                            if (trades[n].equals(trade_tags.get(m).getName())) {
                                trade_tags.get(m).setSelect(true);
                            }
                        }
                    }
                    trade_txt.setText(str_trade);
                } else {
                    addView(cardinfo, "item", false);
                }
            }
        }
        addEmptyItem();
    }

    // 添加项目
    private void addItem(int tagid, String s) {
        // Turns what was entered in a section's blank row into a new real row: a CardInfo with eid
        // "0", the current user's uid, the field mapped from the top id, the given text and the
        // blank row's current label. It is inserted above the blank row with focus, and the blank
        // row is reset to empty text (or to the address prompt) and to the first tag name.
        View empty_view = empty_views.get(tagid);
        EditText edit_view = (EditText) empty_view.findViewById(R.id.card_edit_item_content_edit);
        TextView edit_txt = (TextView) empty_view.findViewById(R.id.card_edit_item_select_txt);
        TextView address_txt = (TextView) empty_view.findViewById(R.id.card_edit_item_content_txt);
        // Must come before addView, which keys the new row by last_index; the card is stored under
        // the same key at the end.
        last_index++;
        CardInfo cardinfo = new CardInfo();
        cardinfo.setEid("0");
        cardinfo.setUid(mApp.userinfo.getUid());
        cardinfo.setField(TagUtil.getFieldByTopid(tagid));
        cardinfo.setContent(s.toString());
        cardinfo.setPrefix(edit_txt.getText().toString());
        addView(cardinfo, "add", true);
        if (tagid == 5) {
            address_txt.setText("点击选择地址");
        } else {
            // Clearing the blank field fires its watcher again, but with empty text and an empty
            // mode string neither branch applies, so no second row is created.
            edit_view.setText("");
        }
        List<TagInfo> lists = getListTagInfo(tagid);
        if (lists.size() > 0) edit_txt.setText(lists.get(0).getName());
        list_card.put(String.valueOf(last_index), cardinfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled, so a cancelled camera, gallery, crop or picker step leaves
        // the earlier choices untouched. Background chain: capture or pick, then startPhotoZoom,
        // then setPicToView(), then PictureCardActivity. Head chain: capture or pick, then
        // startPhotoCrop, then setPicToView(Intent).
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case PICTURE_CARD_BG:
                // PictureCardActivity accepted the background: the final background files become
                // the pending upload and any template choice is dropped, because the save sends
                // one or the other.
                is_update = true;
                bg_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid()) + "/card_0000_bg.card";
                bbg_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid()) + "/card_0000_bbg.card";
                template_id = "";
                is_template = false;
                is_bg = true;
                break;
            case PICTURE_CARD_TEMPLATE:
                is_update = true;
                // A chosen template replaces any pending background, so the save sends the
                // template id and no background files.
                template_id = data.getStringExtra("tid");
                bg_path = "";
                bbg_path = "";
                is_template = true;
                is_bg = false;
                break;
            case RESULT_BG:
                try {
                    File f = new File(FileUtil.getCardImgDirPath(mApp.userinfo.getUid()) + "/card_0000_bg.temp.card");
                    // An empty file is created when the camera wrote nothing, so the crop intent
                    // receives a file URI that exists.
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    startPhotoZoom(Uri.fromFile(f));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case RESULT_HEAD_BG:
                try {
                    File f = new File(headPath);
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    startPhotoCrop(Uri.fromFile(f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case SELECT_BG:
                startPhotoZoom(data.getData());
                break;
            case SELECT_HEAD_BG:
                startPhotoCrop(data.getData());
                break;

            case RESULT_CROP:
                setPicToView();
                break;
            case RESULT_HEAD_CROP:
                // The head crop returns its bitmap in the result extras, so a null intent means
                // there is nothing to store.
                if (data != null) {
                    is_update = true;
                    setPicToView(data);
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Crops the background to a 5:3 ratio at 500 by 300 pixels and writes JPEG output to the
     * temporary card file instead of returning data; setPicToView() then reads that file after
     * RESULT_CROP.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/jpeg");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 5);
        intent.putExtra("aspectY", 3);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 300);
        intent.putExtra("onFaceDetection", true);
        intent.putExtra("return-data", false);
        intent.putExtra("output", Uri.fromFile(new File(FileUtil.getCardImgDirPath(mApp.userinfo.getUid())
                + "/card_0000_bg.temp.card")));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, RESULT_CROP);
    }

    /**
     * Crops the head image to a square 200 by 200 pixels and asks for the bitmap back in the
     * result's "data" extra, which setPicToView(Intent) reads.
     */
    private void startPhotoCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_HEAD_CROP);
    }

    /**
     * Copies the cropped temporary background to its final name, deletes the temporary file and
     * starts PictureCardActivity with select_int; if copying throws, the exception is printed and
     * the picture activity is not started.
     */
    private void setPicToView() {

        try {
            String new_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid()) + "/card_0000_bg.card";
            String old_path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid()) + "/card_0000_bg.temp.card";
            FileUtil.copyFile(old_path, new_path);
            File tempFile = new File(FileUtil.getCardImgDirPath(mApp.userinfo.getUid()) + "/card_0000_bg.temp.card");
            if (tempFile.exists()) {
                tempFile.delete();
            }
            Intent intent = new Intent();
            intent.setClass(CardEditActivity.this, PictureCardActivity.class);
            intent.putExtra("type", select_int);
            startActivityForResult(intent, PICTURE_CARD_BG);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the cropped head bitmap as JPEG at quality 80 to the final head path, deletes the
     * temporary capture, shows a round version in head_img and sets is_logo so the save uploads
     * it. Nothing happens when the result has no extras; an IOException is printed and is_logo is
     * left as it was.
     */
    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            Bitmap photo = extras.getParcelable("data");
            try {
                headPath = FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()) + "user_0000.jpg";

                File f = new File(headPath);
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileOutputStream outStream = new FileOutputStream(f);
                photo.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                outStream.flush();
                outStream.close();
                File tempFile = new File(FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()) + "user_0000.temp.jpg");
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                Bitmap bm = ViewUtil.toRoundBitmap(photo);
                head_img.setImageBitmap(bm);
                is_logo = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // //////////////////////////////Dialog///////////////////////////////////////
    private void shodMoreDialog() {
        // Bottom-anchored, screen-wide dialog listing the hidden optional sections; the adapter is
        // created once and afterwards only notified, since it reads more_items directly.
        more_dialog = new Dialog(this, R.style.BaseDialog);
        View view = inflater.inflate(R.layout.card_edit_tag_layout, null);
        TextView title_txt = (TextView) view.findViewById(R.id.card_edit_tag_title);
        ListView listview = (ListView) view.findViewById(R.id.card_edit_tag_listview);

        title_txt.setText("请选择显示项");
        if (more_adapter == null) more_adapter = new MoreAdapter();
        else more_adapter.notifyDataSetChanged();
        listview.setAdapter(more_adapter);
        listview.setOnItemClickListener(new MoreOnclickListener());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mApp.screenW, LayoutParams.WRAP_CONTENT);
        more_dialog.setContentView(view, params);
        Window dialogWindow = more_dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.CommonDialogWindow);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        more_dialog.getWindow().setAttributes(lp);
        more_dialog.show();
    }

    private void shodTradeDialog() {
        // A new adapter is made on each opening; it reads the select flags on trade_tags, so ticks
        // reflect the current choice.
        trade_dialog = new Dialog(this, R.style.BaseDialog);
        View view = inflater.inflate(R.layout.card_edit_tag_layout, null);
        ListView listview = (ListView) view.findViewById(R.id.card_edit_tag_listview);
        TextView title_txt = (TextView) view.findViewById(R.id.card_edit_tag_title);
        title_txt.setText("请选择行业");

        trade_adapter = new TradeAdapter();
        listview.setAdapter(trade_adapter);
        listview.setOnItemClickListener(new TradeOnclickListener());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mApp.screenW, LayoutParams.WRAP_CONTENT);
        trade_dialog.setContentView(view, params);
        Window dialogWindow = trade_dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.CommonDialogWindow);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        trade_dialog.getWindow().setAttributes(lp);
        trade_dialog.show();

    }

    /**
     * Opens the label picker for a row: the list is the live category list for topid, the current
     * label is ticked, and the row index (negative for the blank row) goes into the adapter for
     * TagOnclickListener.
     */
    private void showTagDialog(int topid, int last_index, String str_select) {
        List<TagInfo> list = getListTagInfo(topid);

        tag_dialog = new Dialog(this, R.style.BaseDialog);
        View view = inflater.inflate(R.layout.card_edit_tag_layout, null);
        ListView listview = (ListView) view.findViewById(R.id.card_edit_tag_listview);

        tag_adapter = new TagAdapter(list, str_select, last_index);
        listview.setAdapter(tag_adapter);
        listview.setOnItemClickListener(new TagOnclickListener());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mApp.screenW, LayoutParams.WRAP_CONTENT);
        tag_dialog.setContentView(view, params);
        Window dialogWindow = tag_dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.CommonDialogWindow);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tag_dialog.getWindow().setAttributes(lp);
        tag_dialog.show();
    }

    /**
     * Asks for a custom label. On confirm with non-empty text, the tag built by TagUtil is
     * inserted into the in-memory category list, stored through addCardTag and written into the
     * row's label; empty text or cancel only closes the dialog.
     */
    private void showAddTagDialog(final int topid, final TextView edit_txt) {
        final Dialog add_dialog = new Dialog(this, R.style.BaseDialog);

        View view = inflater.inflate(R.layout.card_edit_add_tag_dialog, null);
        final EditText tag_edit = (EditText) view.findViewById(R.id.card_edit_add_tag_dialog_edit);

        Button sure_btn = (Button) view.findViewById(R.id.card_edit_add_tag_dialog_sure);
        Button cancel_btn = (Button) view.findViewById(R.id.card_edit_add_tag_dialog_cancel);
        // 自定义dialog的大小
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (mApp.screenW * 0.8), LayoutParams.WRAP_CONTENT);
        add_dialog.setContentView(view, params);

        sure_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                add_dialog.dismiss();
                String str_tag = tag_edit.getText().toString();
                if (!"".equals(str_tag)) {
                    TagInfo taginfo = TagUtil.getAddItem(str_tag, topid);
                    addTagInfo(topid, taginfo);
                    uservices.addCardTag(mApp, taginfo);
                    edit_txt.setText(str_tag);
                }
            }
        });
        cancel_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                add_dialog.dismiss();
            }
        });
        add_dialog.show();
    }

    private void showAddressDialog(String tag) {
        // The tag comes from the tapped address text view, for example "5=-99" for the blank row
        // or "5=3" for real row 3.
        final int tagid = getTagValue(tag, 0);
        final int index = getTagValue(tag, 1);
        // Reset so each opening starts a fresh address; each level appends to it.
        str_address = "";
        list_address = oservices.getProvince();
        // The dialog is built only when the province list is available; otherwise the tap does
        // nothing.
        if (list_address != null) {
            address_dialog = new Dialog(this, R.style.BaseDialog);

            View view = inflater.inflate(R.layout.card_edit_address_dialog, null);
            final LinearLayout select_layout = (LinearLayout) view.findViewById(R.id.card_edit_address_dialog_select_layout);
            final LinearLayout edit_layout = (LinearLayout) view.findViewById(R.id.card_edit_address_dialog_edit_layout);
            final GridView gridview = (GridView) view.findViewById(R.id.card_edit_address_dialog_gridview);
            final TextView title_txt = (TextView) view.findViewById(R.id.card_edit_address_dialog_title);
            final EditText detail_edit = (EditText) view.findViewById(R.id.card_edit_address_dialog_edit);
            final Button sure_btn = (Button) view.findViewById(R.id.card_edit_address_dialog_btn);

            title_txt.setText(getResources().getString(R.string.card_edit_address_dialog_select1));
            edit_layout.setVisibility(View.GONE);
            select_layout.setVisibility(View.VISIBLE);

            final AddressAdapter adapter = new AddressAdapter();
            gridview.setAdapter(adapter);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mApp.screenW, LayoutParams.WRAP_CONTENT);
            address_dialog.setContentView(view, params);

            // Set up the window
            Window dialogWindow = address_dialog.getWindow();
            dialogWindow.setWindowAnimations(R.style.CommonDialogWindow);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            address_dialog.getWindow().setAttributes(lp);
            address_dialog.show();

            sure_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (address_dialog != null && address_dialog.isShowing()) {
                        address_dialog.dismiss();
                    }
                    // The typed detail is appended after the chosen province, city and area names.
                    str_address += detail_edit.getText().toString();
                    View edit_view;
                    // A real row gets the text in its visible text view and also in its hidden
                    // text field, because getTempData reads row contents from the text field.
                    if (index > 0) {
                        edit_view = list_views.get(index);
                    } else {
                        edit_view = empty_views.get(tagid);
                    }
                    if (edit_view != null) {
                        TextView edit = (TextView) edit_view.findViewById(R.id.card_edit_item_content_txt);
                        edit.setText(str_address);
                        if (index > 0) ((EditText) edit_view.findViewById(R.id.card_edit_item_content_edit)).setText(str_address);
                    }
                    // A blank address row is not filled in place: addItem creates a new row with
                    // the address and resets the blank row to its prompt.
                    if (index <= 0) addItem(tagid, str_address);
                }
            });

            gridview.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                    try {
                        // AddressAdapter sets each grid item's view id to the address level, so
                        // the click handler knows whether a province, city or area was picked.
                        int level = view.getId();
                        if (level == 1) {
                            title_txt.setText(getResources().getString(R.string.card_edit_address_dialog_select2));
                            AddressInfo address = list_address.get(position);
                            // Replacing list_address and notifying the adapter makes the same grid
                            // show the next level; for example picking a province appends its name
                            // and loads its cities.
                            list_address = oservices.getCity(String.valueOf(address.getId()));
                            str_address += address.getName();
                            adapter.notifyDataSetChanged();
                        } else if (level == 2) {
                            title_txt.setText(getResources().getString(R.string.card_edit_address_dialog_select3));
                            AddressInfo address = list_address.get(position);
                            str_address += address.getName();
                            list_address = oservices.getArea(String.valueOf(address.getId()));
                            adapter.notifyDataSetChanged();
                        } else if (level == 3) {
                            title_txt.setText(getResources().getString(R.string.card_edit_address_dialog_input));
                            AddressInfo address = list_address.get(position);
                            str_address += address.getName();
                            // After an area is picked, the grid is hidden and the detail input
                            // with the confirm button is shown.
                            edit_layout.setVisibility(View.VISIBLE);
                            select_layout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }

    }

    /**
     * Confirmation shown when leaving with unsaved changes; confirming goes through quit(), so a
     * caller that passed type "my" still receives RESULT_OK, and cancel keeps editing.
     */
    private void showWarnDialog() {
        final Dialog dialog = new Dialog(this, R.style.BaseDialog);
        View view = inflater.inflate(R.layout.common_dialog_layout, null);

        EditText no_edit = (EditText) view.findViewById(R.id.common_dialog_edit);
        TextView msg_txt = (TextView) view.findViewById(R.id.common_dialog_txt_tv);
        TextView title_txt = (TextView) view.findViewById(R.id.common_dialog_title_tv);

        Button sure_btn = (Button) view.findViewById(R.id.common_dialog_sure_btn);
        Button cancel_btn = (Button) view.findViewById(R.id.common_dialog_cancel_btn);

        msg_txt.setText("确定放弃本次修改?");
        title_txt.setText("提示");
        no_edit.setVisibility(View.GONE);
        // 自定义dialog的大小
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (mApp.screenW * 2 / 3.0), LayoutParams.WRAP_CONTENT);
        dialog.setContentView(view, params);
        sure_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                quit();

            }
        });
        cancel_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Collects the card into a new list_cardinfo. With ischeck true, it stops at the first failing
     * check (name, job, company, trade, description, then row formats and the one-phone rule),
     * shows that warning and returns false without setting data. With ischeck false, no check can
     * return early. It returns false when the maps do not exist yet.
     */
    private boolean getTempData(boolean ischeck) {
        // Clears earlier warnings and the phone flag so a previous failed save leaves no stale
        // state.
        one_phone = false;
        url_warn_txt.setVisibility(View.GONE);
        email_warn_txt.setVisibility(View.GONE);
        phone_warn_txt.setVisibility(View.GONE);
        trade_warn_txt.setVisibility(View.GONE);
        desc_warn_txt.setVisibility(View.GONE);
        if (list_card != null && list_views != null) {
            list_cardinfo = new ListCardInfo();
            List<CardInfo> list_data = new ArrayList<CardInfo>();

            CardInfo name_cardinfo = list_card.get("name");
            // Name, job and company are checked only when the loaded card had that entry; a card
            // loaded without one is saved without it.
            if (name_cardinfo != null) {
                String str_name = name_edit.getText().toString();
                name_edit.setTextColor(normal_color);
                if (ischeck) {
                    if ("".equals(str_name)) {
                        fix_warn_txt.setVisibility(View.VISIBLE);
                        fix_warn_txt.setText("姓名不能为空");
                        return false;
                    } else {
                        name_cardinfo.setContent(str_name);
                        list_data.add(name_cardinfo);
                    }
                } else {
                    name_cardinfo.setContent(str_name);
                    list_data.add(name_cardinfo);
                }
            }

            CardInfo job_cardinfo = list_card.get("job");
            if (job_cardinfo != null) {
                job_edit.setTextColor(normal_color);
                String str_job = job_edit.getText().toString();
                if (ischeck) {
                    if ("".equals(str_job)) {
                        fix_warn_txt.setVisibility(View.VISIBLE);
                        fix_warn_txt.setText("职位不能为空");
                        return false;
                    } else {
                        job_cardinfo.setContent(str_job);
                        list_data.add(job_cardinfo);
                    }
                } else {
                    job_cardinfo.setContent(str_job);
                    list_data.add(job_cardinfo);
                }
            }

            CardInfo company_cardinfo = list_card.get("company");
            if (company_cardinfo != null) {
                company_edit.setTextColor(normal_color);
                String str_company = company_edit.getText().toString();
                if (ischeck) {
                    if ("".equals(str_company)) {
                        fix_warn_txt.setVisibility(View.VISIBLE);
                        fix_warn_txt.setText("公司不能为空");
                        return false;
                    } else {
                        company_cardinfo.setContent(str_company);
                        list_data.add(company_cardinfo);
                    }
                } else {
                    company_cardinfo.setContent(str_company);
                    list_data.add(company_cardinfo);
                }
            }
            // The shared warning for the fixed fields is hidden only after name, job and company
            // have all passed.
            fix_warn_txt.setVisibility(View.GONE);

            CardInfo trade_cardinfo = list_card.get("handye");
            if (trade_cardinfo != null) {
                String str_trade = trade_txt.getText().toString();
                if (ischeck) {
                    if ("".equals(str_trade)) {
                        trade_warn_txt.setVisibility(View.VISIBLE);
                        trade_warn_txt.setText("至少选择一个行业");
                        return false;
                    } else {
                        trade_cardinfo.setContent(str_trade);
                        list_data.add(trade_cardinfo);
                    }
                } else {
                    trade_cardinfo.setContent(str_trade);
                    list_data.add(trade_cardinfo);
                }
            } else {
                // Without a loaded trade entry, a new "handye" entry with eid "0" is built from
                // trade_txt while the trade section is visible, with the same non-empty check.
                if (trade_cardinfo == null) {
                    if (trade_layout.getVisibility() == View.VISIBLE) {
                        String str_trade = trade_txt.getText().toString();
                        if (ischeck) {
                            if ("".equals(str_trade)) {
                                trade_warn_txt.setVisibility(View.VISIBLE);
                                trade_warn_txt.setText("至少选择一个行业");
                                return false;
                            }
                        }
                        CardInfo cardinfo = new CardInfo();
                        cardinfo.setContent(str_trade);
                        cardinfo.setPrefix("行业");
                        cardinfo.setField("handye");
                        cardinfo.setUid(mApp.userinfo.getUid());
                        cardinfo.setEid("0");
                        list_data.add(cardinfo);
                    }
                }
            }
            trade_warn_txt.setVisibility(View.GONE);

            CardInfo desc_cardinfo = list_card.get("desc");
            if (desc_cardinfo != null) {
                String str_desc = desc_edit.getText().toString();
                if (ischeck) {
                    if ("".equals(str_desc)) {
                        desc_warn_txt.setVisibility(View.VISIBLE);
                        desc_warn_txt.setText("描述不能为空");
                        return false;
                    } else {
                        desc_cardinfo.setContent(str_desc);
                        list_data.add(desc_cardinfo);
                    }

                } else {
                    desc_cardinfo.setContent(str_desc);
                    list_data.add(desc_cardinfo);
                }
            } else {
                // Without a loaded description entry, a new "desc" entry with eid "0" is always
                // built from desc_edit, after the same non-empty check.
                if (desc_cardinfo == null) {
                    String str_desc = desc_edit.getText().toString();
                    if (ischeck) {
                        if ("".equals(str_desc)) {
                            desc_warn_txt.setVisibility(View.VISIBLE);
                            desc_warn_txt.setText("描述不能为空");
                            return false;
                        }
                    }
                    CardInfo cardinfo = new CardInfo();
                    cardinfo.setContent(str_desc);
                    cardinfo.setPrefix("描述");
                    cardinfo.setField("desc");
                    cardinfo.setUid(mApp.userinfo.getUid());
                    cardinfo.setEid("0");
                    list_data.add(cardinfo);
                }
            }
            desc_warn_txt.setVisibility(View.GONE);
            // Rows are visited in HashMap order, not screen order, so the uploaded row order can
            // differ from what is shown.
            Iterator<Entry<Integer, View>> iter = list_views.entrySet().iterator();
            while (iter.hasNext()) {
                Entry<Integer, View> entry = iter.next();
                View edit_view = entry.getValue();
                int index = entry.getKey();
                EditText edit = (EditText) edit_view.findViewById(R.id.card_edit_item_content_edit);
                TextView txt = (TextView) edit_view.findViewById(R.id.card_edit_item_select_txt);
                edit.setTextColor(normal_color);
                if (ischeck) {
                    String str_content = edit.getText().toString();
                    CardInfo cardinfo = list_card.get(String.valueOf(index));

                    // one_phone is set as soon as a phone row is met, before its format check;
                    // phone, website and email rows are checked with StringUtil, and other fields
                    // are taken as typed.
                    if ("phone".equals(cardinfo.getField())) {
                        one_phone = true;
                        if (!StringUtil.isMobileNo2(str_content) && ischeck) {
                            edit.setTextColor(error_color);
                            phone_warn_txt.setVisibility(View.VISIBLE);
                            phone_warn_txt.setText("手机号码格式不对");
                            return false;
                        }

                    } else if ("website".equals(cardinfo.getField())) {
                        if (!StringUtil.isUrl(str_content) && ischeck) {
                            edit.setTextColor(error_color);
                            url_warn_txt.setVisibility(View.VISIBLE);
                            url_warn_txt.setText("网站地址格式不对");
                            return false;
                        }
                    } else if ("email".equals(cardinfo.getField())) {
                        if (!StringUtil.isEmailNO(str_content) && ischeck) {
                            edit.setTextColor(error_color);
                            email_warn_txt.setVisibility(View.VISIBLE);
                            email_warn_txt.setText("邮箱地址格式不对");
                            return false;
                        }
                    }
                    // Content and label come from the row widgets, so label changes made through
                    // the tag dialog are saved too.
                    cardinfo.setContent(str_content);
                    cardinfo.setPrefix(txt.getText().toString());
                    list_data.add(cardinfo);
                } else {
                    CardInfo cardinfo = list_card.get(String.valueOf(index));
                    cardinfo.setContent(edit.getText().toString());
                    cardinfo.setPrefix(txt.getText().toString());
                    list_data.add(cardinfo);
                }
            }
            url_warn_txt.setVisibility(View.GONE);
            email_warn_txt.setVisibility(View.GONE);
            // Runs only after every row passed; with checking on, a card with no phone row fails
            // here.
            if (!one_phone && ischeck) {
                phone_warn_txt.setVisibility(View.VISIBLE);
                phone_warn_txt.setText("请至少填写一个手机号码");
                return false;
            } else {
                phone_warn_txt.setVisibility(View.GONE);
            }
            list_cardinfo.setData(list_data);

            return true;
        } else
            return false;
    }

    /**
     * Returns the live category list for a top id, so changes through it reach the field; an
     * unknown top id gets a new empty list.
     */
    private List<TagInfo> getListTagInfo(int topid) {
        List<TagInfo> list = new ArrayList<TagInfo>();
        switch (topid) {
        case 5:
            list = address_tags;
            break;
        case 4:
            list = phone_tags;
            break;
        case 7:
            list = email_tags;
            break;
        case 6:
            list = trade_tags;
            break;
        case 9:
            list = im_tags;
            break;
        case 10:
            list = other_tags;
            break;
        }
        return list;
    }

    /**
     * Inserts a new custom tag two places before the end of the category list; for example in a
     * list of five it lands at position 3. A list with fewer than two entries makes add throw
     * IndexOutOfBoundsException.
     */
    private void addTagInfo(int topid, TagInfo tag) {

        switch (topid) {
        case 5:
            address_tags.add(address_tags.size() - 2, tag);
            break;
        case 4:
            phone_tags.add(phone_tags.size() - 2, tag);
            break;
        case 7:
            email_tags.add(email_tags.size() - 2, tag);
            break;
        case 6:
            trade_tags.add(trade_tags.size() - 2, tag);
            break;
        case 9:
            im_tags.add(im_tags.size() - 2, tag);
            break;
        case 10:
            other_tags.add(other_tags.size() - 2, tag);
            break;
        }
    }

    // ///////////////////Activity生命周期/////////////////////////
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Collects the current entries without validation so edits survive recreation; onCreate
        // reads "list_cardinfo" back.
        super.onSaveInstanceState(outState);
        getTempData(false);
        outState.putSerializable("list_cardinfo", list_cardinfo);
    }

    /**
     * 获取我的名片
     */
    AjaxCallBack<ListCardInfo> getMycard_cb = new AjaxCallBack<ListCardInfo>(ListCardInfo.class) {
        // On failure, an UnknownHostException gets the no-network message and anything else the
        // load-failure message; dialogResult then handles the end of the loading dialog.
        @Override
        public void onFailure(Throwable t, String strMsg) {
            super.onFailure(t, strMsg);
            if (t instanceof UnknownHostException) {
                load_dialog.setFinishFailure("无网络");
            } else {
                load_dialog.setFinishFailure("加载数据失败");
            }
        }

        @Override
        public void onSuccess(ListCardInfo data) {
            // Result code 1 means success: the dialog finishes with DIALOG_TAG_INIT and initItem
            // builds the rows; anything else is reported as a failure.
            if (data != null && data.getResult() == 1) {
                load_dialog.setFinishSuccess("获取数据成功", DIALOG_TAG_INIT);
                initItem(data.getData());
            } else {
                load_dialog.setFinishFailure("加载数据失败");
            }
        }
    };

    /**
     * 保存我的名片
     */
    AjaxCallBack<ListUserInfo> saveMycard_cb = new AjaxCallBack<ListUserInfo>(ListUserInfo.class) {
        // Save failure shows the shared no-network string for an UnknownHostException and a
        // save-failed message otherwise; the screen stays open.
        @Override
        public void onFailure(Throwable t, String strMsg) {
            super.onFailure(t, strMsg);
            if (t instanceof UnknownHostException) {
                load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
            } else {
                load_dialog.setFinishFailure("保存失败!");
            }
        }

        @Override
        public ListUserInfo doData(ListUserInfo data) {

            // On result 1, the first returned user is handed to handler with what 1, which updates
            // the cached user; the data then passes on to the superclass unchanged.
            if (data != null && data.getResult() == 1) {
                Message msg = new Message();
                msg.obj = data.getData().get(0);
                msg.what = 1;
                handler.sendMessage(msg);
            }

            return super.doData(data);
        }

        @Override
        public void onSuccess(ListUserInfo data) {
            // Success finishes the loading dialog, whose result reaches dialogResult with
            // DIALOG_TAG_UPDATE and closes the screen.
            if (data != null && data.getResult() == 1) {
                load_dialog.setFinishSuccess("保存成功!");
            } else {
                load_dialog.setFinishFailure("保存失败!");
            }
        }
    };

    @Override
    public void dialogResult(int tag, int state) {
        // State 1 after a save: the main screen is initialised if it exists and has not been
        // initialised yet, then the activity quits.
        if (state == 1 && tag == DIALOG_TAG_UPDATE) {
            if (MainActivity.self != null && !MainActivity.mApp_init) {
                MainActivity.self.initMain();
            }
            quit();
        }

        // State 1 after the initial fetch turns on edit tracking through is_first and saves the
        // "address.db" database file through FileUtil; state 2 after the fetch closes the screen.
        if (state == 1 && tag == DIALOG_TAG_INIT) {
            is_first = true;
            FileUtil.saveDataBaseFile(this, "address.db");
        } else if (state == 2 && tag == DIALOG_TAG_INIT) {
            finish();
        }
    }

    private void quit() {
        // The result is OK only for callers that passed type "my"; every path then finishes.
        if ("my".equals(str_type)) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With unsaved changes, back shows the discard dialog and returns without calling super,
        // so the activity stays open; otherwise quit() finishes it before the default handling
        // runs.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (is_update) {
                showWarnDialog();
                return false;
            } else {
                quit();
            }
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showPictureDialog() {
        // Bottom sheet with camera, gallery and cancel buttons, all routed to onClick; the caller
        // sets select_photo first so those buttons know which chain to run.
        bg_dialog = new Dialog(this, R.style.BaseDialog);
        View view = inflater.inflate(R.layout.input_info_dialog_layout, null);
        Button ptack_btn = (Button) view.findViewById(R.id.input_info_dialog_ptack);
        Button photo_btn = (Button) view.findViewById(R.id.input_info_dialog_photo);
        Button cancel_btn = (Button) view.findViewById(R.id.input_info_dialog_cancel);

        ptack_btn.setOnClickListener(this);
        photo_btn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        // 自定义dialog的大小
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewUtil.getScreenWidth(this), LayoutParams.MATCH_PARENT);
        bg_dialog.setContentView(view, params);

        // Set up the window
        Window dialogWindow = bg_dialog.getWindow();
        dialogWindow.setWindowAnimations(R.style.CommonDialogWindow);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bg_dialog.getWindow().setAttributes(lp);
        bg_dialog.show();
    }

    // ////////////////////////适配器//////////////////////////////
    class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list_address.size();
        }

        @Override
        public Object getItem(int arg0) {
            return list_address.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder2 vh;
            if (convertView == null) {
                vh = new ViewHolder2();
                convertView = inflater.inflate(R.layout.card_edit_address_dialog_listitem, null);
                vh.txt = (TextView) convertView.findViewById(R.id.card_edit_address_dialog_listitem_txt);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder2) convertView.getTag();
            }

            AddressInfo address = list_address.get(position);
            vh.txt.setText(address.getName());
            convertView.setId(address.getLevel());
            return convertView;
        }

        class ViewHolder2 {
            TextView txt;
        }
    }

    /**
     * Reveals the picked optional section, removes it from more_items and hides the More button
     * once nothing is left to offer; it also marks the card as changed.
     */
    class MoreOnclickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            is_update = true;
            if (more_dialog != null && more_dialog.isShowing()) {
                more_dialog.dismiss();
            }
            String str_field = more_items.get(position).get("field").toString();

            if ("email".equals(str_field)) {
                email_flayout.setVisibility(View.VISIBLE);
            } else if ("website".equals(str_field)) {
                website_flayout.setVisibility(View.VISIBLE);
            } else if ("im".equals(str_field)) {
                im_flayout.setVisibility(View.VISIBLE);
            } else if ("other".equals(str_field)) {
                other_flayout.setVisibility(View.VISIBLE);
            }
            more_items.remove(position);
            if (more_items != null && more_items.size() == 0) {
                more_btn.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Lists the remaining optional sections by name, with the tick image hidden because nothing
     * here is selected.
     */
    class MoreAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return more_items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return more_items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.card_info_tag_listitem, null);
                vh.select_img = (ImageView) convertView.findViewById(R.id.card_info_tag_listitem_img);
                vh.name_txt = (TextView) convertView.findViewById(R.id.card_info_tag_listitem_txt);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            vh.select_img.setVisibility(View.GONE);
            vh.name_txt.setText(more_items.get(position).get("name"));
            return convertView;
        }
    }

    /**
     * Label list for one row: ticks the tag whose name equals the row's current label, and sets
     * each item's view id to the tag's top id, which TagOnclickListener reads. The tag field holds
     * the row index and is negative for a blank row.
     */
    class TagAdapter extends BaseAdapter {
        private List<TagInfo> tags = null;
        private String str_select;
        private int tag;

        public TagAdapter(List<TagInfo> tags, String str_select, int last_index) {
            this.tags = tags;
            this.str_select = str_select;
            this.tag = last_index;
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int arg0) {
            return tags.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        /**
         * Changes which name is ticked; the adapter does not redraw by itself.
         */
        public void setSelect(String select) {
            this.str_select = select;
        }

        public int getTag() {
            return tag;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.card_info_tag_listitem, null);
                vh.select_img = (ImageView) convertView.findViewById(R.id.card_info_tag_listitem_img);
                vh.name_txt = (TextView) convertView.findViewById(R.id.card_info_tag_listitem_txt);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            TagInfo tag = (TagInfo) getItem(position);
            convertView.setId(tag.getTopid());
            if (str_select.equals(tag.getName())) {
                vh.select_img.setVisibility(View.VISIBLE);
            } else {
                vh.select_img.setVisibility(View.GONE);
            }
            vh.name_txt.setText(tag.getName());
            return convertView;
        }

        class ViewHolder {
            ImageView select_img;
            TextView name_txt;
        }
    }

    /**
     * Picking a label: the last list position opens showAddTagDialog, and any other position
     * copies that tag's name into the row label. A non-negative stored index finds the real row in
     * list_views; otherwise the blank row is found in empty_views by the top id taken from the
     * clicked item's view id.
     */
    class TagOnclickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            is_update = true;
            if (tag_adapter != null) {
                int int_tag = tag_adapter.getTag();
                if (int_tag >= 0) {
                    View edit_view = list_views.get(int_tag);
                    List<TagInfo> list = getListTagInfo(view.getId());
                    TextView edit_txt = (TextView) edit_view.findViewById(R.id.card_edit_item_select_txt);
                    if (position != tag_adapter.getCount() - 1) {
                        edit_txt.setText(list.get(position).getName());
                    } else if (edit_txt != null) {
                        showAddTagDialog(view.getId(), edit_txt);
                    }
                } else {
                    View edit_view = empty_views.get(view.getId());
                    List<TagInfo> list = getListTagInfo(view.getId());
                    TextView edit_txt = (TextView) edit_view.findViewById(R.id.card_edit_item_select_txt);
                    if (position != tag_adapter.getCount() - 1) {
                        edit_txt.setText(list.get(position).getName());
                    } else if (edit_txt != null) {

                        showAddTagDialog(view.getId(), edit_txt);
                    }
                }

            }
            if (tag_dialog != null && tag_dialog.isShowing()) {
                tag_dialog.dismiss();
            }
        }
    }

    /**
     * Toggles the picked trade tag, then rebuilds str_trade from every selected tag in list order;
     * for example with A and C selected the text becomes "A,C", and deselecting both leaves it
     * empty, which fails the save check.
     */
    class TradeOnclickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            is_update = true;
            if (trade_dialog != null && trade_dialog.isShowing()) {
                trade_dialog.dismiss();
            }
            TagInfo tag = trade_tags.get(position);
            if (tag.isSelect()) {
                tag.setSelect(false);
            } else {
                tag.setSelect(true);
            }
            str_trade = "";
            for (int i = 0; i < trade_tags.size(); i++) {
                TagInfo t = trade_tags.get(i);
                if (t.isSelect()) {
                    if ("".equals(str_trade)) {
                        str_trade = t.getName();
                    } else {
                        str_trade += "," + t.getName();
                    }
                }
            }

            trade_txt.setText(str_trade);
        }

    }

    /**
     * Shows every trade tag with a tick for those whose select flag is set; it reads trade_tags
     * directly, so flags toggled elsewhere show on the next opening.
     */
    class TradeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return trade_tags.size();
        }

        @Override
        public Object getItem(int arg0) {
            return trade_tags.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder vh;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.card_info_tag_listitem, null);
                vh.select_img = (ImageView) convertView.findViewById(R.id.card_info_tag_listitem_img);
                vh.name_txt = (TextView) convertView.findViewById(R.id.card_info_tag_listitem_txt);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            TagInfo tag = trade_tags.get(position);
            if (tag.isSelect()) {
                vh.select_img.setVisibility(View.VISIBLE);
            } else {
                vh.select_img.setVisibility(View.GONE);
            }
            vh.name_txt.setText(tag.getName());
            return convertView;
        }
    }

    /**
     * Passes the tapped address text's "topid=index" tag to the address dialog.
     */
    class AddressOnListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            showAddressDialog(v.getTag().toString());
        }
    }

    /**
     * Holder shared by MoreAdapter and TradeAdapter; TagAdapter declares its own holder with the
     * same fields.
     */
    class ViewHolder {
        ImageView select_img;
        TextView name_txt;
    }

    /**
     * Watches one text field. The mode string sets its role: "none" (tagid -100) for the fixed
     * fields only marks changes, "" for a blank row promotes typed text through addItem, and
     * "item" for a real row deletes the row when its text is cleared.
     */
    class watcher implements TextWatcher {
        private int tagid;
        private String str_txt;
        private int index;

        public watcher(int tagid, String txt, int index) {
            this.tagid = tagid;
            this.str_txt = txt;
            this.index = index;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Changes count as edits only after the initial load succeeded, so filling the fields
            // from the server does not raise is_update.
            if (is_first) is_update = true;
            if (tagid == -100 && "none".equals(str_txt)) return;
            // Example: typing "1" in the blank phone row calls addItem, which creates a real row
            // holding "1" with focus and clears the blank; later keystrokes go into the new row.
            if (!"".equals(s.toString()) && "".equals(str_txt)) {
                addItem(tagid, s.toString());
            } else if ("".equals(s.toString()) && !"".equals(str_txt)) {
                View delete_view = list_views.get(index);
                EditText edit_view = (EditText) empty_views.get(tagid).findViewById(R.id.card_edit_item_content_edit);
                edit_view.requestFocus();
                boolean is_delete = false;
                switch (tagid) {
                case 5:
                    address_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 4:
                    phone_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 7:
                    email_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 8:
                    website_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 9:
                    im_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                case 10:
                    other_layout.removeView(delete_view);
                    is_delete = true;
                    break;
                }
                if (is_delete) {
                    list_views.remove(index);
                    list_card.remove(String.valueOf(index));
                }

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

}
