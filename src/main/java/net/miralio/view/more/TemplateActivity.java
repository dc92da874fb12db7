package net.miralio.view.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.miralio.R;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.json.ListTemplate;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.FileUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;

/**
 * 名片模板:按分类分页显示,选中一个后返回 tid
 */
public class TemplateActivity extends BaseActivity implements View.OnClickListener {

	private ViewPager pager;
	private TextView[] tag_txts = new TextView[4];
	private TemplatePage[] pages = new TemplatePage[4];
	private String[] types;
	private String str_tid;

	private UserServices uservices;
	private FinalBitmap fb;
	private int item_height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_template_layout);
		initTitle();
		uservices = new UserServicesImpl(mApp);
		fb = FinalBitmap.createMiddleFB(mApp, FileUtil.getCardImgDirPath(mApp.userinfo.getUid()));
		fb.configLoadfailImage(R.drawable.card_edit_template_icon);
		// 名片 5:3,两列
		item_height = (int) (mApp.screenW / 2.0 * 3 / 5) + ViewUtil.dip2px(this, 30);
		str_tid = getIntent().getStringExtra("tid");
		types = getResources().getStringArray(R.array.template_tags);

		int[] tag_ids = { R.id.template_tag1, R.id.template_tag2, R.id.template_tag3, R.id.template_tag4 };
		List<View> views = new ArrayList<View>();
		for (int i = 0; i < 4; i++) {
			tag_txts[i] = (TextView) findViewById(tag_ids[i]);
			tag_txts[i].setTag(i);
			tag_txts[i].setOnClickListener(this);
			pages[i] = new TemplatePage(types[i]);
			views.add(pages[i].view);
		}
		pager = (ViewPager) findViewById(R.id.template_pager);
		pager.setAdapter(new TemplatePagerAdapter(views));
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTag(position);
			}
		});
		selectTag(0);
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		handle_btn.setBackgroundResource(R.drawable.common_finish_icon);
		title_txt.setText(getResources().getString(R.string.template_title));
	}

	/** 切换分类,第一次进入时加载 */
	private void selectTag(int index) {
		for (int i = 0; i < 4; i++) {
			tag_txts[i].setTextColor(getResources().getColor(i == index ? R.color.blue : R.color.txt_color2));
		}
		if (pages[index].page == 1 && pages[index].list.isEmpty()) {
			pages[index].load();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		case R.id.common_title_imageBtn:
			if (str_tid == null || "".equals(str_tid)) {
				Toast.makeText(this, "请选择名片模板", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent data = new Intent();
			data.putExtra("tid", str_tid);
			setResult(RESULT_OK, data);
			finish();
			break;
		default:
			pager.setCurrentItem((Integer) v.getTag());
			break;
		}
	}

	/**
	 * 一个分类的模板页
	 */
	class TemplatePage extends BaseAdapter implements View.OnClickListener, AdapterView.OnItemClickListener {
		View view;
		GridView gridview;
		ProgressBar footer_probar;
		TextView footer_txt;
		String type;
		int page = 1;
		boolean loading;
		@SuppressWarnings("rawtypes")
		List<Map> list = new ArrayList<Map>();

		TemplatePage(String type) {
			this.type = type;
			view = getLayoutInflater().inflate(R.layout.template_viewitem, null);
			gridview = (GridView) view.findViewById(R.id.template_viewitem_gridview);
			footer_probar = (ProgressBar) view.findViewById(R.id.template_viewitem_footer_probar);
			footer_txt = (TextView) view.findViewById(R.id.template_viewitem_footer_txt);
			view.findViewById(R.id.template_viewitem_footer_layout).setOnClickListener(this);
			gridview.setAdapter(this);
			gridview.setOnItemClickListener(this);
		}

		void load() {
			if (loading) {
				return;
			}
			loading = true;
			footer_probar.setVisibility(View.VISIBLE);
			footer_txt.setText("正在加载......");
			uservices.getCardTemplate(mApp, type, page, new AjaxCallBack<ListTemplate>(ListTemplate.class) {
				@Override
				public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					loading = false;
					footer_probar.setVisibility(View.GONE);
					footer_txt.setText("加载失败,点击重试");
				}

				@Override
				public void onSuccess(ListTemplate data) {
					loading = false;
					footer_probar.setVisibility(View.GONE);
					if (data.getResult() == 1 && data.getData() != null && data.getData().size() > 0) {
						list.addAll(data.getData());
						page++;
						footer_txt.setText("点击加载更多");
					} else {
						footer_txt.setText("没有更多模板了");
					}
					notifyDataSetChanged();
					// GridView 在 ScrollView 中,按行数撑开高度
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridview.getLayoutParams();
					params.height = (list.size() + 1) / 2 * item_height;
					gridview.setLayoutParams(params);
				}
			});
		}

		@Override
		public void onClick(View v) {
			load();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			str_tid = String.valueOf(list.get(position).get("tid"));
			for (TemplatePage p : pages) {
				p.notifyDataSetChanged();
			}
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.template_listitem_layout, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, item_height));
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.template_listitem_img);
			TextView name_txt = (TextView) convertView.findViewById(R.id.template_listitem_name);
			TextView select_txt = (TextView) convertView.findViewById(R.id.template_listitem_txt);
			Map<?, ?> map = list.get(position);
			name_txt.setText(String.valueOf(map.get("name")));
			fb.display(img, String.valueOf(map.get("img")));
			select_txt.setVisibility(String.valueOf(map.get("tid")).equals(str_tid) ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}

	class TemplatePagerAdapter extends PagerAdapter {
		private List<View> views;

		TemplatePagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}
	}
}
