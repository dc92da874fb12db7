/*
 * Shows a list of companies, first filled from a hot-companies request and then replaced by
 * keyword search results loaded one page at a time. The search button stores the keyword, resets
 * the page to 1, clears the list and starts the list's load-more. The load-more callback calls
 * searchCompany, which appends each successful page and advances mPage. The hot callback, the
 * search and the adapter all share mBusinessSearchList and mKey, and a hot reply that arrives
 * after a search has started is dropped. A row tap maps the list position back to an index by
 * subtracting one for the header row.
 */
package net.miralio.view.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.json.ListCompanyInfo;
import net.miralio.service.implement.CompanyServicesImpl;
import net.miralio.utils.FileUtil;
import net.miralio.utils.Ulog;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.diyview.XListView;

public class BusinessCardSearchActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "BusinessCardSearchActivity";
	private TextView mHeadTitle;
	private Button mSearch_Btn;
	private RelativeLayout mTuijian_Layout;
	private ImageButton mHeadRightBtn, mHeadLeftBtn;
	private LoadingDialog load_dialog;
	private EditText mEnter_Edit;

	private XListView mListView;
	private BunsinessSearchAdapter mAdapter;
	/**
	 * Rows shown by the adapter. The hot reply may replace this reference, and the adapter always
	 * reads the field, so it follows the replacement.
	 */
	private List<CompanyInfo> mBusinessSearchList = new ArrayList<CompanyInfo>();
	private CompanyServicesImpl mServices;
	private FinalBitmap head_fb;
	/**
	 * Keyword of the current search; it stays empty until the first search, and getCompanyHot uses
	 * that to tell whether a search has begun.
	 */
	private String mKey = "";
	/**
	 * Number of the next page to ask for. A search sets it to 1 and each successful page adds one;
	 * for example, after page 1 loads it becomes 2.
	 */
	private Integer mPage = 0;
	private int head_width;
	private MApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Order matters: initView sets mApp and mListView, which initData uses, and initSize sets
		// head_width before the adapter is attached and rows are drawn.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_business_card_search_layout);
		initView();
		initSize();
		initData();

	}

	@Override
	protected void onDestroy() {
		load_dialog.dismiss();
		super.onDestroy();
	}

	private void initView() {

		mApp = (MApplication) getApplication();
		mHeadTitle = (TextView) findViewById(R.id.common_title_text);
		mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		mSearch_Btn = (Button) findViewById(R.id.group_business_seatch_btn);
		mEnter_Edit = (EditText) findViewById(R.id.common_search_edit);

		mHeadRightBtn.setVisibility(View.INVISIBLE);
		mHeadTitle.setText(R.string.group_business_search_head_txt);
		mListView = (XListView) findViewById(R.id.group_bunsiness_card_search_lv);
		mTuijian_Layout = (RelativeLayout) findViewById(R.id.group_business_search_tuijian_layout);
		mHeadLeftBtn.setOnClickListener(this);
		mSearch_Btn.setOnClickListener(this);
		mListView.setOnItemClickListener(this);

		load_dialog = new LoadingDialog(this);

		load_dialog
				.setOnLoadingDialogResultListener(new LoadingDialog.OnLoadingDialogResultListener() {
					@Override
					public void dialogResult(int tag, int state) {

					}
				});

	}

	private void initData() {
		mServices = CompanyServicesImpl.getInstance(mApp);
		// Thumbnails are cached in a head-image directory chosen by the signed-in user's uid, with
		// default_head shown while loading and on failure.
		head_fb = FinalBitmap.createSmallFB(mApp,
				FileUtil.getHeadImgDirPath(((MApplication) mApp).userinfo
						.getUid()));

		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		mAdapter = new BunsinessSearchAdapter();
		mListView.setAdapter(mAdapter);

		// Both pull gestures stay off until a search runs; onClick then turns on load-more so
		// further pages can be pulled.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// The page number goes to the service as a string.
				String page = String.valueOf(mPage);
				searchCompany(mKey, page);
			}
		});

		getCompanyHot();
	}

	/**
	 * 初始化图片缩放尺寸
	 */
	private void initSize() {
		head_width = ViewUtil.getHeadImgWidth(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mHeadLeftBtn) {
			this.finish();
		} else if (v == mSearch_Btn) {
			MobclickAgent.onEvent(this, "kq_search");
			// An empty input does nothing, so mKey never becomes empty through this path.
			if (mEnter_Edit.length() != 0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView()
						.getWindowToken(), 0);
				mTuijian_Layout.setVisibility(View.GONE);

				mListView.setPullLoadEnable(true);
				mKey = mEnter_Edit.getText().toString();
				mPage = 1;
				// Clearing the list before loading means the hot rows, or an earlier search's
				// rows, are never mixed with the new results.
				mBusinessSearchList.clear();
				if (null == mAdapter) {
					mAdapter = new BunsinessSearchAdapter();
				}
				mAdapter.notifyDataSetChanged();
				// the load-more callback performs the actual search
				mListView.startLoadMore();
			}
		}
	}

	/**
	 * 搜索公司
	 * 
	 * @param Key
	 *            关键字
	 * @param page
	 *            页数
	 */
	private void searchCompany(String Key, String page) {
		// Every reply branch calls stopLoadMore so the list leaves its loading state even on
		// failure. Only result 1 appends rows and moves mPage forward; -99 shows the logged-out
		// message, and any other result or a network failure shows a query-failed toast.
		mServices.search(Key, page,
				new AjaxCallBack<ListCompanyInfo>(ListCompanyInfo.class) {

					@Override
					public void onSuccess(ListCompanyInfo t) {
						if (t.getResult() == 1) {
							Ulog.i(TAG, "searchCompany成功" + t.getMsg());

							mBusinessSearchList.addAll(t.getData());
							mPage++;
							mAdapter.notifyDataSetChanged();
							mListView.stopLoadMore();

						} else if (t.getResult() == -99) {
							mListView.stopLoadMore();
							Toast.makeText(MApplication.self,
									getResources().getString(
											R.string.common_loginout),
									Toast.LENGTH_SHORT).show();
						} else {
							mListView.stopLoadMore();
							Ulog.i(TAG, "searchCompany失败" + t.getMsg());
							Toast.makeText(mApp, "查询失败", Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onFailure(Throwable t, String strMsg) {
						Ulog.i(TAG, "searchCompany失败" + strMsg);
						mListView.stopLoadMore();
						Toast.makeText(mApp, "查询失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// position 0 is the list header, items start at 1
		int begin = 0 + 1;
		// With 3 rows, positions 1 to 3 map to indices 0 to 2; position 0 (the header) and
		// position 4 are ignored.
		int end = mBusinessSearchList.size();
		if (position <= end && position >= begin) {
			Intent intent = new Intent(BusinessCardSearchActivity.this,
					BusinessCardInfoActivity.class);
			// The company id, its name and the whole CompanyInfo are passed to the detail screen.
			intent.putExtra("type", "self");
			// 公司id
			intent.putExtra("cid", mBusinessSearchList.get(position - 1)
					.getCid());
			intent.putExtra("cName", mBusinessSearchList.get(position - 1)
					.getName());
			intent.putExtra("data", mBusinessSearchList.get(position - 1));

			startActivity(intent);
		}

	}

	/**
	 * 查询最火爆的公司
	 */
	private void getCompanyHot() {
		mServices.hot(new AjaxCallBack<ListCompanyInfo>(
				ListCompanyInfo.class) {

			@Override
			public void onSuccess(ListCompanyInfo t) {

				if (t.getResult() == 1) {
					// If the hot reply arrives after a search has started, applying it would
					// overwrite the search results, so it is dropped.
					if (mKey.length() != 0) {
						// a search has started; its results own the list
						return;
					}
					// The reply's list object becomes the shared list, so a later search clears
					// and appends to this same object.
					mBusinessSearchList = t.getData();
					// If the adapter is not yet set, a new one is made, but it is not attached to
					// the list.
					if (mAdapter == null) {
						mAdapter = new BunsinessSearchAdapter();
					}
					mAdapter.notifyDataSetChanged();
				} else if (t.getResult() == -99) {
					Toast.makeText(MApplication.self,
							getResources().getString(
									R.string.common_loginout),
							Toast.LENGTH_SHORT).show();
				}

			}

		});
	}

	private class BunsinessSearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBusinessSearchList.size();
		}

		@Override
		public Object getItem(int position) {
			return mBusinessSearchList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are drawn straight from the shared list, so position must be below its current
			// size.
			final CompanyInfo info = mBusinessSearchList.get(position);
			// Views are inflated only when there is no recycled view; otherwise the holder saved
			// in the tag supplies the child views without new lookups.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.group_business_search_item, null);
				holder.BusinessDescribe = (TextView) convertView
						.findViewById(R.id.group_business_search_describe);
				holder.BusinessName = (TextView) convertView
						.findViewById(R.id.group_business_search_name);
				holder.headImage = (ImageView) convertView
						.findViewById(R.id.group_business_search_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.BusinessName.setText(info.getName());

			// The thumbnail is forced square at head_width so that every row has an image of the
			// same size.
			LinearLayout.LayoutParams cardImg_lp = (LinearLayout.LayoutParams) holder.headImage
					.getLayoutParams();
			cardImg_lp.width = head_width;
			cardImg_lp.height = head_width;
			holder.headImage.setLayoutParams(cardImg_lp);

			// The image path is built from the company id: a folder split from that id plus the
			// file s_company_<cid>.jpg.
			String str_url = "http://file.sample.example/"
					+ FileUtil.getSeparatePath(info.getCid(), "company")
					+ "s_company_" + info.getCid() + ".jpg";
			head_fb.display(holder.headImage, str_url, true);
			return convertView;
		}

		private final class ViewHolder {
			ImageView headImage;
			TextView BusinessName;
			TextView BusinessDescribe;
		}
	}
}
