/*
 * Lists the users linked to a trade entry. On creation it reads the type and tid extras, shows a
 * loading dialog and requests the users for the path type/tid. The callback replaces the list data
 * and attaches the adapter. The adapter renders each row with name, job, company and a head image
 * loaded through a small bitmap loader, sized by layout parameters computed once from the screen
 * width. Tapping a row opens the card screen in check mode with that user's data.
 */
package net.miralio.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.FriendInfo;
import net.miralio.model.json.ListFriendInfo;
import net.miralio.service.implement.CompanyServicesImpl;
import net.miralio.service.interfaces.CompanyServices;
import net.miralio.utils.FileUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.more.CardInfoActivity;

/** 代理列表页 */
public class AgencyListActivity extends BaseActivity implements View.OnClickListener, LoadingDialog.OnLoadingDialogResultListener {
	
	private CompanyServices cservices;

	private LoadingDialog load_dialog;
	
	private MApplication mApp;
	private LayoutInflater inflater;
	private String type, qid;

	private ListView listview;
	
	/**
	 * Starts empty and is replaced wholesale by the server's list on success. The adapter reads it
	 * directly and is only attached after that replacement.
	 */
	private List<FriendInfo> list_data;

	private MyAdapter adapter;

	/** 请求头像对象 */
	private FinalBitmap head_fb;
	
	private LinearLayout.LayoutParams layout_params, select_params;
	private FrameLayout.LayoutParams head_params;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agency_list_layout);
		// initView must run before initSize because it assigns mApp, whose screen width initSize
		// reads.
		initView();
		initSize();
		initTitle();
	}
	
	private void initView(){
		
		mApp = (MApplication) getApplication();
		inflater = getLayoutInflater();
		cservices = CompanyServicesImpl.getInstance(mApp);
		qid = getIntent().getStringExtra("tid");
		type = getIntent().getStringExtra("type");
		listview = (ListView) findViewById(R.id.agency_list_listview);
		listview.setOnItemClickListener(new ListItemOnListener());
		load_dialog = new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
		
		// Head images go under a directory tied to the logged-in user's uid, so mApp.userinfo must
		// be set when this screen opens. Failed loads show the default head.
		head_fb = FinalBitmap.createSmallFB(mApp, FileUtil.getHeadImgDirPath(mApp.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		list_data = new ArrayList<FriendInfo>();
		
		load_dialog.show();
		load_dialog.setText("获取数据");
		// The request path joins type and qid with a slash, so type "a" and tid "7" give "a/7".
		// The reply arrives in getTradeUser_cb.
		cservices.getTradeUser(mApp, type+"/"+qid, getTradeUser_cb);
	}
	
	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(getResources().getString(R.string.agency_list_title));
	}
	
	private void initSize(){
		// Heads take a fifth of the screen width and the select mark a third of that. The head
		// area adds half the mark, so a 720-pixel screen gives 144, 48 and 144 + 24 = 168.
		int head_width = (int) (mApp.screenW / 5.0);
		int select_width = (int) (head_width / 3.0);
		int layout_width = head_width + (int) (select_width / 2.0);

		layout_params = new LinearLayout.LayoutParams(layout_width, LinearLayout.LayoutParams.WRAP_CONTENT);
		head_params = new FrameLayout.LayoutParams(head_width, head_width);
		select_params = new LinearLayout.LayoutParams(select_width, select_width);
	}
	
	AjaxCallBack<ListFriendInfo> getTradeUser_cb = new AjaxCallBack<ListFriendInfo>(ListFriendInfo.class){
		public void onFailure(Throwable t, String strMsg) {
			super.onFailure(t, strMsg);
			// An unknown host is treated as having no network and gets the shared no-network
			// message. Any other failure gets a generic message.
			if(t instanceof UnknownHostException){
				load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
			}else{
				load_dialog.setFinishFailure("获取失败");
			}
		};
		
		public void onSuccess(ListFriendInfo data) {
			// Only a non-null reply with result 1 counts as success. The dialog then closes after
			// 1000 ms and the new list is shown.
			if(data!=null && data.getResult() == 1){
				load_dialog.setFinishSuccess("获取成功", 1000);
				list_data = data.getData();
				adapter = new MyAdapter();
				listview.setAdapter(adapter);
			}else{
				load_dialog.setFinishFailure("获取失败");
			}
		};
	};

	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			return list_data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates and looks up the row views only when there is no recycled row. A recycled
			// row already carries its holder in its tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.recommend_listitem, null);

				viewHolder.letter_txt = (TextView) convertView.findViewById(R.id.recommend_listitem_letter);
				viewHolder.name_txt = (TextView) convertView.findViewById(R.id.recommend_listitem_name);
				viewHolder.job_txt = (TextView) convertView.findViewById(R.id.recommend_listitem_job);
				viewHolder.company_txt = (TextView) convertView.findViewById(R.id.recommend_listitem_company);
				viewHolder.select_img = (ImageView) convertView.findViewById(R.id.recommend_listitem_select);
				viewHolder.head_img = (ImageView) convertView.findViewById(R.id.recommend_listitem_head);
				viewHolder.head_layout = (FrameLayout) convertView.findViewById(R.id.recommend_listitem_head_layout);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			FriendInfo friend = list_data.get(position);

			// The letter and select views are hidden on every row, since this list shows no index
			// letters or selection.
			viewHolder.letter_txt.setVisibility(View.GONE);
			viewHolder.select_img.setVisibility(View.GONE);

			// 工作职位
			viewHolder.job_txt.setText(friend.getJob());

			// 姓名
			viewHolder.name_txt.setText(friend.getName());

			// 公司
			viewHolder.company_txt.setText(friend.getCompany());

			// The head URL combines the uid's separated path with the version as a query value, so
			// a changed version gives a different URL.
			String str_url = "http://file.namecard.example/" + FileUtil.getSeparatePath(friend.getUid(), "user") + "s_user_"
					+ friend.getUid() + ".jpg?v=" + friend.getVersion();
			head_fb.display(viewHolder.head_img, str_url, true);

			// The precomputed sizes are applied every time, so recycled rows keep the same
			// dimensions.
			viewHolder.head_layout.setLayoutParams(layout_params);
			viewHolder.head_img.setLayoutParams(head_params);
			viewHolder.select_img.setLayoutParams(select_params);

			return convertView;
		}

		class ViewHolder {

			TextView company_txt, name_txt, job_txt, letter_txt;
			ImageView select_img, head_img;
			FrameLayout head_layout;

		}
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.common_layout_backBtn:
			finish();
			break;
		}
	}


	@Override
	public void dialogResult(int tag, int state) {
		
	}
	
	class ListItemOnListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position indexes list_data directly, as no header rows are added to the list
			// view.
			FriendInfo friend = list_data.get(position);

			Intent mIntent = new Intent();
			// Passes the whole user as a serializable extra along with the uid. The value "check"
			// in data_type sets the mode the card screen opens in.
			mIntent.setClass(mApp, CardInfoActivity.class);
			mIntent.putExtra("data_type", "check");
			mIntent.putExtra("uid", friend.getUid());
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", friend);
			mIntent.putExtras(bundle);
			startActivity(mIntent);

		}

	}
	
}
