/*
 * Plays the welcome animation on the splash image and, once it ends, sends the user on by stored
 * state. With no user info in the application it opens the new-login screen. With user info but an
 * empty saved login name it opens the old-login screen. Otherwise it re-initialises the running
 * main screen if one exists. The screen finishes itself after every branch, so it never stays on
 * the back stack.
 */
package net.miralio.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.model.db.UserInfo;
import net.miralio.service.implement.UserServicesImpl;
import net.miralio.service.interfaces.UserServices;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseActivity;
import net.miralio.view.main.MainActivity;

/** 启动页 */
public class WelcomeActivity extends BaseActivity {
	
	private Animation anim;
	private ImageView img;
	private MApplication mApp;
	private static final String TAG = "WelcomeActivity";
	
	private UserInfo userinfo;
	
	private UserServices uservices;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_layout);
		// The application object must be set before initView, which builds the user service from
		// it.
		mApp = (MApplication) getApplication();
		initView();
		Ulog.i(TAG, "onCreate");
	}
	
	private void initView(){
		
		uservices = new UserServicesImpl(mApp);

		anim = AnimationUtils.loadAnimation(this, R.anim.welcome_anim);
		img = (ImageView) findViewById(R.id.welcome_image);
		
		anim.setAnimationListener(new AnimListener());
		img.startAnimation(anim);
		
	}
	
	class AnimListener implements Animation.AnimationListener {

		/**
		 * Runs once the animation stops. The empty-string default means a missing login_name
		 * preference takes the old-login branch.
		 */
		public void onAnimationEnd(Animation arg0) {
			if(mApp.userinfo==null){
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, LoginNewActivity.class);
				intent.putExtra("type", "welcome");
				startActivity(intent);
			}else if("".equals(mApp.sp.getString("login_name", ""))){
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, LoginOldActivity.class);
				startActivity(intent);
			}else{
				// When no main screen instance is alive, this falls back to the new-login screen
				// with the same extra as the no-user case.
				if(MainActivity.self!=null){
					MainActivity.self.initMain();
				}else{
					Intent intent = new Intent();
					intent.setClass(WelcomeActivity.this, LoginNewActivity.class);
					intent.putExtra("type", "welcome");
					startActivity(intent);
				}
			}
			finish();
		}

		public void onAnimationRepeat(Animation animation) {
			
		}

		public void onAnimationStart(Animation animation) {
			
		}
		
	}
}
