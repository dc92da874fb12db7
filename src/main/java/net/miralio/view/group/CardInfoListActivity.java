/*
 * Hosts a swipeable pager of profile pages, built from a serialized list passed in the intent
 * under "data" and opened at position "index". Each FavoritesInfo or GroupMember entry yields a
 * uid. If it equals the logged-in user's uid, the page is a SearchMyPagerItem; otherwise it is a
 * CardInfoFragment for that entry. A static self reference is set in initView and cleared in
 * onDestroy, which lets card pages close this activity through closeActivity.
 */
package net.miralio.view.group;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.model.db.FavoritesInfo;
import net.miralio.model.db.GroupMember;
import net.miralio.view.BaseFragmentActivity;
import net.miralio.view.main.SearchMyPagerItem;

public class CardInfoListActivity extends BaseFragmentActivity
{
	private static final String TAG = "CardInfoListActivity"; 
	
	/**
	 * Holds the most recently created instance; a later instance overwrites it.
	 */
	public static CardInfoListActivity self = null;
	
	/** viewpager pager*/
	public ViewPager pager;
	
	/** viewpager数据源*/
	private List<Fragment> list_fragment;
	
	private List<Object> list_data;
	
	private int init_index = 0;

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_pager_layout);
		initView();
	}
	
	
	/** 初始化view*/
	private void initView()
	{
		self = this;
		
		pager = (ViewPager)findViewById(R.id.list_pager_pager);
		
		// Unchecked cast; the extra must be a serializable list.
		list_data = (List<Object>) getIntent().getExtras().getSerializable("data");
		// getInt returns 0 when the extra is absent, so the pager then opens on the first page.
		init_index = (Integer) getIntent().getExtras().getInt("index");
		
		
		list_fragment = new ArrayList<Fragment>();
		
		for (int i = 0; i < list_data.size(); i++)
		{
			// Entries of any other type keep an empty uid and still get a CardInfoFragment.
			String uid = "";
			if (list_data.get(i) instanceof FavoritesInfo) {
				uid = ((FavoritesInfo) list_data.get(i)).getFuid();
			}else if(list_data.get(i) instanceof GroupMember)
			{
				uid = ((GroupMember) list_data.get(i)).getUid();
			}
			// The logged-in user's own entry gets the SearchMyPagerItem page instead of a card
			// page.
			if(mApp.userinfo.getUid().equals(uid))
			{
				SearchMyPagerItem pager_item = SearchMyPagerItem.instance();
				list_fragment.add(pager_item);
			}else
			{
				CardInfoFragment pager_item = CardInfoFragment.instance(list_data.get(i));
				list_fragment.add(pager_item);
			}
			
			
		}
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(),
				list_fragment));
		pager.setCurrentItem(init_index);
		
	}
	
	/**关闭当前Activity*/
	public void closeActivity()
	{
		this.finish();
	}
	
	
	/**
	 * Serves the prebuilt fragment list by position.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter 
	{
		private List<Fragment> fragmentsList;

		public MyPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments)
		{
			super(fm);
			fragmentsList = fragments;
		}

		@Override
		public int getCount()
		{
			return fragmentsList.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return fragmentsList.get(position);
		}

		@Override
		public int getItemPosition(Object object)
		{
			// The default PagerAdapter result is POSITION_UNCHANGED, so existing pages are kept
			// when the data set is reported as changed.
			return super.getItemPosition(object);
		}
		
	}
	
	@Override
	protected void onDestroy()
	{
		// Clearing the reference keeps card pages from calling closeActivity on a destroyed
		// instance.
		if (self != null)
		{
			self = null;
		}
		super.onDestroy();
	}
}
