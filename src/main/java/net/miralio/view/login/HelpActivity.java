/*
 * Shows a web page in a WebView under a title bar, choosing the page from the type extra: three
 * fixed site pages, or, for "web", a URL and title supplied by the caller. An unknown or missing
 * type leaves both as empty strings. Any exception during setup or loading is caught and ignored,
 * leaving the screen open.
 */
package net.miralio.view.login;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import net.miralio.R;
import net.miralio.view.BaseActivity;

public class HelpActivity extends BaseActivity implements OnClickListener{
	private String type,str_url="",str_title = "";
	private WebView webview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
		type = getIntent().getStringExtra("type");
		
		if("help".equals(type)){
			str_url = "http://www.site.example/pages/help.html";
			str_title = "帮助";
		}else if("protocol".equals(type)){
			str_url = "http://www.site.example/pages/service.html";
			str_title = "服务协议";
		}else if("policy".equals(type)){
			str_url = "http://www.site.example/pages/privacy.html";
			str_title = "隐私政策";
		}else if("web".equals(type)){
			// Either extra may be absent, in which case the URL or title becomes null.
			str_url = getIntent().getStringExtra("web_url");
			str_title = getIntent().getStringExtra("web_name");
		}
		try{
			initView();	
			loadData();
		}catch(Exception e){
			
		}
	}
	
	private void initView(){
		initTitle();
		
		webview = (WebView)findViewById(R.id.help_webView);
		WebSettings set = webview.getSettings();
		set.setDefaultTextEncodingName("utf-8");
		// Scripts, and windows opened by scripts, are enabled for the loaded page.
		set.setJavaScriptEnabled(true);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
	}
	
	private void initTitle(){
		// These title-bar fields are inherited; the right-hand button is hidden because this
		// screen has no action.
		back_btn = (ImageButton)findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton)findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView)findViewById(R.id.common_title_text);
		
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText(str_title);
	}
	
	private void loadData() throws UnsupportedEncodingException{
		webview.loadUrl(str_url);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.common_layout_backBtn:
			finish();
			break;
		}
	}
}
