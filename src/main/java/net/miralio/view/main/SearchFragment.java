/*
 * Search page that switches between two panels sharing one search box. The first panel lists
 * recent keywords saved on the device. The second lists paged user results with a tap-to-load-more
 * footer. A search starts from the keyboard search key, from tapping a recent keyword, or from
 * setTradeSearch with type "trade". Each of these resets page to 1 and clears list_data. The
 * footer instead raises page and searches the same str_search again, so search_cb appends the new
 * rows. The fields page, str_search and list_data are shared by every entry point and by the
 * callback, and the callback rolls page back when a request fails. Clearing the search box brings
 * back the recent-keywords panel.
 */
package net.miralio.view.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.RecordInfo;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.SearchServicesImpl;
import net.miralio.service.interfaces.SearchServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.SystemUtil;
import net.miralio.utils.ViewUtil;

public class SearchFragment extends Fragment implements View.OnClickListener {

	private LinearLayout record_layout, content_layout, footer_layout;

	private ImageButton right_btn, search_btn;

	private ListView record_lv, content_lv;

	private TextView nodata_txt, nodata_txt2;

	private EditText search_edit;

	private View footer_view;
	private TextView footer_txt;
	private ProgressBar footer_bar;

	private LayoutInflater inflater;

	private MApplication mApp;

	private SearchServices sservices;

	private RecordAdapter radapter;
	private ContentAdapter cadapter;

	private FinalBitmap head_fb;
	private InputMethodManager imm;
	private LinearLayout.LayoutParams params;
	private List<RecordInfo> list_record;

	private List<UserInfo> list_data;
	private String str_search = "";
	private int page = 1;

	public static SearchFragment instance() {
		SearchFragment fragment = new SearchFragment();
		return fragment;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is kept because both adapters inflate their rows with it.
		this.inflater = inflater;
		mApp = ((MApplication) getActivity().getApplication());
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = inflater.inflate(R.layout.search_fragment_layout, null);

		right_btn = (ImageButton) view.findViewById(R.id.search_fragment_right_btn);
		search_btn = (ImageButton) view.findViewById(R.id.search_fragment_search_btn);

		record_lv = (ListView) view.findViewById(R.id.search_fragment_record_listview);
		content_lv = (ListView) view.findViewById(R.id.search_fragment_search_listview);

		nodata_txt = (TextView) view.findViewById(R.id.search_fragment_record_nodata_txt);
		nodata_txt2 = (TextView) view.findViewById(R.id.search_fragment_search_nodata_txt);

		record_layout = (LinearLayout) view.findViewById(R.id.search_fragment_record_layout);
		content_layout = (LinearLayout) view.findViewById(R.id.search_fragment_search_layout);

		search_edit = (EditText) view.findViewById(R.id.search_fragment_search_edit);

		// The footer is only inflated here; it is attached to the results list in initData.
		footer_view = inflater.inflate(R.layout.main_fragment_search_footer, null);
		footer_layout = (LinearLayout) footer_view.findViewById(R.id.main_fragment_search_footer_layout);
		footer_bar = (ProgressBar) footer_view.findViewById(R.id.main_fragment_search_footer_probar);
		footer_txt = (TextView) footer_view.findViewById(R.id.main_fragment_search_footer_txt);

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		// initData has to run first: it creates sservices and the lists, and the listeners
		// attached below call into them.
		initData();
		footer_bar.setVisibility(View.GONE);
		search_btn.setOnClickListener(this);
		search_edit.addTextChangedListener(search_watcher);
		search_edit.setOnEditorActionListener(new EditSearchKeyListener());
		right_btn.setOnClickListener(new RightBtnOnListener());
		footer_layout.setOnClickListener(this);
		// Head images are cached in a directory derived from the logged-in user's uid, and rows
		// whose image fails to load show the default head.
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		
		int head_width = ViewUtil.getHeadImgWidth(getActivity());
		// One square size is shared by every result row's head image, and getView applies it on
		// each bind.
		params = new LinearLayout.LayoutParams(head_width, head_width);

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 数据初始化
	 */
	private void initData() {
		sservices = new SearchServicesImpl(mApp);

		list_record = new ArrayList<RecordInfo>();
		list_data = new ArrayList<UserInfo>();

		radapter = new RecordAdapter();
		record_lv.setAdapter(radapter);
		record_lv.setOnItemClickListener(new RecordItemListener());
		// Loading the saved keywords also switches the view to the recent-keywords panel, which is
		// where the page opens.
		getRecordData();

		// The footer is added before setAdapter because older Android ListView versions refuse
		// footers added after an adapter is set.
		content_lv.addFooterView(footer_view);
		cadapter = new ContentAdapter();
		content_lv.setAdapter(cadapter);
		content_lv.setOnItemClickListener(new ContentItemListener());
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_fragment_search_footer_layout:
			// Loading more keeps the current keyword and uses the common type, so list_data is not
			// cleared and the next page is appended.
			page = page + 1;
			setTradeSearch(str_search, "common");
			break;
		}
	}

	/**
	 * An empty keyword does nothing. For the common type, page and list_data are left as they are,
	 * so callers must reset them before a fresh search. For the trade type, the reset happens
	 * here, the keyword gets an industry prefix and is written back into the box. That new text is
	 * not empty, so the watcher does not switch back to the records panel. The final keyword is
	 * stored in str_search and saved to the local history.
	 */
	public void setTradeSearch(String search, String type) {
		if (!"".equals(search)) {
			// The footer may have been removed after a short final page, so it is put back before
			// loading.
			if (content_lv.getFooterViewsCount() == 0)
				content_lv.addFooterView(footer_view);
			footer_bar.setVisibility(View.VISIBLE);
			footer_txt.setText("正在加载......");
			if ("trade".equals(type)) {
				page = 1;
				list_data.clear();
				search = "行业:" + search;
				search_edit.setText(search);
				MobclickAgent.onEvent(mApp.getApplicationContext(), "kq_search_industry");
			} else {
				MobclickAgent.onEvent(mApp.getApplicationContext(), "kq_search");
			}
			str_search = search;
			content_layout.setVisibility(View.VISIBLE);
			record_layout.setVisibility(View.GONE);
			sservices.search(mApp, str_search, page, search_cb);
			sservices.saveSearchRecord(mApp, str_search);
		}
	}

	/**
	 * 获取本地查询记录
	 */
	private void getRecordData() {
		// If reading the history fails, the error is only printed and list_record keeps its
		// previous contents.
		try {
			list_record = sservices.getSearchRecord(mApp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		content_layout.setVisibility(View.GONE);
		record_layout.setVisibility(View.VISIBLE);
		if (list_record == null || list_record.size() == 0) {
			nodata_txt.setVisibility(View.VISIBLE);
			record_lv.setVisibility(View.GONE);
		} else {
			nodata_txt.setVisibility(View.GONE);
			record_lv.setVisibility(View.VISIBLE);
		}
		// RecordAdapter reads the list_record field on each call rather than a copy, so
		// reassigning the field above is enough for this refresh to show the new list.
		radapter.notifyDataSetChanged();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	//右上子按钮监听
	class RightBtnOnListener implements View.OnClickListener {
		public void onClick(View v) {
			// MainActivity.self is a static reference that may be null, so the animation only runs
			// when it is set.
			if (MainActivity.self != null) {
				MainActivity.self.RightAnimation();
			}
		}
	}
	
	// 设置监听器
	class SettingOnListener implements View.OnClickListener {
		public void onClick(View v) {
			SystemUtil.openSystemSetting(mApp);
		}
	}

	// 名片查询结果绑定器
	class ContentAdapter extends BaseAdapter {

		class ViewHolder {
			ImageView img;
			TextView name_txt, company_txt, job_txt, distance_txt, desc_txt;

		}

		public int getCount() {
			return list_data.size();
		}

		public Object getItem(int position) {
			return list_data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through a ViewHolder stored as the view's tag, so each field is set on
		 * every bind. An empty job string hides the job line, and a non-empty one shows it again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.near_card_listitem, null);
				vh.img = (ImageView) convertView.findViewById(R.id.near_card_listitem_head);
				vh.name_txt = (TextView) convertView.findViewById(R.id.near_card_listitem_name);
				vh.company_txt = (TextView) convertView.findViewById(R.id.near_card_listitem_company);
				vh.job_txt = (TextView) convertView.findViewById(R.id.near_card_listitem_job);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			UserInfo user = list_data.get(position);
			vh.name_txt.setText(user.getName().toString());
			vh.company_txt.setText(user.getCompany().toString());
			if ("".equals(user.getJob())) {
				vh.job_txt.setVisibility(View.GONE);
			} else {
				vh.job_txt.setVisibility(View.VISIBLE);
				vh.job_txt.setText(user.getJob().toString());
			}

			// The user's version number is appended as a query value, so a new version gives a
			// different URL from the one already cached.
			String str_url = "http://file.example/" + FileUtil.getSeparatePath(user.getUid(), "user") + "s_user_" + user.getUid() + ".jpg?v=" + user.getVersion();
			head_fb.display(vh.img, str_url, true);
			vh.img.setLayoutParams(params);

			return convertView;
		}
	}


	// 最近查询数据绑定器
	class RecordAdapter extends BaseAdapter {

		class ViewHolder {
			TextView content_txt;
		}

		public int getCount() {
			return list_record.size();
		}

		public Object getItem(int position) {
			return list_record.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.search_fragment_listitem, null);
				vh.content_txt = (TextView) convertView.findViewById(R.id.search_fragment_listitem_content);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			RecordInfo search = list_record.get(position);
			vh.content_txt.setText(search.getKeyword());
			return convertView;
		}
	}

	// 最近查询监听
	class RecordItemListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Resets paging before the search, because setTradeSearch does not reset it for the
			// common type.
			page = 1;
			list_data.clear();
			// This local keyword shadows the field; setTradeSearch copies it into str_search.
			String str_search = list_record.get(position).getKeyword().toString();
			search_edit.setText(str_search);
			setTradeSearch(str_search, "common");
		}
	}

	// 名片监听
	class ContentItemListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The whole loaded result list is passed along with the tapped position, so the pager
			// opens on that user. putSerializable requires ListUserInfo to be Serializable.
			ListUserInfo data = new ListUserInfo();
			data.setData(list_data);
			Intent intent = new Intent();
			intent.setClass(mApp, SearchListViewPager.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", position);// 当前
			bundle.putSerializable("data", data);
			intent.putExtras(bundle);
			SearchFragment.this.startActivity(intent);
		}
	}

	
	// 搜索文本编辑框
	class EditSearchKeyListener implements TextView.OnEditorActionListener {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String str_search = search_edit.getText().toString();
				if (!"".equals(str_search)) {
					footer_bar.setVisibility(View.VISIBLE);
					footer_txt.setText("正在加载......");
					page = 1;
					list_data.clear();
					setTradeSearch(str_search, "common");
					// 隐藏输入法
					imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
				}
			}
			// Returning false leaves the editor action unconsumed, so the default handling still
			// runs.
			return false;
		}

	}

	// 搜索文本监听
	TextWatcher search_watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			// 搜索文本为空时，显示最近查询记录
			if ("".equals(search_edit.getText().toString())) {
				getRecordData();
			}
		}
	};

	// 搜索结果
	AjaxCallBack<ListUserInfo> search_cb = new AjaxCallBack<ListUserInfo>(ListUserInfo.class) {
		public void onSuccess(ListUserInfo data) {
			if (data != null) {
				// A page with fewer than 8 rows is treated as the last one and the footer is
				// dropped. For example, 5 rows removes it, while 8 rows keeps it as a load-more
				// prompt.
				if (data.getData().size() < 8) {
					content_lv.removeFooterView(footer_view);
				} else {
					footer_bar.setVisibility(View.GONE);
					footer_txt.setText("点击加载更多");
				}
				// Rows are appended, not replaced, which is why fresh searches clear list_data
				// before they start.
				list_data.addAll(data.getData());
				if (list_data == null || list_data.size() == 0) {
					nodata_txt2.setVisibility(View.VISIBLE);
					content_lv.setVisibility(View.GONE);
				} else {
					nodata_txt2.setVisibility(View.GONE);
					content_lv.setVisibility(View.VISIBLE);
					if (cadapter != null) {
						cadapter.notifyDataSetChanged();
					}
				}
			}
		}

		public void onFailure(Throwable t, String strMsg) {
			// Undoes the footer's page increment, so the next tap asks for the same page again.
			// For example, if loading page 2 fails, page goes back to 1 and the next tap requests
			// page 2 again.
			page = page - 1;
			footer_bar.setVisibility(View.GONE);
			footer_txt.setText("点击加载更多");
		}
	};

}
