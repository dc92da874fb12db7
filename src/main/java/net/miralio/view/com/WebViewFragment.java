/*
 * Shows a web page inside a fragment: instance packs the URL and title into the fragment's
 * arguments, onCreate unpacks them, and onCreateView inflates the layout and loads the URL.
 */
package net.miralio.view.com;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.miralio.R;

public class WebViewFragment extends Fragment {
	private static final String TAG = "WebViewFragment";
	private WebView webview ;
	private String type , str_url = "" ,str_title = "";

	private View view;
	private LayoutInflater inflater;
	/**
	 * 获得WebViewFragment的实例
	 * @param web_url 要打开的页面
	 * @param web_name 预备  
	 * @return   
	 */
	public static WebViewFragment instance(String web_url,String web_name){
		WebViewFragment fment = new WebViewFragment();
		Bundle buld = new Bundle();
		buld.putString("web_url", web_url);
		buld.putString("web_name", web_name);

		fment.setArguments(buld);


		return fment;

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment built without instance has null arguments; the exception is printed and the
		// empty-string defaults stay.
		try {
			Bundle buld = getArguments();
			str_url = buld.getString("web_url");
			str_title = buld.getString("web_name");
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceStates) {

		this.inflater = inflater;
		view = inflater.inflate(R.layout.web_view_fragment_layout, null);
		webview = (WebView)view.findViewById(R.id.common_web_view);
		// Must come after the findViewById above, because initData uses webview.
		initData();
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	private void initView() {
	}

	/**
	 * The WebViewClient keeps navigation inside this view, and unlike the activity version it has
	 * no spinner to hide, so onPageFinished does nothing.
	 */
	private void initData() {

		webview.setWebChromeClient(new WebChromeClient());
		webview.setWebViewClient(new WebViewClient(){
			public void onPageFinished(WebView view, String url) {
				
			};
		});
		webview.loadUrl(str_url);


	}


}
