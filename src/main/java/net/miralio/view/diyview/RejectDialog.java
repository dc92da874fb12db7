/*
 * Activity telling the user that the account was signed in on another device. It puts the "device"
 * intent extra into the warning text, and its button opens the login screen and closes this
 * activity.
 */
package net.miralio.view.diyview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.miralio.R;
import net.miralio.view.login.LoginOldActivity;

public class RejectDialog extends Activity{

	private TextView warn_txt;
	private Button login_btn;
	
	private String str_device;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reject_dialog_layout);
		// If the extra is absent, this is null and the concatenated warning shows the text "null".
		str_device = getIntent().getStringExtra("device");
		
		login_btn = (Button)findViewById(R.id.reject_dialog_btn);
		warn_txt = (TextView)findViewById(R.id.reject_dialog_txt);
		
		warn_txt.setText("该账号已经在另外一台"+str_device+"设备上登录，请重新登录");
		
		login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(RejectDialog.this, LoginOldActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
}
