/*
 * Hosts a swipeable list of user cards. It reads a ListUserInfo and a start index from the intent,
 * builds one page per user and opens at that index. A page showing the logged-in user gets
 * SearchMyPagerItem, and every other page gets SearchListPagerItem. The static self reference lets
 * pages reach this activity and is cleared on destroy.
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
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.view.BaseFragmentActivity;

/**
 * 名片列表翻页
 *
 */
public class SearchListViewPager extends BaseFragmentActivity {

    /**
     * Set in initView before any page is created, because pages use it as their dialog context and
     * to close this activity; null again after onDestroy.
     */
    public static SearchListViewPager self;
    public ViewPager pager;
    private List<SearchListPagerItem> list_view;
    private ListUserInfo list_data;
    private List<Fragment> list_fragment;
    private int init_index = 0;
    private int position = 0;
    private static final int RESULT_HELLO = 1001;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_pager_layout);
        initView();
    }

    private void initView() {
        self = this;
        pager = (ViewPager) findViewById(R.id.list_pager_pager);
        // "data" holds the users and "index" the page to open first; a missing "index" reads as 0.
        list_data = (ListUserInfo) getIntent().getExtras().getSerializable("data");
        init_index = getIntent().getExtras().getInt("index");
        list_fragment = new ArrayList<Fragment>();

        // Fragments are created up front, one per user in list order, so page i shows user i.
        for (int i = 0; i < list_data.getData().size(); i++) {
            // the current user's own card gets its own page type
            if (mApp.userinfo.getUid().equals(((UserInfo) list_data.getData().get(i)).getUid())) {
                SearchMyPagerItem pager_item = SearchMyPagerItem.instance();
                list_fragment.add(pager_item);
            } else {
                SearchListPagerItem pager_item = SearchListPagerItem.instance((UserInfo) list_data.getData().get(i));
                list_fragment.add(pager_item);
            }
        }
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), list_fragment));
        pager.setCurrentItem(init_index);
    }

    /**
     * Serves the prebuilt fragments by position. FragmentPagerAdapter keeps the fragment instances
     * and rebuilds only their views, which is what SearchListPagerItem's isfrist relies on.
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
        public Fragment getItem(int arg0) {
            return fragmentsList.get(arg0);
        }


        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

    }


    /**
     * Reached from the pages' back buttons through self.
     */
    public void closeActivity() {
        SearchListViewPager.this.finish();
    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference lets the activity be released, and makes the pages' null
        // checks skip it after destroy.
        if (self != null) {
            self = null;
        }
        super.onDestroy();
    }

}
