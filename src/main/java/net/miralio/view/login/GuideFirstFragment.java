/*
 * Single onboarding page that shows one fixed image and resizes it from the screen width stored on
 * the application object.
 */
package net.miralio.view.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.miralio.R;
import net.miralio.base.MApplication;

public class GuideFirstFragment extends Fragment{
	private int index;
	private MApplication mApp;
	private LayoutInflater inflater;
	
	private ImageView img;

	/**
	 * Stores the index in the argument bundle so onCreate can read it back, also after the
	 * fragment is recreated.
	 */
	public static GuideFirstFragment instance(int index){ 
		GuideFirstFragment fragment = new GuideFirstFragment();
        Bundle buld = new Bundle();
        buld.putInt("index", index);
        fragment.setArguments(buld);
        return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		index = getArguments().getInt("index");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		mApp = (MApplication)this.getActivity().getApplication();
		
		View view = inflater.inflate(R.layout.guide_first_layout
				, null);
		img = (ImageView)view.findViewById(R.id.guide_first_img);
		img.setBackgroundResource(R.drawable.guide_img1);
		initSize();
		
		return view;
	}
	
	/**
	 * Resizes only when 85% of the screen width is under 610 px, which holds for screens narrower
	 * than 718 px. For example, a width of 480 gives 408 wide and (480-48)*657/610 = 465 high.
	 * Wider screens keep the layout's own size.
	 */
	private void initSize(){
		int screen_width = mApp.screenW;
		int img_width = (int)(screen_width*0.85);
		if(img_width<610){
			int img_height = (int)((screen_width-screen_width/10.0)*657
					/610);
			LinearLayout.LayoutParams params = 
				new LinearLayout.LayoutParams(img_width,img_height);
			img.setLayoutParams(params);
		}
	}
}
