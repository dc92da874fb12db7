/*
 * Shows one business opportunity as a web page with JavaScript enabled. The title extra sets the
 * header text, and the id extra completes the page address. The title-bar button shares that
 * address and the title through the system share sheet.
 */
package net.miralio.view.main;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import net.miralio.R;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;

public class BusinessDetailActivity extends BaseActivity implements View.OnClickListener {
	private String str_title, str_id, str_url;
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_opp_detail_layout);
		// initTitle must run first because initView writes into title_txt, which initTitle looks
		// up.
		initTitle();
		initView();
	}
	
	private void initView(){
		str_title = getIntent().getStringExtra("title");
		str_id = getIntent().getStringExtra("id");
		title_txt.setText(str_title);
		webview = (WebView) findViewById(R.id.businss_opp_detail_webview);
		WebSettings set = webview.getSettings();
		set.setDefaultTextEncodingName("utf-8");
		set.setJavaScriptEnabled(true);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		str_url = "http://public.namecard.example/Sundry/commerce/id/"+str_id;
		webview.loadUrl(str_url);
	}

	/** 添加标题布局 */
	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);

		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);

		handle_btn.setBackgroundResource(R.drawable.business_detail_icon);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			finish();
			break;
		
		case R.id.common_title_imageBtn:
			// The shared text is the page address, a space, then the title.
			SystemUtil.openSystemShare(BusinessDetailActivity.this, str_url+" "+str_title);
			break;
		}

	}

}
