package net.miralio.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.miralio.R;
import net.miralio.model.other.PinyinComparator;
import net.miralio.model.other.SortModel;
import net.miralio.utils.CharacterParser;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.SideBarView;

/**
 * 选择国家和地区(区号),返回 zone_no / zone_desc
 */
public class SelectZoneActivity extends BaseActivity implements View.OnClickListener {

	private ListView listview;
	private SideBarView sideBar;
	private ZoneAdapter adapter;

	private String[] zone_desc, zone_no;
	private List<SortModel> list_data = new ArrayList<SortModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_zone_layout);
		initTitle();
		initView();
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText("选择国家和地区");
	}

	private void initView() {
		listview = (ListView) findViewById(R.id.select_zone_listview);
		sideBar = (SideBarView) findViewById(R.id.select_zone_sidrbar);
		sideBar.setTextView((TextView) findViewById(R.id.select_zone_dialog));

		zone_desc = getResources().getStringArray(R.array.country_zone_desc);
		zone_no = getResources().getStringArray(R.array.country_zone_no);
		CharacterParser characterParser = CharacterParser.getInstance();
		for (int i = 0; i < zone_desc.length; i++) {
			SortModel sort = new SortModel();
			sort.setName(zone_desc[i]);
			sort.setOther(i + "");
			String letter = characterParser.getSelling(zone_desc[i]).substring(0, 1).toUpperCase();
			sort.setSortLetters(letter.matches("[A-Z]") ? letter : "#");
			list_data.add(sort);
		}
		Collections.sort(list_data, new PinyinComparator());

		adapter = new ZoneAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = Integer.parseInt(list_data.get(position).getOther());
				Intent data = new Intent();
				data.putExtra("zone_no", zone_no[index]);
				data.putExtra("zone_desc", zone_desc[index]);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		sideBar.setOnTouchingLetterChangedListener(new SideBarView.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listview.setSelection(position);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.common_layout_backBtn) {
			finish();
		}
	}

	class ZoneAdapter extends BaseAdapter {

		public int getCount() {
			return list_data.size();
		}

		public Object getItem(int position) {
			return list_data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/** 该字母首次出现的位置 */
		public int getPositionForSection(char section) {
			for (int i = 0; i < list_data.size(); i++) {
				if (list_data.get(i).getSortLetters().charAt(0) == section) {
					return i;
				}
			}
			return -1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.select_zone_listitem, null);
			}
			TextView letter_txt = (TextView) convertView.findViewById(R.id.select_zone_listitem_letter);
			TextView desc_txt = (TextView) convertView.findViewById(R.id.select_zone_listitem_desc);
			TextView no_txt = (TextView) convertView.findViewById(R.id.select_zone_listitem_no);
			SortModel sort = list_data.get(position);
			// 每组第一项显示字母
			if (position == getPositionForSection(sort.getSortLetters().charAt(0))) {
				letter_txt.setVisibility(View.VISIBLE);
				letter_txt.setText(sort.getSortLetters());
			} else {
				letter_txt.setVisibility(View.GONE);
			}
			desc_txt.setText(sort.getName());
			no_txt.setText("+" + zone_no[Integer.parseInt(sort.getOther())]);
			return convertView;
		}
	}
}
