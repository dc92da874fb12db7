/*
 * Hosts a five-page onboarding pager with a row of five indicator buttons that track the visible
 * page. Each page is a GuideMiddleFragment built with a 1-based index, so pager position 0 shows
 * index 1 and position 4 shows index 5. Opening the screen already records that onboarding has
 * been seen, and the back key is disabled. The only exit is quitActivity, which the last page's
 * button calls through the static self reference to open FirstActivity.
 */
package net.miralio.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.AppManager;
import net.miralio.base.MApplication;
import net.miralio.view.BaseFragmentActivity;

public class GuideActivity extends BaseFragmentActivity{
	/**
	 * Read by GuideMiddleFragment to call quitActivity; it is non-null only between onCreate and
	 * onDestroy.
	 */
	public static GuideActivity self;
	private ViewPager viewPager;
	private MApplication mApp;
	
	/**
	 * Indicator buttons in page order; select looks them up by pager position, so the list must
	 * hold five entries in the same order as the pages.
	 */
	private ArrayList<ImageButton> imgVies = new ArrayList<ImageButton>();
	
	private FragmentManager fm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppManager.getAppManager().addActivity(this);
		setContentView(R.layout.guide_layout);
		mApp = (MApplication)this.getApplication();
		self = this;
		initView();
		initViewPager();
	}
	
	private void initView(){
		viewPager = (ViewPager)findViewById(R.id.guide_paper);
		
		ImageButton img = (ImageButton)findViewById(R.id.guide_one);
		imgVies.add(img);
		img = (ImageButton)findViewById(R.id.guide_two);
		imgVies.add(img);
		img = (ImageButton)findViewById(R.id.guide_three);
		imgVies.add(img);
		img = (ImageButton)findViewById(R.id.guide_four);
		imgVies.add(img);
		img = (ImageButton)findViewById(R.id.guide_five);
		imgVies.add(img);
		
		//引导页完成后设置再次开机启动属性为“否”
		mApp.sp.edit().putBoolean("is_first_user", false).commit();
	}
	
	private void initViewPager(){
		fm = this.getSupportFragmentManager();
		
        ArrayList<Fragment> fragList = new ArrayList<Fragment>();
        
		// Position i gets fragment index i+1, e.g. position 2 gets index 3.
		for(int i=0;i<5;i++){
			switch(i){
			case 0:
				fragList.add(GuideMiddleFragment.instance(1));
				break;
				
			case 1:
				fragList.add(GuideMiddleFragment.instance(2));
				break;
				
			case 2:
				fragList.add(GuideMiddleFragment.instance(3));
				break;
				
			case 3:
				fragList.add(GuideMiddleFragment.instance(4));
				break;
				
			case 4:
				fragList.add(GuideMiddleFragment.instance(5));
				break;
			}
			
		}
		viewPager.setAdapter(new MyPagerAdapter(fm, fragList));	
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				// Only the selected-page callback is used, to move the highlight; the scroll
				// callbacks do nothing.
				select(arg0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}

	/**
	 * Called from the last guide page: it opens FirstActivity and finishes this screen so the
	 * guide is not left in the back stack.
	 */
	public void quitActivity (){
		Intent intent = new Intent();
		intent.setClass(this, FirstActivity.class);
		startActivity(intent);
		finish();
	}
	
    /**
     * Gives the indicator at the given position the pressed image and resets the other four. An id
     * outside 0 to 4 matches no position, so every indicator is reset.
     */
    public void select(int id) {
    	for(int i=0;i<5;i++){
    		if(id==i){
    			viewPager.setCurrentItem(i);
    			imgVies.get(id).setBackgroundResource(
    					R.drawable.guide_pic_down);
    		}else{
    			imgVies.get(i).setBackgroundResource(
    					R.drawable.guide_pic_up);
    		}
    	}
    }
	
    /**
     * getCount and getItem read the list passed to the two-argument constructor, returning the
     * prebuilt fragment at each position.
     */
    class MyPagerAdapter extends FragmentPagerAdapter{

    	private List<Fragment> fragmentsList;
    	
	    public MyPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }
	    
	    public MyPagerAdapter(FragmentManager fm,List<Fragment> fragments) {
	        super(fm);
	        fragmentsList = fragments;
	    }
	    
	    @Override
	    public int getCount() {
	        return fragmentsList.size();
	    }

	    @Override
	    public Fragment getItem(int position) {
	        return fragmentsList.get(position);
	    }

	    @Override
	    public int getItemPosition(Object object) {
	        return super.getItemPosition(object);
	    }
	}
    
    
	@Override
	public void onDestroy() {
		if(self != null){
			self = null;
		}
		super.onDestroy();
		// Removes this screen from the app-wide activity registry it joined in onCreate.
		AppManager.getAppManager().finishActivity(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling the superclass skips the default back handling, so back
		// does not leave onboarding.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
