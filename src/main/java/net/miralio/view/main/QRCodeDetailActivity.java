/*
 * Shows a decoded scan that matched none of the known prefixes, as the barcode bitmap and its
 * text, both read from the intent extras. If the text contains "http", it is underlined, and
 * tapping it opens a confirm dialog whose open button hands the text to SystemUtil.openUrl.
 */
package net.miralio.view.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.miralio.R;
import net.miralio.utils.SystemUtil;
import net.miralio.view.BaseActivity;

public class QRCodeDetailActivity extends BaseActivity implements View.OnClickListener {

	private LayoutInflater inflater;
	private ImageView result_img;
	private TextView result_txt;
	
	private Bitmap result_bm;
	private String str_result;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_detail_layout);
		initView();
	}

	private void initView() {
		initTitle();
		
		inflater = getLayoutInflater();
		result_img = (ImageView) findViewById(R.id.qrcode_detail_result_img);
		result_txt = (TextView) findViewById(R.id.qrcode_detail_result_txt);
		result_txt.setOnClickListener(this);
		
		result_bm = (Bitmap) getIntent().getParcelableExtra("result_bm");
		str_result = getIntent().getStringExtra("str_result");
		
		// Either extra may be absent; each view is only filled when its value arrived.
		if (result_bm != null) result_img.setImageBitmap(result_bm);
		if (str_result != null) {
			result_txt.setText(str_result);
			
			// The check finds "http" anywhere in the text, not only at the start.
			if (str_result.contains("http")) {
				// setFlags replaces the paint's flags with just the underline flag.
				result_txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			}
		}
	}
	
	private void initTitle() {
		back_btn = (ImageButton) findViewById(R.id.common_layout_backBtn);
		handle_btn = (ImageButton) findViewById(R.id.common_title_imageBtn);
		title_txt = (TextView) findViewById(R.id.common_title_text);
		back_btn.setOnClickListener(this);
		handle_btn.setVisibility(View.INVISIBLE);
		title_txt.setText("扫描结果");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_layout_backBtn:
			this.finish();
			break;
		case R.id.qrcode_detail_result_txt:
			// Same test as initView, so only text that was shown underlined opens the dialog.
			if (str_result.contains("http")) {
				showOpenDialog();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is the Back key; finish() runs first, then the default handling still runs.
		if (keyCode == 4) {
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reuses the register dialog layout: the extra text row is hidden and the phone-number row
	 * shows the question with the scanned text.
	 */
	private void showOpenDialog() {
		final Dialog dialog = new Dialog(this, R.style.BaseDialog);
		View view = inflater.inflate(R.layout.register_dialog_layout, null);
		
		TextView no_txt = (TextView) view.findViewById(R.id.register_dialog_phone_no);
		Button sure_btn = (Button) view.findViewById(R.id.register_dialog_sure);
		Button cancel_btn = (Button) view.findViewById(R.id.register_dialog_cancel);
		TextView title_txt = (TextView) view.findViewById(R.id.register_dialog_title);
		TextView txt = (TextView) view.findViewById(R.id.register_dialog_txt);
		txt.setVisibility(View.GONE);
		title_txt.setText("提示");
		no_txt.setText("是否打开"+str_result+"?");
		sure_btn.setText("打开");
		
		// The dialog is two thirds of the screen width, so a 1080 px screen gives 720 px, and its
		// height wraps the content.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(mApp.screenW*2/3.0), LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		
		sure_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					// Dismissing before opening the URL keeps the dialog from staying on screen
					// behind the next activity.
					dialog.dismiss();
				}
				SystemUtil.openUrl(QRCodeDetailActivity.this, str_result);
			}
		});
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}
}
