package net.miralio.view.diyview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import net.miralio.R;

/**
 * 文字轮换控件: next() 之后的 setText 以向上滚动的动画切换
 * 字号取自属性 auto3d_textSize
 */
public class AutoTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {

	private float textSize;
	private Animation in = slide(1f, 0f), out = slide(0f, -1f);

	public AutoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.auto3d);
		textSize = a.getDimension(R.styleable.auto3d_textSize, 15 * getResources().getDisplayMetrics().scaledDensity);
		a.recycle();
		setFactory(this);
	}

	@Override
	public View makeView() {
		TextView t = new TextView(getContext());
		t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		t.setSingleLine(true);
		t.setEllipsize(TextUtils.TruncateAt.END);
		return t;
	}

	/** 下一条: 新文字自下而上滚入 */
	public void next() {
		setInAnimation(in);
		setOutAnimation(out);
	}

	private static Animation slide(float fromY, float toY) {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		a.setDuration(400);
		return a;
	}
}
