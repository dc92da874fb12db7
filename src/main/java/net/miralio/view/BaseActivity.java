package net.miralio.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import net.miralio.base.MApplication;

/**
 * 普通界面基类：无标题栏，公共标题栏控件
 */
public class BaseActivity extends Activity {

	protected MApplication mApp;
	protected ImageButton back_btn, handle_btn;
	protected TextView title_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mApp = (MApplication) getApplication();
	}
}
