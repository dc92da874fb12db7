/*
 * Shows recommended user cards fetched from the user service. On a successful response, the first
 * four users may be moved into a sliding banner at the top, and the rest fill a two-column grid
 * below. initView sets up the views, two FinalBitmap loaders and sizes taken from the screen
 * width, then initData requests data with recommond_cb, whose callbacks switch between the
 * loading, empty and error text and the adapter. The isdata flag, shared by the callback and
 * NoDataClickListener, decides whether tapping the status text retries the request. Tapping a grid
 * cell opens SearchListViewPager with the whole grid list and the tapped position.
 */
package net.miralio.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.SlidingSwitcherView;
import net.miralio.view.more.CardEditActivity;
import net.miralio.view.more.MyCardInfoActivity;

public class MainRecommonActivity extends BaseActivity {

    /**
     * Set in initView and cleared in onDestroy, so it is non-null only between those two calls for
     * this instance.
     */
    public static MainRecommonActivity self ;
    private ImageButton left_btn,up_btn;
    private SlidingSwitcherView slidingSwitcherView;
    private GridView gridview;
    private MyAdapter adapter;
    private LinearLayout load_layout;
    private TextView load_txt;
    private LayoutInflater inflater;
    /**
     * True when the last request failed or returned nothing, which lets a tap on load_txt retry;
     * set false once a result of 1 arrives, and it starts out true.
     */
    private boolean isdata=true;
    private MApplication mApp;
    /**
     * Pixel sizes derived from mApp.screenW in initSize; see there for a worked example.
     */
    private int screen_width,cardwidth,cardheight,bigheight;
    private LinearLayout.LayoutParams card_params ;
    private RelativeLayout.LayoutParams bar_params;
    /**
     * card_fb loads the large banner images and scard_fb the grid thumbnails; both are created
     * with the current user's card image directory and show default_image while loading or on
     * failure.
     */
    private FinalBitmap card_fb,scard_fb;
    private ImageView img1,img2,img3,img4;

    private UserServices uservices;
    /**
     * Grid data read directly by MyAdapter and ItemOnClickListener; each successful non-empty
     * response replaces it.
     */
    private List<UserInfo> list_user;
    /**
     * Banner users; built once, while still null, and kept across later refreshes.
     */
    private List<UserInfo> list_ad;

    /**
     * Response handler for getIndexUser; besides network failure it separates a result code other
     * than 1, a null or empty data list, and a usable list.
     */
    private AjaxCallBack<ListUserInfo> recommond_cb = new AjaxCallBack<ListUserInfo>(ListUserInfo.class) {
        @Override
        public void onFailure(Throwable t, String strMsg) {
            super.onFailure(t, strMsg);
            isdata = true;
            load_layout.setVisibility(View.VISIBLE);
            load_txt.setText("获取数据失败,请点击重试");
        }

        @Override
        public void onSuccess(ListUserInfo listuserinfo) {
            // Only result 1 counts as success; for any other code the status text becomes a retry
            // prompt, while load_layout's visibility is left as it was.
            if (listuserinfo.getResult() == 1) {
                isdata = false;
                if(listuserinfo.getData()!=null&&listuserinfo.getData().size()>0){
                    list_user = listuserinfo.getData();
                    // Must run before the adapter is refreshed, because on the first load it may
                    // remove the first four entries from list_user for the banner.
                    initSwitcherData();
                    if (list_user == null || list_user.size() == 0) {
                        load_layout.setVisibility(View.VISIBLE);
                        load_txt.setText("无推荐名片");
                        gridview.setVisibility(View.GONE);
                        return;
                    }
                    load_layout.setVisibility(View.GONE);
                    gridview.setVisibility(View.VISIBLE);
                    // initData always creates the adapter first, so normally this path only
                    // notifies it that the list_user field now holds new data.
                    if (adapter == null) {
                        adapter = new MyAdapter();
                        gridview.setAdapter(adapter);
                    }else {
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    isdata = true;
                    load_layout.setVisibility(View.VISIBLE);
                    load_txt.setText("无推荐名片");
                    gridview.setVisibility(View.GONE);
                }
            }else{
                isdata = true;
                load_txt.setText("获取数据失败,请点击重试");
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_recommon_layout);
        initView();
    }

    /**
     * Stores self, binds views and listeners, builds the image loaders, then sizes the layout and
     * starts the first request; initSize runs before any grid cell is bound, so card_params and
     * bar_params exist when getView needs them.
     */
    private void initView() {
        self = this;
        inflater = getLayoutInflater();
        mApp = (MApplication)getApplication();
        left_btn = (ImageButton)findViewById(R.id.main_fragment_left_btn);
        up_btn= (ImageButton)findViewById(R.id.main_fragment_up_btn);
        slidingSwitcherView= (SlidingSwitcherView)findViewById(R.id.slidingLayout);
        gridview= (GridView)findViewById(R.id.main_cardgrid_gridview);
        load_layout= (LinearLayout)findViewById(R.id.main_fragment_nodata_layout);
        load_txt= (TextView)findViewById(R.id.main_fragment_nodata_txt);

        img1= (ImageView)findViewById(R.id.main_fragment_switcher_img1);
        img2= (ImageView)findViewById(R.id.main_fragment_switcher_img2);
        img3= (ImageView)findViewById(R.id.main_fragment_switcher_img3);
        img4= (ImageView)findViewById(R.id.main_fragment_switcher_img4);

        load_txt.setText("正在加载数据......");
        left_btn.setOnClickListener(new LeftBtnOnListener());
        up_btn.setOnClickListener(new UpBtnOnListener());
        gridview.setOnItemClickListener(new ItemOnClickListener());
        load_txt.setOnClickListener(new NoDataClickListener());

        /* 名片图片加载类 */
        String path = FileUtil.getCardImgDirPath(mApp.userinfo.getUid());
        card_fb = FinalBitmap.createBigFB(mApp, path);
        card_fb.configLoadingImage(R.drawable.default_image);
        card_fb.configLoadfailImage(R.drawable.default_image);

        scard_fb = FinalBitmap.createBigFB(mApp, path);
        scard_fb.configLoadingImage(R.drawable.default_image);
        scard_fb.configLoadfailImage(R.drawable.default_image);

        initSize();
        initData();
    }

    /**
     * Example with screenW 720: column width 360, banner 720x432, card image 360x216 and a bottom
     * bar 360x54 (a quarter of the card height), aligned to the bottom of its RelativeLayout
     * parent.
     */
    private void initSize() {
        screen_width =mApp.screenW;
        gridview.setColumnWidth((int) ((double)this.screen_width/2));
        bigheight = (int)(this.screen_width*3/5.0);

        cardwidth = (int)(this.screen_width*1/2.0);
        cardheight = (int)((double)cardwidth*3/5.0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(this.screen_width,bigheight);
        slidingSwitcherView.setLayoutParams(params);

        card_params = new LinearLayout.LayoutParams(cardwidth,cardheight);
        bar_params = new RelativeLayout.LayoutParams(cardwidth,(int)(cardheight*0.25));
        bar_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
    }

    /**
     * 初始化数据
     */
    private void initData(){
        // Resetting list_user and the adapter lets NoDataClickListener reuse this method for
        // retries; a new UserServicesImpl is made on every call.
        list_user = new ArrayList<UserInfo>();
        adapter = new MyAdapter();
        gridview.setAdapter(adapter);
        uservices = new UserServicesImpl(mApp);
        uservices.getIndexUser(recommond_cb);
    }

    /**
     * Clears the grid list and requests again with the same callback; it relies on initData having
     * created uservices, and list_ad is not rebuilt, so the banner keeps its first users.
     */
    public void refreshData(){
        list_user.clear();
        uservices.getIndexUser(recommond_cb);
    }

    /**
     * Moves users 0-3 into list_ad only when list_ad is still null and there are more than five
     * users; for example, 9 users leave 5 in the grid. With five or fewer, list_ad stays empty and
     * the banner is not filled.
     */
    private void initSwitcherData(){
        if (list_user == null || list_user.size() == 0) {
            return;
        }
        if(list_ad==null){
            list_ad = new ArrayList<UserInfo>();
            if(list_user.size()>5){
                list_ad.add(list_user.get(0));
                list_ad.add(list_user.get(1));
                list_ad.add(list_user.get(2));
                list_ad.add(list_user.get(3));
                // Removing from index 3 down to 0 keeps each lower index pointing at the same
                // element; removing upward would shift the items and drop the wrong users.
                list_user.remove(3);
                list_user.remove(2);
                list_user.remove(1);
                list_user.remove(0);
            }
        }

        // Each banner user is passed to the switcher, and that user's full-size card image, named
        // from the uid with the version as a query string, is loaded into one of the four fixed
        // ImageViews at 500x300.
        if(list_ad.size()>3){
            UserInfo user1 = list_ad.get(0);
            slidingSwitcherView.setUser(user1);
            String str_url1 = "http://file.cardhost.example/"+ FileUtil.getSeparatePath(user1.getUid(),"user")+"user_card_" + user1.getUid()+".jpg?v="+user1.getVersion();
            card_fb.display(img1,str_url1,500,300);
            UserInfo user2 = list_ad.get(1);
            slidingSwitcherView.setUser(user2);
            String str_url2 = "http://file.cardhost.example/"+ FileUtil.getSeparatePath(user2.getUid(),"user")+"user_card_" + user2.getUid()+".jpg?v="+user2.getVersion();
            card_fb.display(img2,str_url2,500,300);
            UserInfo user3 = list_ad.get(2);
            slidingSwitcherView.setUser(user3);
            String str_url3 = "http://file.cardhost.example/"+ FileUtil.getSeparatePath(user3.getUid(),"user")+"user_card_" + user3.getUid()+".jpg?v="+user3.getVersion();
            card_fb.display(img3,str_url3,500,300);
            UserInfo user4 = list_ad.get(3);
            slidingSwitcherView.setUser(user4);
            String str_url4 = "http://file.cardhost.example/"+ FileUtil.getSeparatePath(user4.getUid(),"user")+"user_card_" + user4.getUid()+".jpg?v="+user4.getVersion();
            card_fb.display(img4,str_url4,500,300);

        }
    }

    class LeftBtnOnListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            finish();
        }
    }

    class UpBtnOnListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // An iscreatecard value of "0" sends the user to create a card; any other value,
            // including null, opens their existing card info.
            if ("0".equals(mApp.userinfo.getIscreatecard())) {
                Intent intent = new Intent();
                intent.setClass(MainRecommonActivity.this, CardEditActivity.class);
                startActivity(intent);
            }else{
                Intent intent = new Intent();
                intent.setClass(MainRecommonActivity.this, MyCardInfoActivity.class);
                startActivity(intent);
            }
        }
    }

    class ItemOnClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Passes the whole current grid list plus the tapped position, which equals the list
            // index because MyAdapter maps positions straight onto list_user; ListUserInfo goes
            // into the bundle as a Serializable.
            ListUserInfo data = new ListUserInfo();
            data.setData(list_user);
            Intent intent = new Intent();
            intent.setClass(mApp,SearchListViewPager.class);
            Bundle bundle = new Bundle();
            bundle.putInt("index",i);
            bundle.putSerializable("data",data);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    class NoDataClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // Because isdata starts true, a tap during the first load also starts another request;
            // after a success, taps do nothing.
            if(isdata){
                load_txt.setText("正在加载数据......");
                initData();
            }
        }
    }

    @Override
    public void onDestroy(){
        if(self!=null){
            self = null;
        }
        super.onDestroy();
    }


    class MyAdapter extends BaseAdapter {

        /**
         * Every method reads list_user at call time, so replacing the field and calling
         * notifyDataSetChanged is enough to show new data.
         */
        @Override
        public int getCount() {
            return list_user.size();
        }

        @Override
        public Object getItem(int i) {
            return list_user.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled views reuse the ViewHolder stored in their tag; new ones are inflated and
            // their child views looked up once.
            if(view==null){
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.main_gridview_carditem,null);
                holder.cardImage_img = (ImageView)view.findViewById(R.id.main_gridview_cardimage_img);
                holder.cardName_txt = (TextView)view.findViewById(R.id.main_gridview_cardname_txt);
                holder.bar = (LinearLayout)view.findViewById(R.id.main_gridview_listitem_bar);
                view.setTag(holder);
            }else{
                holder = (ViewHolder)view.getTag();
            }
            UserInfo userinfo = list_user.get(i);
            holder.cardName_txt.setText(userinfo.getName());
            // Sizes are reapplied on every bind, so all cells use the widths computed in initSize.
            holder.cardImage_img.setLayoutParams(card_params);
            holder.bar.setLayoutParams(bar_params);

            // Grid cells load the m_ prefixed card image rather than the banner's full-size one,
            // also versioned through the query string.
            String str_url = "http://file.cardhost.example/"+FileUtil.getSeparatePath(userinfo.getUid(),"user")+ "m_user_card_" + userinfo.getUid()+".jpg?v="+userinfo.getVersion();
            scard_fb.display(holder.cardImage_img,str_url);
            view.setTag(holder);
            return view;
        }

        private class ViewHolder{
            ImageView cardImage_img;
            TextView cardName_txt;
            LinearLayout bar;
        }
    }

    class SettingOnListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            SystemUtil.openSystemSetting(mApp);
        }
    }

    /* 监听返回键事件  */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and still passes the event on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
