/*
 * Shows the companies the user follows as a paged grid of cards, with one GridView per page inside
 * a ViewPager and a row of dots marking the current page. onCreate measures the grid from the
 * screen size, then asks the service for the list; on either outcome the list is reread from the
 * local database, the page count is recomputed and the pages are rebuilt. Every page adapter and
 * click listener maps a grid position to index page * grid_count + position in the shared
 * mBusinessCardList. addCompany and delCompany edit that list and append or drop trailing pages.
 */
package net.miralio.view.group;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.json.ListCompanyInfo;
import net.miralio.service.implement.CompanyServicesImpl;
import net.miralio.utils.BitmapUtil;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.DragGridView.OnChanageListener;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.info.InfoChatActivity;

public class BusinessCardActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = "BusinessCardActivity";
    /**
     * Exposes the running instance through a static field so it can be reached from outside; it is
     * set in onCreate and cleared in onDestroy.
     */
    public static BusinessCardActivity self = null;

    /**
     * Starts at 3, but initSize replaces it with the number of columns that fit the screen, never
     * fewer than 3.
     */
    private int grid_col = 3;
    /**
     * grid_count is cards per page (rows * columns) and page_count is how many pages the current
     * list needs; both drive the index arithmetic in the adapters.
     */
    private int grid_row, grid_count, page_count;
    private int item_width, item_height;
    private int head_width, head_height, name_height;

    private MApplication mApp;
    private LoadingDialog load;

    private TextView mHeadTitle;
    private ViewPager mViewPager;
    private LinearLayout mPosition_Layout;
    private ImageButton mHeadLeftBtn, mHeadRightBtn;
    /**
     * Dot bitmaps shared by every indicator ImageView; they are recycled in onDestroy.
     */
    private Bitmap doSelect, notSelect;
    private ArrayList<ImageView> imgVies;
    private LayoutInflater inflater;
    private FinalBitmap head_fb;
    private LayoutParams head_Params;
    /**
     * Single source for all pages; it is replaced by the database list on each local reload, so
     * pages must read it through the field rather than keep a copy.
     */
    private List<CompanyInfo> mBusinessCardList = new ArrayList<CompanyInfo>();
    /**
     * Holds one GridView per page in page order; imgVies keeps the matching indicator dots at the
     * same indices.
     */
    private List<View> pageViews;
    private BusinessViewPagerAdapter viewPageAdapter;
    private CompanyServicesImpl mServices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.group_business_card_layout);
        // The order matters: initSize needs mApp from initView, and loadCompanyList needs the
        // dialog from initData and grid_count from initSize, because the local reload divides by
        // it.
        initView();
        initSize();
        initData();
        loadCompanyList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Each dot bitmap is recycled only if it was created and not already recycled, then both
        // references are dropped.
        if (doSelect != null && !doSelect.isRecycled()) {
            doSelect.recycle();
        }
        if (notSelect != null && !notSelect.isRecycled()) {
            notSelect.recycle();
        }
        doSelect = null;
        notSelect = null;
        super.onDestroy();
        self = null;
    }

    private void initView() {
        mApp = (MApplication) getApplication();
        inflater = getLayoutInflater();
        mViewPager = (ViewPager) findViewById(R.id.group_business_card_viewpaper);
        mPosition_Layout = (LinearLayout) findViewById(R.id.group_business_card_position_layout);
        mHeadTitle = (TextView) findViewById(R.id.common_title_text);
        mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
        mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
        mHeadRightBtn.setOnClickListener(this);
        mHeadLeftBtn.setOnClickListener(this);
        mHeadTitle.setText(R.string.group_business_head_txt);
        mHeadRightBtn.setBackgroundResource(R.drawable.common_title_search);
    }

    private void initData() {
        mServices = CompanyServicesImpl.getInstance(mApp);
        doSelect = BitmapUtil.readBitMap(this, R.drawable.dot_selected);
        notSelect = BitmapUtil.readBitMap(this, R.drawable.dot_unselected);
        // Card images are loaded through a small-image FinalBitmap whose directory depends on the
        // current user id, showing the default head image while loading and on failure.
        head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
        head_fb.configLoadfailImage(R.drawable.default_head);
        head_fb.configLoadingImage(R.drawable.default_head);
        load = new LoadingDialog(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mHeadLeftBtn) {
            finish();
        } else if (v == mHeadRightBtn) {
            Intent intent = new Intent(this, BusinessCardSearchActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 加载关注的企业列表
     */
    private void loadCompanyList() {
        // The dialog stays up until onSuccess ends it with a success or failure message, or until
        // onFailure dismisses it.
        load.show();
        load.setText("正在加载关注企业列表");
        mServices.getList(new AjaxCallBack<ListCompanyInfo>(ListCompanyInfo.class) {
            @Override
            public void onSuccess(ListCompanyInfo t) {
                Ulog.i("kaqi", "loadCompanyList:" + t.getMsg());
                // Result 1 means the request succeeded; the server data is saved only when the
                // list is non-empty, so an empty reply leaves the database unchanged.
                if (t.getResult() == 1) {// 数据获取成功，提示进度条
                    /* 保存网路数据 */
                    if (t.getData() != null && t.getData().size() > 0) {// 保存网路获取的数据到数据库
                        mServices.saveCompany(t);
                    }
                    load.setFinishSuccess("加载成功", 500);
                } else if (t.getResult() == -99) {// Session过期，提示进度条
                    load.setFinishFailure(getResources().getString(R.string.common_loginout),
                            500);
                } else if (t.getMsg().equals("您还没有关注任何企业服务号!")) {
                    load.setFinishSuccess("您还没有关注任何企业服务号!", 500);
                } else {
                    load.setFinishFailure("加载失败！", 500);
                }
            }

            // Reloads and redraws the list from the database and passes the response through
            // unchanged.
            @Override
            public ListCompanyInfo doData(ListCompanyInfo t) {
                loadCompanyLocalList();// 加载本地数据库数据
                return t;
            }

            @Override
            public void onFailure(Throwable t, String strMsg) {// 加载本地数据库数据
                Ulog.i("kaqi", "BusinessCardActivity:onFailure:" + strMsg);
                loadCompanyLocalList();// 加载本地数据库数据
                load.dismiss();
            }
        });
    }

    /**
     * 从本地数据库加载企业列表并计算页数
     */
    public void loadCompanyLocalList() {
        // The list is cleared and then replaced by the service's local list, so the grid shows
        // only database content.
        mBusinessCardList.clear();
        mBusinessCardList = mServices.getLocalList();
        // Page count is the ceiling of size / grid_count; for example 7 cards with grid_count 6
        // gives 7 % 6 = 1, so 7 / 6 + 1 = 2 pages, while 12 cards gives exactly 2.
        if (mBusinessCardList.size() % grid_count == 0) {
            page_count = mBusinessCardList.size() / grid_count;
        } else {
            page_count = mBusinessCardList.size() / grid_count + 1;
        }
        // Page views are rebuilt on the UI thread, whichever thread this method was called from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadGridViewData();
            }
        });
    }

    /**
     * 初始化尺寸
     */
    private void initSize() {
        // Usable height is the screen height minus the status bar, the title bar and a 20dp
        // margin.
        int showHeight = mApp.screenH - ViewUtil.getStatusHeight(BusinessCardActivity.this) - mApp.titleHeight
                - ViewUtil.dip2px(BusinessCardActivity.this, 20);
        // A first guess of the cell width is 200px plus 10dp; it is used only to pick how many
        // columns fit.
        item_width = ViewUtil.dip2px(this, 10) + 200;
        // Example: with a screen width of 1080 and dip2px(10) = 30, the guess is 230, so 1080 /
        // 230 = 4 columns.
        grid_col = mApp.screenW / item_width;
        if (grid_col < 3) {
            grid_col = 3;
        }
        // The width is then spread evenly over the columns; in the example, 1080 / 4 = 270px per
        // cell.
        item_width = mApp.screenW / grid_col;
        item_height = item_width * 6 / 5;
        head_height = item_width * 2 / 3;
        head_width = item_width * 2 / 3;
        // The head image is two thirds of the cell width, capped at 130px square; 270 * 2 / 3 =
        // 180, so it is capped at 130.
        if (head_height > 130) {
            head_height = 130;
            head_width = 130;
        }
        // Cell height is the head height plus 60dp for the name, which overrides the 6/5 ratio
        // computed above.
        item_height = head_height + ViewUtil.dip2px(this, 60);
        head_Params = new LayoutParams(head_width, head_height);
        head_Params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // Rows is how many cells of that height fit; with showHeight 1500 and item_height 310 this
        // gives 4 rows.
        grid_row = showHeight / item_height;
        Ulog.i(TAG, "grid_row:" + grid_row);
        Ulog.i(TAG, "showHeight:" + showHeight);
        Ulog.i(TAG, "item_height:" + item_height);
        // The height is then stretched so the rows fill the usable height less 30px: (1500 - 30) /
        // 4 = 367, giving grid_count 4 * 4 = 16.
        item_height = (showHeight - 30) / grid_row;
        grid_count = grid_row * grid_col;
        Ulog.i(TAG, mBusinessCardList.size() + "");
        Ulog.i(TAG, "item_width:" + item_width);
        Ulog.i(TAG, "item_height:" + item_height);
        Ulog.i(TAG, "mApp.screenH:" + mApp.screenH);
        Ulog.i(TAG, "grid_col:" + grid_col);
        Ulog.i(TAG, "grid_count:" + grid_count);
    }

    /**
     *  加载每一页的数据
     */
    private void loadGridViewData() {
        // Fresh lists are made for pages and dots, so every page adapter, click listener and dot
        // index lines up with the page number i.
        pageViews = new ArrayList<View>();
        imgVies = new ArrayList<ImageView>();
        for (int i = 0; i < page_count; i++) {
            GridView gv = (GridView) new GridView(this);
            gv.setSelector(R.color.transparent);
            gv.setNumColumns(grid_col);
            // Each page gets its own click listener and adapter bound to page index i, which they
            // use as the offset into the shared list.
            gv.setOnItemClickListener(new GridItemItemClick(i));
            MyAdapter adapter = new MyAdapter(i, item_height, item_width);
            gv.setAdapter(adapter);
            pageViews.add(gv);
            // 设置下方指示点
            ImageView ib = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = 20;
            ib.setLayoutParams(params);
            ib.setImageBitmap(notSelect);
            imgVies.add(ib);
            mPosition_Layout.addView(ib);
        }
        // With one page the only dot stays unselected; the first dot is highlighted only when
        // there are several pages.
        if (page_count > 1) {
            imgVies.get(0).setImageBitmap(doSelect);
        }
        viewPageAdapter = new BusinessViewPagerAdapter();
        mViewPager.setAdapter(viewPageAdapter);
        mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Highlights only the dot at the selected page and dims the rest.
                for (int i = 0; i < page_count; i++) {
                    if (i == position) {
                        mViewPager.setCurrentItem(position);
                        imgVies.get(i).setImageBitmap(doSelect);
                    } else {
                        imgVies.get(i).setImageBitmap(notSelect);
                    }
                }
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
     * 添加企业服务号
     */
    @SuppressLint("ResourceAsColor")
    public void addCompany(CompanyInfo info) {
        // The new card is appended, so it lands on the last page; the page count is then
        // recomputed with the same ceiling rule.
        mBusinessCardList.add(info);
        Ulog.i(TAG, "mBusinessCardList.size:" + mBusinessCardList.size());
        Ulog.i(TAG, (mBusinessCardList.size() % grid_count) + "");
        int page1;
        if (mBusinessCardList.size() % grid_count == 0) {
            page1 = mBusinessCardList.size() / grid_count;
        } else {
            page1 = mBusinessCardList.size() / grid_count + 1;
        }
        final int page = page1;
        // count is how many pages must be added; it is 0 when the new card fits on the existing
        // last page, so the loop below is skipped.
        final int count = page - page_count;
        Ulog.i(TAG, "page" + page);
        Ulog.i(TAG, "page_count" + page_count);
        Ulog.i(TAG, "count" + count);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // New pages are numbered from the old page_count upward, because page_count is
                    // updated only after the loop.
                    for (int i = 0; i < count; i++) {
                        Ulog.i(TAG, "GridView");
                        GridView gv = (GridView) new GridView(BusinessCardActivity.this);
                        gv.setSelector(R.color.transparent);
                        gv.setNumColumns(grid_col);
                        gv.setOnItemClickListener(new GridItemItemClick(page_count + i));
                        MyAdapter adapter = new MyAdapter(page_count + i, item_height, item_width);
                        gv.setAdapter(adapter);
                        pageViews.add(gv);
                        ImageView ib = new ImageView(BusinessCardActivity.this);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        params.leftMargin = 20;
                        ib.setLayoutParams(params);
                        ib.setImageBitmap(notSelect);
                        imgVies.add(ib);
                        mPosition_Layout.addView(ib);
                    }
                    // The pager reads its size from pageViews, so it can be notified before
                    // page_count changes.
                    viewPageAdapter.notifyDataSetChanged();
                    // page_count must be updated before the grid adapters are notified, because
                    // getCount uses it to find the last, partly filled page.
                    page_count = page;// 替换当前页码数
                    // Jumps to the last page, where the appended card sits, and highlights only
                    // its dot.
                    mViewPager.setCurrentItem(pageViews.size() - 1);// 添加新条目时滚动到最后一页
                    for (int i = 0; i < pageViews.size(); i++) {
                        if (i != pageViews.size() - 1) {
                            imgVies.get(i).setImageBitmap(notSelect);
                        } else {
                            imgVies.get(i).setImageBitmap(doSelect);
                        }
                    }
                    Ulog.i(TAG, "pageViews.size()" + pageViews.size());
                    // Every page adapter is refreshed, since adding a card can change the last
                    // page's count even when no page was added.
                    for (int i = 0; i < pageViews.size(); i++) {
                        MyAdapter adapter = ((MyAdapter) ((GridView) pageViews.get(i)).getAdapter());
                        Ulog.i(TAG, "adapter");
                        if (adapter == null) {
                            Ulog.i(TAG, "adapter==null");
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 删除企业服务号
     */
    public void delCompany(CompanyInfo info) {
        try {
            // Only the first card with a matching cid is removed.
            for (int i = 0; i < mBusinessCardList.size(); i++) {
                if (info.getCid().equals(mBusinessCardList.get(i).getCid())) {
                    mBusinessCardList.remove(i);
                    break;
                }
            }
            int page1;
            if (mBusinessCardList.size() % grid_count == 0) {
                page1 = mBusinessCardList.size() / grid_count;
            } else {
                page1 = mBusinessCardList.size() / grid_count + 1;
            }
            final int page = page1;
            final int count = page_count - page;
            Ulog.i(TAG, "page" + page);
            Ulog.i(TAG, "page_count" + page_count);
            Ulog.i(TAG, "count" + count);
            // count is how many trailing pages are now empty; for example, going from 17 to 16
            // cards with grid_count 16 drops from 2 pages to 1, so count is 1.
            page_count = page;// 替换当前页码数
            // Trailing pages are removed from the end, detaching each grid's adapter first, and
            // the matching dot is taken out of both the layout and imgVies.
            for (int i = 0; i < count; i++) {
                ((GridView) pageViews.get(pageViews.size() - 1)).setAdapter(null);
                pageViews.remove(pageViews.size() - 1);
                mPosition_Layout.removeView(imgVies.get(imgVies.size() - 1));
                imgVies.remove(imgVies.size() - 1);
            }
            // All page adapters are refreshed because removing a card shifts every later card back
            // by one index.
            viewPageAdapter.notifyDataSetChanged();
            for (int i = 0; i < pageViews.size(); i++) {
                MyAdapter adapter = ((MyAdapter) ((GridView) pageViews.get(i)).getAdapter());
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages come straight from pageViews: instantiateItem adds the stored GridView to the pager
     * and returns it as the key, and isViewFromObject matches by identity.
     */
    private class BusinessViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * Keeps the default position result, so notifyDataSetChanged does not make the pager
         * re-create pages it already shows.
         */
        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager) arg0).removeView((View) arg2);
        }

        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager) arg0).addView(pageViews.get(arg1));
            return pageViews.get(arg1);
        }
    }

    /**
     * Fills one page's grid; which is the page index, and height and width are the cell size fixed
     * when the page was built.
     */
    private class MyAdapter extends BaseAdapter {
        private int which;
        private int height;
        private int width;

        public MyAdapter(int which, int height, int width) {
            this.which = which;
            this.height = height;
            this.width = width;
        }

        @Override
        public int getCount() {
            // Full pages show grid_count cards; a single page shows the whole list, and the last
            // page shows the remainder, e.g. 20 cards, grid_count 16 and 2 pages give 20 - 16 = 4
            // on page 1.
            int count = grid_count;
            if (page_count == 1) {
                Ulog.i(TAG, "getCount,page_count:" + mBusinessCardList.size());
                count = mBusinessCardList.size();
            } else if (page_count == (which + 1)) {
                count = (page_count - 1) * grid_count;
                Ulog.i(TAG, "getCount,count:" + mBusinessCardList.size() + "," + count);
                count = mBusinessCardList.size() - count;
            } else {
                Ulog.i(TAG, "getCount,page_count:" + mBusinessCardList.size());
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Converts a page position to a list index; page 1, position 3 with grid_count 16
            // gives 19.
            int i = which * grid_count + position;
            return mBusinessCardList.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderView holder;
            // Each cell reads its card from the shared list by the same page offset used in
            // getItem and the click listener.
            int i = which * grid_count + position;
            CompanyInfo info = mBusinessCardList.get(i);
            // Sizing happens only when a cell view is first inflated; recycled views keep their
            // size and holder through the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.group_business_card_item, null);
                holder = new HolderView();
                holder.mCardName = (TextView) convertView.findViewById(R.id.group_business_card_name_tv);
                holder.mCardImage = (ImageView) convertView.findViewById(R.id.group_business_card_image_iv);
                holder.mCardLayout = (LinearLayout) convertView.findViewById(R.id.group_business_card_layout);
                GridView.LayoutParams lap = new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT,
                        GridView.LayoutParams.WRAP_CONTENT);
                lap.height = height;
                lap.width = width;
                convertView.setLayoutParams(lap);
                LinearLayout.LayoutParams nameParams = (LayoutParams) holder.mCardName.getLayoutParams();
                nameParams.width = item_width;
                holder.mCardName.setLayoutParams(nameParams);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.mCardLayout.getLayoutParams();
                layoutParams.width = item_width;
                layoutParams.height = item_height;
                holder.mCardLayout.setLayoutParams(layoutParams);
                // Every image view shares the single head_Params object built in initSize, so all
                // head images get the same size and centering.
                holder.mCardImage.setLayoutParams(head_Params);
                convertView.setTag(holder);
            } else {
                holder = (HolderView) convertView.getTag();
            }
            holder.mCardName.setText(info.getName());
            // The image path is built from the company's cid and ends with its version as a query
            // parameter, so a new version produces a different request string.
            String str_url = "http://files.example/" + FileUtil.getSeparatePath(info.getCid(), "company") + "s_company_"
                    + info.getCid() + ".jpg?v=" + info.getVersion();
            // Loads the image asynchronously into the view through head_fb, with the default head
            // shown until it arrives.
            head_fb.display(holder.mCardImage, str_url, true);
            return convertView;
        }

        private final class HolderView {
            private TextView mCardName;
            private ImageView mCardImage;
            private LinearLayout mCardLayout;
        }
    }

    /**
     * Opens the chat screen for the tapped company, working out its list index from the page
     * number and position.
     */
    private class GridItemItemClick implements OnItemClickListener {

        private int which;

        public GridItemItemClick(int which) {
            this.which = which;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Uses the same page * grid_count + position mapping as the adapter, so the tapped
            // cell and the opened company match.
            int i = which * grid_count + position;
            Intent intent = new Intent(BusinessCardActivity.this, InfoChatActivity.class);
            intent.putExtra("to_user_id", mBusinessCardList.get(i).getCid());
            intent.putExtra("to_user_type", "company");
            intent.putExtra("to_user_name", mBusinessCardList.get(i).getName());
            // The whole CompanyInfo is passed along with the id, name and type "company", which
            // requires CompanyInfo to be Serializable at runtime.
            intent.putExtra("data", (Serializable) (mBusinessCardList.get(i)));
            startActivity(intent);
        }
    }

    /**
     * Reorders the shared list when a card is dragged from index from to index to, then refreshes
     * every page.
     */
    class GridViewChangeListener implements OnChanageListener {
        private int pageCount;

        public GridViewChangeListener(int pageCount) {
            this.pageCount = pageCount;
        }

        @Override
        public void onChange(int from, int to) {
            // Moves one card by swapping neighbours; moving from 1 to 4 shifts cards 2 to 4 down
            // by one and leaves the moved card at index 4.
            CompanyInfo info = mBusinessCardList.get(from);
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(mBusinessCardList, i, i + 1);
                }
            } else if (from > to) {
                for (int i = from; i > to; i--) {
                    Collections.swap(mBusinessCardList, i, i - 1);
                }
            }
            // After the swaps the moved card already sits at to, so this set only stores the same
            // card there again.
            mBusinessCardList.set(to, info);
            // All pages are refreshed because a move can shift cards across page boundaries.
            for (int i = 0; i < pageViews.size(); i++) {
                MyAdapter adapter = ((MyAdapter) ((GridView) pageViews.get(i)).getAdapter());
                adapter.notifyDataSetChanged();
            }
        }
    }
}
