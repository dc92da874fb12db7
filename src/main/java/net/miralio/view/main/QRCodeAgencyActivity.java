/*
 * Shows the web page for a scanned agency or product code, loading the URL that the scanner passed
 * with JavaScript enabled. The title button shares a string resource followed by that URL, and the
 * two bottom layouts open the agency list and the report screen. Both pass on the qid and type
 * taken from the launching intent.
 */
package net.miralio.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import net.miralio.R;
import net.miralio.base.MApplication;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;

public class QRCodeAgencyActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout agency_layout, report_layout;
	private WebView webview;
	private MApplication mApp;
	
	private String qid, type, url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_agency_layout);
		initView();
	}

	private void initView() {
		initTitle();
		
		mApp = (MApplication) getApplication();
		// All three extras are set by the scanner screen from the parsed scan URL; url already
		// ends in "&c".
		qid = getIntent().getStringExtra("qid");
		type = getIntent().getStringExtra("type");
		url = getIntent().getStringExtra("url");
		agency_layout = (LinearLayout) findViewById(R.id.qrcode_detail_agency_layout);
		report_layout = (LinearLayout) findViewById(R.id.qrcode_detail_report_layout);
		webview = (WebView) findViewById(R.id.qrcode_detail_webview);

		agency_layout.setOnClickListener(this);
		report_layout.setOnClickListener(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);
	}

	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setOnClickListener(this);
		// The title button is turned into a share button for this screen.
		handle_btn.setBackgroundResource(R.drawable.agency_share_icon);
		title_txt.setText(getResources().getString(R.string.qrcode_agency_title));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			this.finish();
			break;
		case R.id.common_title_imageBtn:
			
			String str_share = getResources().getString(R.string.agency_share_txt);
			// The shared text is the string resource followed directly by the page URL, with
			// nothing between them.
			str_share += url;
			SystemUtil.openSystemShare(this, str_share);
			break;
		case R.id.qrcode_detail_agency_layout:
			MobclickAgent.onEvent(this, "kq_sell_card");
			Intent intent = new Intent();
			intent.setClass(this, AgencyListActivity.class);
			intent.putExtra("type", type);
			// The agency list receives the code id under the key "tid", not "qid".
			intent.putExtra("tid", qid);
			startActivity(intent);
			break;
		case R.id.qrcode_detail_report_layout:
			MobclickAgent.onEvent(this, "ka_report");
			Intent report_intent = new Intent();
			report_intent.setClass(this, ReportActivity.class);
			report_intent.putExtra("type", type);
			// The report screen receives the same code id under the key "uid".
			report_intent.putExtra("uid", qid);
			startActivity(report_intent);
			break;
		default:
			break;
		}
	}
}
