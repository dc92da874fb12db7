/*
 * One onboarding page whose image pair is chosen by the index passed to instance, 1 to 5. The
 * views are looked up in onCreateView and styled in onActivityCreated, which runs afterwards. The
 * last page also shows a next button. That button records onboarding as done and asks the hosting
 * GuideActivity, through its static reference, to move on to the entry screen.
 */
package net.miralio.view.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.miralio.R;
import net.miralio.base.MApplication;

public class GuideMiddleFragment extends Fragment{
	
	private int index;

	private MApplication mApp;
	private LayoutInflater inflater;
	
	private ImageView img,bottom_img,next_img;

	public static GuideMiddleFragment instance(int index){ 
		GuideMiddleFragment fragment = new GuideMiddleFragment();
        Bundle buld = new Bundle();
        buld.putInt("index", index);
        fragment.setArguments(buld);
        return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments holds the index only when the fragment was built through instance.
		index = getArguments().getInt("index");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		mApp = (MApplication)this.getActivity().getApplication();
		
		View view = inflater.inflate(R.layout.guide_middle_layout
				, null);
		img = (ImageView)view.findViewById(R.id.guide_middle_img);
		bottom_img = (ImageView)view.findViewById(R.id.guide_middle_bottom_img);
		next_img = (ImageView)view.findViewById(R.id.guide_middle_next_img);
		
		next_img.setOnClickListener(new NextOnListener());
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Index 1 shows the guide_fragment2 images, so each drawable number is one above the
		// index; only index 5 makes the next button visible.
		switch(index){
		case 1:
			img.setBackgroundResource(R.drawable.guide_fragment2_img);
			bottom_img.setBackgroundResource(R.drawable.guide_fragment2_bottom_img);
			break;
			
		case 2:
			img.setBackgroundResource(R.drawable.guide_fragment3_img);
			bottom_img.setBackgroundResource(R.drawable.guide_fragment3_bottom_img);
			break;

		case 3:
			img.setBackgroundResource(R.drawable.guide_fragment4_img);
			bottom_img.setBackgroundResource(R.drawable.guide_fragment4_bottom_img);
			break;
			
		case 4:
			img.setBackgroundResource(R.drawable.guide_fragment5_img);
			bottom_img.setBackgroundResource(R.drawable.guide_fragment5_bottom_img);
			break;
			
		case 5:
			img.setBackgroundResource(R.drawable.guide_fragment6_img);
			bottom_img.setBackgroundResource(R.drawable.guide_fragment6_bottom_img);
			next_img.setVisibility(View.VISIBLE);
			break;
		}
		initSize();
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Width is the screen width minus a tenth of it, and height keeps a 610:657 ratio. For
	 * example, 720 px gives 648 wide and 648*657/610 = 697 high after truncation.
	 */
	private void initSize(){
		int screen_width = mApp.screenW;
		int screenH = mApp.screenH;
		int img_width = screen_width-(int)(screen_width/10.0);
		int img_height = (int)((screen_width-screen_width/10.0)*657
				/610);
		LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams(img_width,img_height);
		img.setLayoutParams(params);
	}
	
	class NextOnListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			// The flag is written again before leaving. If the guide screen is already gone its
			// static reference is null, and nothing else happens.
			mApp.sp.edit().putBoolean("is_first_user", false).commit();
			if(GuideActivity.self!=null){
				GuideActivity.self.quitActivity();
			}
		}
		
	}
}
