/*
 * Builds a modal dialog from one layout, with a cancel button always present and setters that
 * reveal a title, a message and a confirm button. The constructor inflates the layout, hides the
 * optional parts and turns off cancelling, so back presses and outside touches do not close the
 * dialog; only its buttons or an explicit dismiss do. Each setter returns the dialog, so calls can
 * be chained before show. The cancel listener receives -1 and the confirm listener receives the
 * edit field's text.
 */
package net.miralio.view.diyview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.miralio.R;
import net.miralio.utils.ViewUtil;

public class CommonDialog extends Dialog {

    private Activity mContext;
    private View mView;
    private CommanDialogSelectListener listener;
    int height;

    public CommonDialog(Activity context) {
        super(context, R.style.BaseDialog);
        mContext = context;
        loadView();
    }

    private void loadView() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.common_dialog_layout, null, false);
        int width = ViewUtil.getScreenWidth(mContext);
        height = ViewUtil.getScreenHeight(mContext);
        // The width is two-thirds of the screen: for 1000 px, 2000 / 3.0 is 666.67, which the cast
        // truncates to 666.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) (width * 2 / 3.0), ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(mView, params);
        mView.findViewById(R.id.common_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cancel listener is optional, and the dialog closes whether one was set or
                // not.
                if (listener != null) {
                    listener.select(-1);
                }
                dismiss();
            }
        });
        // These parts start hidden, so a bare dialog shows only the cancel button until setSureBtn
        // or setMessageString reveals more.
        mView.findViewById(R.id.common_dialog_edit_layout).setVisibility(View.GONE);
        mView.findViewById(R.id.common_dialog_sure_btn).setVisibility(View.GONE);
        mView.findViewById(R.id.common_dialog_txt_layout).setVisibility(View.GONE);
        mView.findViewById(R.id.common_dialog_txt_tv).setVisibility(View.GONE);
        setCancelable(false);
    }
    
    public CommonDialog setCancelClickListener(CommanDialogSelectListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Sets the label only for non-null text; on click the confirm button passes the edit field's
     * current text as a String and then closes the dialog.
     */
    public CommonDialog setSureBtn(String text, final CommanDialogClickListener listener) {
        if (mView != null) {
            mView.findViewById(R.id.common_dialog_cancel_layout).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.common_dialog_sure_btn).setVisibility(View.VISIBLE);
            if (text != null) {
                ((TextView) mView.findViewById(R.id.common_dialog_sure_btn)).setText(text);
            }
            mView.findViewById(R.id.common_dialog_sure_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText text = (EditText) mView.findViewById(R.id.common_dialog_edit);
                    if (listener != null) {
                        listener.clicked(text.getText().toString());
                    }
                    dismiss();
                }
            });

        }
        return this;
    }

    public interface CommanDialogClickListener {
        public void clicked(Object bean);
    }

    private void setWindowAnimations(int AnimationsId) {
        getWindow().setWindowAnimations(AnimationsId);
    }

    /**
     * Hides only the button, so its surrounding layout keeps its visibility.
     */
    public CommonDialog hideCancelBtn() {
        if (mView != null) {
            mView.findViewById(R.id.common_dialog_cancel_btn).setVisibility(View.GONE);
        }
        return this;
    }

    public CommonDialog hideSureBtn() {
        if (mView != null) {
            mView.findViewById(R.id.common_dialog_sure_btn).setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Runs on every dismissal, whether from either button or from any other dismiss call.
     */
    public CommonDialog setLifeListener(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }
    
    public CommonDialog setTitleString(String text){
    	if (mView != null) {
    		mView.findViewById(R.id.common_dialog_title_layout).setVisibility(View.VISIBLE);
    		TextView title = (TextView) mView.findViewById(R.id.common_dialog_title_tv);
    		title.setText(text);
    	}
    	return this;
    }
    
    /**
     * Both the container and the text view start hidden, so both must be made visible.
     */
    public CommonDialog setMessageString(String text){
    	if (mView != null) {
    		mView.findViewById(R.id.common_dialog_txt_layout).setVisibility(View.VISIBLE);
    		mView.findViewById(R.id.common_dialog_txt_tv).setVisibility(View.VISIBLE);
    		TextView title = (TextView) mView.findViewById(R.id.common_dialog_txt_tv);
    		title.setText(text);
    	}
    	return this;
    }

	public interface CommanDialogSelectListener {
        public void select(int position);
    }
}
