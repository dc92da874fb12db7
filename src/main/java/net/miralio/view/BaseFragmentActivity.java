package net.miralio.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import net.miralio.base.AppManager;
import net.miralio.base.MApplication;

/**
 * Fragment 界面基类；入 AppManager 栈，供 isActivityRun(InfoChatActivity.class) 判断
 */
public class BaseFragmentActivity extends FragmentActivity {

	protected MApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MApplication) getApplication();
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}
}
