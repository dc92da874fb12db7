/*
 * Shows three pages in a swipeable pager: a web page, a chat page and a business info page.
 * onCreate sets the layout, then initData creates the empty fragment list, then initView fills
 * that list and hands it to the adapter. initData must run before initView, because initView adds
 * to the list initData creates. The adapter serves pages by index from that same shared list.
 */
package net.miralio.view.info;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.view.BaseFragmentActivity;
import net.miralio.view.com.WebViewFragment;
import net.miralio.view.group.BusinessInfoFragment;

public class InfoBusinessChatActivity extends BaseFragmentActivity{
    private static final String TAG = "InfoBusinessChatActivity";

    private ViewPager mViewPager;
    /**
     * Shared with the adapter by reference; the order of the add calls sets the page order.
     */
    private List<Fragment> list_Fragment;
    private BaseChatFragment chatFragment;
    private WebViewFragment webViewFragment;
    private BusinessInfoFragment businessFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_business_chat_layout);
        initSize();
        initData();
        initView();
    }

    private void initSize() {

    }

    private void initData() {
        list_Fragment = new ArrayList<Fragment>();
    }

    private void initView() {
         mViewPager = (ViewPager) findViewById(R.id.info_business_chat_viewpager);


        webViewFragment = new WebViewFragment();
        list_Fragment.add(webViewFragment);

        chatFragment = new BaseChatFragment();
        list_Fragment.add(chatFragment);

        businessFragment = new BusinessInfoFragment();
        list_Fragment.add(businessFragment);

        // Pages end up as web at index 0, chat at 1 and business info at 2, the order they were
        // added.
        mViewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), list_Fragment));
    }


    class MyPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragmentsList;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            fragmentsList = fragments;
        }

        @Override
        public int getCount() {
            return fragmentsList.size();
        }

        @Override
        public Fragment getItem(int arg0) {
            // Returns the fragment at the pager position straight from the shared list, so
            // positions run from 0 to getCount() minus 1.
            return fragmentsList.get(arg0);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }
    }
}
