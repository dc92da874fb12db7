/*
 * Hosts a swipeable set of group-member cards, one page for each member in the "data" extra,
 * opening at the "index" extra. The page for the signed-in user gets its own fragment type; every
 * other member gets a GMemberListPagerItem. The static self reference lets those pages reach this
 * activity for their loading dialog and for closing it, and is cleared in onDestroy.
 */
package net.miralio.view.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.model.db.GroupMember;
import net.miralio.model.json.ListGroupMember;
import net.miralio.view.BaseFragmentActivity;

public class GMemberListViewPager extends BaseFragmentActivity {
	/**
	 * Set in initView and cleared in onDestroy; pages read it to build dialogs and to close this
	 * screen.
	 */
	public static GMemberListViewPager self = null;
	private ListGroupMember list_data;
	private List<Fragment> list_fragment;
	public ViewPager pager;
	private int init_index=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_pager_layout);
		initView();
	}

	private void initView(){
		self = this;
		pager=(ViewPager)findViewById(R.id.list_pager_pager);
		list_data=(ListGroupMember)getIntent().getExtras().getSerializable("data");
		init_index=getIntent().getExtras().getInt("index");
		list_fragment = new ArrayList<Fragment>();
		// Pages follow the order of the list, so the index extra matches the list position.
		for(int i=0;i<list_data.getData().size();i++){
			
			// Compares by uid, so the signed-in user's own entry becomes the self page.
			if(mApp.userinfo.getUid().equals(((GroupMember) list_data.getData().get(i)).getUid())){
				SearchMyPagerItem pager_item = SearchMyPagerItem.instance();
				list_fragment.add(pager_item);
			}else{
			GMemberListPagerItem pager_item = GMemberListPagerItem.instance((GroupMember) list_data.getData().get(i));
			list_fragment.add(pager_item);
			}
		}
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), list_fragment));
		// An index past the page count is clamped by ViewPager.
		pager.setCurrentItem(init_index);
	}
	
	/**
	 * @Description: 关闭窗口
	 */
	public void closeActivity(){
		this.finish();
	}
	
	
	@Override
	protected void onDestroy() {
		// Clears the static reference so it does not keep a destroyed activity.
		if (self != null) {
			self = null;
		}
		super.onDestroy();
	}
	
	
	/**
	 * Serves prebuilt fragments by position; the constructor without a list leaves it null, so
	 * getCount needs the two-argument form.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentsList;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragmentsList = fragments;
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

}
