/*
 * A progress dialog that shows a spinner and a message, then swaps in a success or failure icon
 * and dismisses itself after a delay. Its views are only created in onCreate, which the first
 * show() triggers, so setText and the setFinish methods must come after show(). Each setFinish
 * call records a state and starts a one-shot timer. On dismissal, onDismiss passes the caller's
 * tag and that state to the listener and then resets the state.
 */
package net.miralio.view.diyview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.miralio.R;
import net.miralio.base.MApplication;

public class LoadingDialog extends Dialog implements DialogInterface.OnDismissListener {

	/* 加载成功 */
	public static final int SUCCESS = 1;
	/* 加载失败 */
	public static final int FAILURE = 2;

	public interface OnLoadingDialogResultListener {
		public void dialogResult(int tag, int state);
	}

	private MApplication mApp;

	private TextView msg_txt;
	private ProgressBar probar;
	private ImageView tag_img;

	private Drawable success_da, fail_da;
	private int tag;
	/**
	 * SUCCESS or FAILURE, or 0 when the dialog is dismissed without a setFinish call first.
	 */
	private int state;
	/**
	 * Side of the square content area, which defaults to half of the application's screenW. It is
	 * read in onCreate, so setWidth only takes effect if called before the first show().
	 */
	private int width;
	private LinearLayout.LayoutParams params;

	private OnLoadingDialogResultListener listener;

	private String message = null;
	/**
	 * Delay in milliseconds before the dialog dismisses itself; the one-argument setFinish methods
	 * use 2000.
	 */
	private int post_time = 0;

	public LoadingDialog(Context context) {
		super(context, R.style.BaseDialog);
		message = "加载中...";
		tag = 0;
		mApp = (MApplication) context.getApplicationContext();
		width = mApp.screenW / 2;
		success_da = context.getResources().getDrawable(
				R.drawable.common_dialog_success_icon);
		fail_da = context.getResources().getDrawable(
				R.drawable.common_dialog_fail_icon);
		params = new LinearLayout.LayoutParams(width, width);
	}

	/**
	 * Unlike the context-only constructor, this one and the next make the dialog non-cancelable
	 * and use selectok as the success icon; the theme argument is not read.
	 */
	public LoadingDialog(Context context, int theme, String message) {
		super(context, R.style.BaseDialog);
		this.message = message;
		this.tag = 0;
		this.setCancelable(false);
		mApp = (MApplication) context.getApplicationContext();
		width = mApp.screenW / 2;
		success_da = context.getResources().getDrawable(
				R.drawable.selectok);
		fail_da = context.getResources().getDrawable(
				R.drawable.common_dialog_fail_icon);
	}

	public LoadingDialog(Context context, String message) {
		super(context, R.style.BaseDialog);
		this.message = message;
		this.tag = 0;
		this.setCancelable(false);
		mApp = (MApplication) context.getApplicationContext();
		width = mApp.screenW / 2;
		
		success_da = context.getResources().getDrawable(
				R.drawable.selectok);
		fail_da = context.getResources().getDrawable(
				R.drawable.common_dialog_fail_icon);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = getLayoutInflater().inflate(
				R.layout.common_loading_layout, null);
		msg_txt = (TextView) view.findViewById(R.id.common_loading_msg);
		probar = (ProgressBar) view.findViewById(R.id.common_loading_probar);
		tag_img = (ImageView) view.findViewById(R.id.common_loading_finish_img);
		msg_txt.setText(message);
		tag_img.setVisibility(View.GONE);
		// Rebuilt here so that a width given through setWidth after construction is applied.
		params = new LinearLayout.LayoutParams(width, width);
		this.setContentView(view, params);
		this.setOnDismissListener(this);
	}
	
	public void setText(String message) {
		// The field keeps the bare text, so a later show() displays it without the appended dots,
		// while the view gets the dotted version now.
		this.message = message;
		message = message+"......";
		msg_txt.setText(message);
	}

	public void setText(int resId) {
		setText(this.getContext().getResources().getString(resId));
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/* 弹这个窗口的父级对象 */
	public void setOnLoadingDialogResultListener(
			OnLoadingDialogResultListener listener) {
		this.listener = listener;
	}

	/* 设置请求对象的标志 */
	public void setTag(int tag) {
		this.tag = tag;
	}

	public void show() {
		// On the first call, super.show() runs onCreate, so the views exist by this point; the
		// reset also brings back the spinner and the stored message when a dialog that ended with
		// an icon is shown again.
		super.show();
		probar.setVisibility(View.VISIBLE);
		tag_img.setVisibility(View.GONE);
		msg_txt.setText(message);
	}

	/* 隐藏正在加载的进度条 */
	public void setFinishSuccess(String msg, int time) {
		this.post_time = time;
		state = SUCCESS;
		probar.setVisibility(View.GONE);
		tag_img.setVisibility(View.VISIBLE);
		tag_img.setBackgroundDrawable(success_da);
		msg_txt.setText(msg);
		closeDialog();
	}

	public void setFinishSuccess(String msg) {
		this.post_time = 2000;
		state = SUCCESS;
		probar.setVisibility(View.GONE);
		tag_img.setVisibility(View.VISIBLE);
		tag_img.setBackgroundDrawable(success_da);
		msg_txt.setText(msg);
		closeDialog();
	}

	public void setFinishFailure(String msg) {
		this.post_time = 2000;
		state = FAILURE;
		probar.setVisibility(View.GONE);
		tag_img.setVisibility(View.VISIBLE);
		tag_img.setBackgroundDrawable(fail_da);
		msg_txt.setText(msg);
		closeDialog();
	}

	public void setFinishFailure(String msg, int time) {
		this.post_time = time;
		state = FAILURE;
		probar.setVisibility(View.GONE);
		tag_img.setVisibility(View.VISIBLE);
		tag_img.setBackgroundDrawable(fail_da);
		msg_txt.setText(msg);
		closeDialog();
	}

	private void closeDialog() {
		// Timer runs the task on its own background thread after post_time ms; cancelling it
		// inside the task ends that thread once the single dismissal has run.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				dismiss();
				t.cancel();
			}
		}, post_time);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (listener != null) {
			listener.dialogResult(tag, state);
		}
		// Cleared so a later dismissal with no setFinish call reports 0.
		state = 0;
	}
}
