/*
 * Shows a paged list of business entries fetched through SystemServices, with the first entries
 * fetched moved into an auto-scrolling image carousel above the list. initView builds the views
 * and requests page 1. The getBizlist_cb callback appends each result page to list_data and
 * advances page, and while list_ad is still empty it moves up to four entries into list_ad and
 * builds the ViewPager. A single-thread scheduled executor advances currentItem every two seconds
 * and posts to a Handler that switches the page on the main thread; onStop shuts the executor down
 * and onRestart recreates it. Tapping a row or a carousel image opens BusinessDetailActivity with
 * "title" and "id" extras, and tapping the list footer requests the next page.
 */
package net.miralio.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.BusinessInfo;
import net.miralio.model.json.ListBusinessInfo;
import net.miralio.service.implement.SystemServicesImpl;
import net.miralio.service.interfaces.SystemServices;
import net.miralio.utils.FileUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;

/***
 * 抓取商机 
 * **/
public class GetBusinssOppActivity extends BaseActivity implements  View.OnClickListener, AdapterView.OnItemClickListener, LoadingDialog.OnLoadingDialogResultListener{
	
	private MApplication mApp;
	private ViewPager viewPager;
	private FrameLayout top_layout;
	private List<BusinessInfo> list_ad;
	private ListView listview;
	private LoadingDialog load_dialog;
	private TextView display_txt;
	private View footer_view;
	private LinearLayout footer_layout;
	private ProgressBar footer_bar;
	private TextView footer_txt;
	private MyAdapter adapter;
	private List<BusinessInfo> list_data;
	private SystemServices sservices;
	private LayoutInflater inflater;
	private FinalBitmap fb;
	private LinearLayout.LayoutParams img_params;
	/**
	 * Next page number sent to getBizList. It is incremented only in a successful callback, so
	 * after a failure a footer tap requests the same page again.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.businss_opp_layout);
		initView();
	}
	
	
	
	private void initView(){
		initTitle();
		mApp = (MApplication) getApplication();
		inflater = getLayoutInflater();
		sservices = SystemServicesImpl.instance(mApp);
		listview = (ListView) findViewById(R.id.businss_opp_listview);
		footer_view = inflater.inflate(R.layout.main_fragment_search_footer, null);
		footer_layout = (LinearLayout) footer_view.findViewById(R.id.main_fragment_search_footer_layout);
		footer_bar = (ProgressBar) footer_view.findViewById(R.id.main_fragment_search_footer_probar);
		footer_txt = (TextView) footer_view.findViewById(R.id.main_fragment_search_footer_txt);
		this.display_txt = (TextView) findViewById(R.id.businss_opp_title);
		
		this.list_data = new ArrayList<BusinessInfo>();
		this.list_ad = new ArrayList<BusinessInfo>();
		
		footer_layout.setOnClickListener(this);
		
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		this.listview.addFooterView(footer_view);
		listview.setOnItemClickListener(this);
		
		// Stays hidden until a successful, non-empty page shows there may be more to load.
		footer_layout.setVisibility(View.GONE);
		
		fb = FinalBitmap.createBigFB(mApp, FileUtil.getBusinessImgDirPath());
		fb.configLoadingImage(R.drawable.default_image);
		fb.configLoadfailImage(R.drawable.default_image);
		
		// Every list thumbnail is a quarter of the screen width at a 4:3 ratio. For example,
		// screenW 1080 gives 270 by 202 (202.5 truncated). getView applies the same params object
		// to every row.
		int img_width = (int) (mApp.screenW/4.0);
		int img_height = (int) (img_width*3/4.0);
		img_params = new LinearLayout.LayoutParams(img_width, img_height);
		
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
		
		// The dialog is shown before the request and is closed by the callback. dialogResult
		// finishes the activity when the dialog reports state 2.
		load_dialog.show();
		load_dialog.setText("正在获取数据");
		
		sservices.getBizList(mApp, page+"", getBizlist_cb);
	}
	
	private void initTitle(){
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText("捕获商机");
	}
	
	private void initViewPager() {
		this.viewPager = (ViewPager) findViewById(R.id.businss_opp_vp);
		this.top_layout = (FrameLayout) findViewById(R.id.businss_opp_top_layout);
		this.imageViews = new ArrayList<ImageView>();
		int width = mApp.screenW;
		// The carousel height is three fifths of the screen width, for example 648 for a 1080
		// pixel screen.
		double yust = width*3/5.0;
		int height = (int)yust;
		
    	viewPager.setLayoutParams(new FrameLayout.LayoutParams(mApp.screenW, height));
    	if(list_ad != null && list_ad.size() > 0){
    		ImageView imageView;
    		for(int i=0;i<list_ad.size();i++){    			
            		imageView = new ImageView(this);
            		fb.display(imageView,list_ad.get(i).getPic1());
            		// The loop index is stored as the view id, and ImageOnclickListener reads it
            		// back with getId() to find the matching list_ad entry.
            		imageView.setId(i);
            		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            		imageView.setOnClickListener(new ImageOnclickListener(i));
            		imageViews.add(imageView);
    		}
    		
    		this.display_txt.setText(list_ad.get(0).getTitle());
            this.viewPager.setAdapter(new MyPagerAdapter());
            this.viewPager.setOnPageChangeListener(new MyPageChangeListener());
            this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // The first step comes after 1 second and then every 2 seconds. The executor exists
            // only when the carousel has images, which is why onStop and onRestart check it for
            // null.
            this.scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 2, TimeUnit.SECONDS);
        
    	}else{
    		this.top_layout.setVisibility(View.GONE);
    	}
    }
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.common_layout_backBtn:
			this.finish();
			break;
		case R.id.main_fragment_search_footer_layout:
			footer_bar.setVisibility(View.VISIBLE);
			footer_txt.setText("正在加载......");
			// Requests the current page, which the previous success already advanced.
			this.sservices.getBizList(mApp, page+"", getBizlist_cb);
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		intent.setClass(this, BusinessDetailActivity.class);
		// Positions map straight to list_data because the list has no header views.
		intent.putExtra("title", this.list_data.get(position).getTitle());
		intent.putExtra("id", this.list_data.get(position).getId());
		this.startActivity(intent);
	}
	
	/**
	 * get list advertisement
	 * **/
	private void getListAdData(){
		// Up to four leading entries go to the carousel and are removed from the list. For
		// example, 10 fetched entries leave 4 carousel images and 6 rows, while 3 entries all go
		// to the carousel and leave the list empty.
		if(this.list_data != null && this.list_data.size()>0){
			if(this.list_data.size()<=4){
				for(int i=0;i<list_data.size();i++){
					this.list_ad.add(list_data.get(i));
				}
				this.list_data.clear();
			}else{
				this.list_ad.add(list_data.get(0));
				this.list_ad.add(list_data.get(1));
				this.list_ad.add(list_data.get(2));
				this.list_ad.add(list_data.get(3));
				// Entries are removed from the highest index down, so each removal does not shift
				// the indices still to be removed.
				this.list_data.remove(3);
				this.list_data.remove(2);
				this.list_data.remove(1);
				this.list_data.remove(0);
			}
		}
		
		// Runs even when no entries were taken, and in that case initViewPager hides the top
		// section.
		this.initViewPager();
	}
	
	@Override
	protected void onStop() {
		if(this.scheduledExecutorService != null){
			this.scheduledExecutorService.shutdown();
		}
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Recreated only after onStop shut it down. The new task continues from the current
		// currentItem.
		if(this.scheduledExecutorService != null && this.scheduledExecutorService.isShutdown()){
			this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			this.scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 2, TimeUnit.SECONDS);
		}
	}
	
	@Override
	public void dialogResult(int tag, int state) {
		if(state == 2){
			this.finish();
		}
	}
	
	private List<ImageView> imageViews;
    private ScheduledExecutorService scheduledExecutorService;
    private int currentItem = 0; // 当前图片的索引号
	/**
     * 图片轮播切换任务
     */
    private class ScrollTask implements Runnable {
 
        public void run() {
        	synchronized (viewPager) {
        		// Wraps around: with 4 images, index 3 goes to 0. This runs on the executor
        		// thread, so it only posts a message and leaves the page change to the Handler.
        		currentItem = (currentItem + 1) % imageViews.size();
        		handler.obtainMessage().sendToTarget();
        	}
        }
 
    }
    
    /**
     * Created with the activity, so handleMessage runs on the thread that built the activity, the
     * UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
           // onPageSelected does not update currentItem. After a manual swipe, the next tick moves
           // on from the last automatic position rather than from the swiped page.
           viewPager.setCurrentItem(currentItem);
        }
 
    };
	
	class ImageOnclickListener implements View.OnClickListener{
    	private int position;
    	public ImageOnclickListener(int position){
    		this.position = position;
    	}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(GetBusinssOppActivity.this,BusinessDetailActivity.class);
			intent.putExtra("title", list_ad.get(v.getId()).getTitle());
			intent.putExtra("id", list_ad.get(v.getId()).getId());
			GetBusinssOppActivity.this.startActivity(intent);
		}
    }
    
    /**
     * 当ViewPager中页面的状态发生改变时调用
     *
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {
 
        public void onPageScrollStateChanged(int state) {
 
        }
 
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
 
        }
 
        public void onPageSelected(int position) {
        	// Keeps the caption in step with the visible page, whether the user swiped or the
        	// timer moved it.
        	display_txt.setText(list_ad.get(position).getTitle());
        }
 
    }
 
	/**
     * 填充ViewPager页面的适配器
     *
     */
	
    private class MyPagerAdapter extends PagerAdapter {
        public int getCount() {
            // imageViews holds one prebuilt view per list_ad entry, so the two sizes match.
            return list_ad.size();
        }
 
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
 
        /**
         * instantiateItem adds the prebuilt view and returns that same view as its key, which
         * isViewFromObject compares by identity. This method removes it so the view can be added
         * again when the page returns.
         */
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
 
        public Object instantiateItem(View container, int position) {
        	((ViewPager) container).addView(imageViews.get(position));
        	return imageViews.get(position);
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
			
		}

		public void finishUpdate(View arg0) {
			
		}
 
    }
    
    class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			return list_data.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// Rows are inflated only when no recycled view is offered, and the holder stored in
			// the tag avoids repeated findViewById calls.
			if(convertView == null){
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.business_opp_listitem_layout, null);
				vh.name_txt = (TextView) convertView.findViewById(R.id.business_opp_listitem_name);
				vh.desc_txt = (TextView) convertView.findViewById(R.id.business_opp_listitem_desc);
				vh.img = (ImageView) convertView.findViewById(R.id.business_opp_listitem_img);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			BusinessInfo info = list_data.get(position);
			
			vh.name_txt.setText(info.getTitle());
			vh.desc_txt.setText(info.getShuoming());
			fb.display(vh.img, info.getPic1());
			vh.img.setLayoutParams(img_params);
			return convertView;
		}
		
		class ViewHolder{
			TextView name_txt;
			TextView desc_txt;
			ImageView img;
			TextView time_txt;
		}
	}
    
	AjaxCallBack<ListBusinessInfo> getBizlist_cb  = new AjaxCallBack<ListBusinessInfo>(ListBusinessInfo.class) {
		public void onSuccess(ListBusinessInfo data){
			// Success needs a response, a non-null list and a result code of 1. Anything else
			// shows the server message, or a default text when there is no response at all.
			if(data != null && data.getData() != null && data.getResult() == 1){
				load_dialog.setFinishSuccess("获取成功",1000);
				// The page advances even when the returned list is empty.
				page ++;
				list_data.addAll(data.getData());
				// An empty page hides the footer, which ends further "load more" requests.
				if(data.getData().size() == 0){
					footer_layout.setVisibility(View.GONE);
				}else{
					footer_layout.setVisibility(View.VISIBLE);
					footer_bar.setVisibility(View.GONE);
					footer_txt.setText("点击加载更多");
				}
				// Called before notifyDataSetChanged, so the list redraws only after the carousel
				// entries have been taken out of list_data.
				if(list_ad.size() == 0) getListAdData();
				adapter.notifyDataSetChanged();
			}else{
				load_dialog.setFinishFailure(data != null ? data.getMsg() : "获取失败",2000);
			}
		}
		
		@Override
		public void onFailure(Throwable t, String strMsg) {
			// An unresolvable host is reported as no network, and the caption text is also hidden.
			if(t instanceof UnknownHostException){
				display_txt.setVisibility(View.GONE);
				load_dialog.setFinishFailure("无网络");
			}else{
				load_dialog.setFinishFailure("获取失败");
			}
			// Resets the footer so the user can tap it to retry the same page.
			footer_bar.setVisibility(View.GONE);
			footer_txt.setText("点击加载更多");
			super.onFailure(t, strMsg);
		}
	};
}
