/*
 * Shows a web page full screen: onCreate reads the URL and title from the web_url and web_name
 * extras of the launching intent, then initView sets up the header and loads the URL into the
 * WebView. The back button closes the activity, the right header button is hidden, and the loading
 * spinner disappears once the page finishes.
 */
package net.miralio.view.com;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.miralio.R;
import net.miralio.utils.Ulog;
import net.miralio.view.BaseActivity;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "WebViewActivity";
	private WebView webview ;
	private String type , str_url = "" ,str_title = "";
	// header
	private ImageButton mHeadLeftBtn, mHeadRightBtn;
	private TextView mHeadTitle;
	private ProgressBar pb ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout);
		try {
			// getStringExtra returns null for an absent extra, which replaces the empty-string
			// defaults.
			str_url = getIntent().getStringExtra("web_url");
			str_title = getIntent().getStringExtra("web_name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Ulog.i(TAG, str_url);

		initView();
	}

	private void initView() {
		// TOP TITLE
		mHeadLeftBtn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		mHeadRightBtn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		mHeadTitle = (TextView) findViewById(R.id.common_title_text);
		pb = (ProgressBar)findViewById(R.id.common_title_loading_pb);
		//BOTTOM
		webview = (WebView)findViewById(R.id.common_web_view);

		mHeadLeftBtn.setOnClickListener(this);
		mHeadRightBtn.setVisibility(View.GONE);
		mHeadTitle.setText(str_title);
		webview.setWebChromeClient(new WebChromeClient());
		// Setting a WebViewClient keeps link navigation inside this WebView; page completion only
		// hides the spinner, and no code here shows it again for later pages.
		webview.setWebViewClient(new WebViewClient(){
			public void onPageFinished(WebView view, String url) {
				pb.setVisibility(View.GONE);
			};
		});
		webview.loadUrl(str_url);


	}

	private void initData() {

	}
	@Override
	public void onClick(View v) {
		if (v == mHeadLeftBtn) {
			finish();
		}
	}


}
