/*
 * Shows a list of teams and opens a team chat when one is tapped. onCreate measures the head image
 * size, builds the team service and the adapter, then wires the views and starts a fetch. The
 * fetch callback saves any returned teams to local storage and replaces the list field with the
 * locally stored teams. The adapter reads that same field, so it is notified after the fetch
 * succeeds. Whenever the loading dialog reports its result, the activity subscribes to team
 * messages.
 */
package net.miralio.view.main;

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
import android.widget.TextView;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.frame.afinal.FinalBitmap;
import net.miralio.frame.afinal.http.AjaxCallBack;
import net.miralio.model.db.TeamInfo;
import net.miralio.model.json.ListTeamInfo;
import net.miralio.service.implement.TeamServicesImpl;
import net.miralio.service.services.MessageManager;
import net.miralio.utils.FileUtil;
import net.miralio.utils.ViewUtil;
import net.miralio.view.BaseActivity;
import net.miralio.view.diyview.LoadingDialog;
import net.miralio.view.info.InfoChatActivity;

public class OurTeamActivity extends BaseActivity implements View.OnClickListener,
								LoadingDialog.OnLoadingDialogResultListener{
	
	@SuppressWarnings("unused")
	private static final String TAG="OurTeamActivity";
	
	private ImageButton 		mHeadLeftBtn,mHeadRightBtn;
	private TextView 			mHeadTitle;
	private ListView 			listView;
	
	private TeamServicesImpl 	mTeamServices;
	private FinalBitmap 		head_fb;
	private int 				width_head;
	/**
	 * Starts empty, so the adapter reports zero rows until the first fetch replaces this field.
	 */
	private List<TeamInfo>		list=new ArrayList<TeamInfo>();
	private LoadingDialog 		load_dialog;
	private MyAdapter			myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.our_team_layout);
		// initSize and initData must run before initView. initView starts the fetch through
		// mTeamServices, and new rows read width_head when they are inflated.
		initSize();
		initData();
		initView();
	}
	
	private void initSize(){
		width_head=ViewUtil.getHeadImgWidth(this);
	}
	
	

	private void initData(){
		
		mTeamServices=TeamServicesImpl.getInstance(mApp);
		head_fb=FinalBitmap.createSmallFB(MApplication.self, FileUtil.getHeadImgDirPath(MApplication.self.userinfo.getUid()));
		head_fb.configLoadfailImage(R.drawable.default_head);
		head_fb.configLoadingImage(R.drawable.default_head);
		myAdapter=new MyAdapter();
	}

	private void initView(){
		
		mHeadLeftBtn=(ImageButton)findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn=(ImageButton)findViewById(R.id.common_title_imageBtn);
		mHeadTitle	=(TextView)findViewById(R.id.common_title_text);
		listView=(ListView)findViewById(R.id.out_team_list_listview);
		
		mHeadRightBtn.setVisibility(View.INVISIBLE);
		mHeadTitle.setText("我们的团队");
		
		mHeadLeftBtn.setOnClickListener(this);
		load_dialog=new LoadingDialog(this);
		load_dialog.setOnLoadingDialogResultListener(this);
		
		// initData has already built the adapter, so this guard only matters if initView runs
		// without it.
		if (myAdapter==null) {
			myAdapter=new MyAdapter();
		}
		listView.setAdapter(myAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id){
				TeamInfo info=list.get(position);
				
				// Opens the chat for the tapped team, passing its cid as the target id and "team"
				// as the target type.
				Intent intent = new Intent(OurTeamActivity.this, InfoChatActivity.class);
		    	intent.putExtra("to_user_id", info.getCid());
		    	intent.putExtra("to_user_name", info.getName());
		    	intent.putExtra("to_user_type", "team");
		    	startActivity(intent);
				// Finishing here means back from the chat does not return to this list.
				finish();
			}
		});
		
		getTeamList();
		
	}
	@Override
	public void onClick(View v) {
		if (v==mHeadLeftBtn) {
			finish();
		}
	}

	
	private void getTeamList(){
		// Dismissing first resets a dialog that may still be showing from an earlier load before
		// it is shown again.
		load_dialog.dismiss();
		load_dialog.show();
		load_dialog.setText("正在加载团队列表");
		mTeamServices.getList(new AjaxCallBack<ListTeamInfo>(ListTeamInfo.class) {

			@Override
			public void onSuccess(ListTeamInfo t) {
				// Result 1 refreshes the rows, -99 shows the logged-out message, and any other
				// code shows a generic failure.
				if (t.getResult() == 1) {
					if (myAdapter==null) {
						myAdapter=new MyAdapter();
					}
					myAdapter.notifyDataSetChanged();
					load_dialog.setFinishSuccess("加载成功", 500);
				} else if (t.getResult()==-99){
				    load_dialog.setFinishFailure(getResources().getString(R.string.common_loginout), 500);
				}else {
					load_dialog.setFinishFailure("加载失败", 500);
				}
			}

			@Override
			public ListTeamInfo doData(ListTeamInfo data) {
				// Teams are saved only for result 1 with a non-empty list. The list is then
				// reloaded from local storage whatever the result, so a result of 1 with zero
				// teams still shows the teams saved earlier.
				if (data.getResult()==1 && data.getData() != null && data.getData().size() > 0) {
					mTeamServices.saveTeamList(data.getData());
				}
				list=mTeamServices.getTeamListByLocal();
				return super.doData(data);
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				// An unresolvable host means no network, so the no-network message is shown
				// without the delay argument the other outcomes pass.
				if (t instanceof UnknownHostException) {
					load_dialog.setFinishFailure(getResources().getString(R.string.common_nonet));
				}else {
					load_dialog.setFinishFailure("加载失败", 500);
				}
				super.onFailure(t, strMsg);
			}
			
		});
	}

	@Override
	public void dialogResult(int tag, int state) {
		// Runs for every tag and state the dialog reports, so the team subscription is made
		// whether the load succeeded or failed.
		MessageManager.instance(mApp).subcribeTeam();
	}
	
	/**
	 * Each method reads the outer list field at call time, so after doData reassigns it,
	 * notifyDataSetChanged makes the rows reflect the new list.
	 */
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids shift when the list is reloaded.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TeamInfo info=list.get(position);
			ViewHolder holder=null;
			if (convertView==null) {
				holder=new ViewHolder();
				convertView=getLayoutInflater().inflate(R.layout.out_team_list_item, null);
				holder.headImage=(ImageView)convertView.findViewById(R.id.our_team_head_image);
				holder.nameView=(TextView)convertView.findViewById(R.id.our_team_name);
				holder.unCount=(TextView)convertView.findViewById(R.id.our_team_unread_tv);
				
				// Sizing happens once per inflated row, and recycled rows keep it. The cast
				// requires the head image's parent in the row layout to be a LinearLayout.
				LinearLayout.LayoutParams param=(LinearLayout.LayoutParams) holder.headImage.getLayoutParams();
				
				param.width=width_head;
				param.height=width_head;
				holder.headImage.setLayoutParams(param);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}
			
			holder.nameView.setText(info.getName());
			// Both branches set visibility because a recycled row may still show the badge left
			// over from a team with a different unread count.
			if (info.getUnreadCount()==0) 
				holder.unCount.setVisibility(View.GONE);
			else {
				holder.unCount.setText(info.getUnreadCount()+"");
				holder.unCount.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		private final class ViewHolder{
			ImageView headImage;
			TextView nameView,unCount;
		}
	}
}
