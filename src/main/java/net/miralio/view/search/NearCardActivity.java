package net.miralio.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.CompanyInfo;
import net.miralio.model.db.UserInfo;
import net.miralio.model.json.BaseInfo;
import net.miralio.model.json.ListSearchInfo;
import net.miralio.model.json.ListUserInfo;
import net.miralio.service.implement.SearchServicesImpl;
import net.miralio.service.interfaces.SearchServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.group.BusinessCardInfoActivity;
import net.miralio.view.main.SearchListViewPager;

/**
 * 附近的名片(type=card, Stranger/nearUser) / 附近的服务(Stranger/nearService),标题右键切换
 */
public class NearCardActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listview;
	private ProgressBar footer_bar;
	private TextView footer_txt;
	private NearAdapter adapter;
	private FinalBitmap head_fb;
	private LinearLayout.LayoutParams params;
	private SearchServices sservices;

	private String type;
	private int page = 1;
	private int req_id = 0;
	private boolean loading = false;
	private List<UserInfo> list_user = new ArrayList<UserInfo>();
	private List<CompanyInfo> list_service = new ArrayList<CompanyInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_near_card_layout);
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);

		sservices = new SearchServicesImpl(mApp);
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		int head_width = ViewUtil.getHeadImgWidth(this);
		params = new LinearLayout.LayoutParams(head_width, head_width);

		listview = (ListView) findViewById(R.id.near_card_listview);
		View footer_view = getLayoutInflater().inflate(R.layout.main_fragment_search_footer, null);
		footer_view.findViewById(R.id.main_fragment_search_footer_layout).setOnClickListener(this);
		footer_bar = (ProgressBar) footer_view.findViewById(R.id.main_fragment_search_footer_probar);
		footer_txt = (TextView) footer_view.findViewById(R.id.main_fragment_search_footer_txt);
		listview.addFooterView(footer_view);
		adapter = new NearAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		setType(getIntent().getStringExtra("type"));
	}

	/** 切换名片/服务,从第一页加载 */
	private void setType(String type) {
		this.type = type;
		boolean is_card = "card".equals(type);
		title_txt.setText(getResources().getString(is_card ? R.string.near_card_title : R.string.near_card_title2));
		handle_btn.setBackgroundResource(is_card ? R.drawable.near_card_listitem_icon2 : R.drawable.near_card_listitem_icon1);
		page = 1;
		req_id++;
		loading = false;
		list_user.clear();
		list_service.clear();
		adapter.notifyDataSetChanged();
		loadData();
	}

	private void loadData() {
		if (loading) {
			return;
		}
		loading = true;
		footer_bar.setVisibility(View.VISIBLE);
		footer_txt.setText("正在加载......");
		if ("card".equals(type)) {
			sservices.nearUser(mApp, page, new NearCallBack<ListUserInfo>(ListUserInfo.class) {
				@Override
				public void onSuccess(ListUserInfo data) {
					if (req != req_id) {
						return;
					}
					addData(data, data.getData(), list_user);
				}
			});
		} else {
			sservices.nearService(mApp, page, new NearCallBack<ListSearchInfo>(ListSearchInfo.class) {
				@Override
				public void onSuccess(ListSearchInfo data) {
					if (req != req_id) {
						return;
					}
					addData(data, data.getData(), list_service);
				}
			});
		}
	}

	private <T> void addData(BaseInfo data, List<T> result, List<T> list) {
		loading = false;
		footer_bar.setVisibility(View.GONE);
		if (data.getResult() == 1 && result != null && result.size() > 0) {
			list.addAll(result);
			page++;
			footer_txt.setText("点击加载更多");
		} else {
			footer_txt.setText(list.isEmpty() ? "附近没有找到" : "没有更多了");
		}
		adapter.notifyDataSetChanged();
	}

	abstract class NearCallBack<T> extends AjaxCallBack<T> {
		final int req = req_id;

		NearCallBack(Class<T> clazz) {
			super(clazz);
		}

		@Override
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			if (req != req_id) {
				return;
			}
			loading = false;
			footer_bar.setVisibility(View.GONE);
			footer_txt.setText("加载失败,点击重试");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.common_title_imageBtn:
			setType("card".equals(type) ? "service" : "card");
			break;
		case R.id.main_fragment_search_footer_layout:
			loadData();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= adapter.getCount()) {
			return;// 加载更多
		}
		Intent intent = new Intent();
		if ("card".equals(type)) {
			ListUserInfo data = new ListUserInfo();
			data.setData(list_user);
			intent.setClass(mApp, SearchListViewPager.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", position);
			bundle.putSerializable("data", data);
			intent.putExtras(bundle);
		} else {
			CompanyInfo info = list_service.get(position);
			intent.setClass(this, BusinessCardInfoActivity.class);
			intent.putExtra("type", "self");
			intent.putExtra("cid", info.getCid());
			intent.putExtra("cName", info.getName());
			intent.putExtra("data", info);
		}
		startActivity(intent);
	}

	class NearAdapter extends BaseAdapter {

		public int getCount() {
			return "card".equals(type) ? list_user.size() : list_service.size();
		}

		public Object getItem(int position) {
			return "card".equals(type) ? list_user.get(position) : list_service.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.near_card_listitem, null);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.near_card_listitem_head);
			TextView name_txt = (TextView) convertView.findViewById(R.id.near_card_listitem_name);
			TextView company_txt = (TextView) convertView.findViewById(R.id.near_card_listitem_company);
			TextView job_txt = (TextView) convertView.findViewById(R.id.near_card_listitem_job);
			TextView desc_txt = (TextView) convertView.findViewById(R.id.near_card_listitem_desc);
			String str_url;
			if ("card".equals(type)) {
				UserInfo user = list_user.get(position);
				name_txt.setText(user.getName());
				company_txt.setText(user.getCompany());
				job_txt.setText(user.getJob());
				desc_txt.setText(user.getDesc());
				str_url = "http://file.example/" + FileUtil.getSeparatePath(user.getUid(), "user") + "s_user_"
						+ user.getUid() + ".jpg?v=" + user.getVersion();
			} else {
				CompanyInfo info = list_service.get(position);
				name_txt.setText(info.getName());
				company_txt.setText("");
				job_txt.setText("");
				desc_txt.setText(info.getDesc());
				str_url = "http://file.example/" + FileUtil.getSeparatePath(info.getCid(), "company") + "s_company_"
						+ info.getCid() + ".jpg?v=" + info.getVersion();
			}
			job_txt.setVisibility("".equals(job_txt.getText().toString()) ? View.GONE : View.VISIBLE);
			head_fb.display(img, str_url, true);
			img.setLayoutParams(params);
			return convertView;
		}
	}
}
