package net.miralio.view.diyview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

import net.miralio.model.db.UserInfo;
import net.miralio.view.more.CardInfoActivity;

/**
 * 自动轮播的横幅: 子视图(图片)每 3 秒向左滑入下一张, 点击某张打开对应用户的名片
 */
public class SlidingSwitcherView extends ViewFlipper {

	private int userCount; // 已设置用户的图片数

	public SlidingSwitcherView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInAnimation(slide(1f, 0f));
		setOutAnimation(slide(0f, -1f));
		setFlipInterval(3000);
		setAutoStart(true);
	}

	private Animation slide(float fromX, float toX) {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
		a.setDuration(500);
		return a;
	}

	/** 依次为每张图片设置对应的用户 */
	public void setUser(final UserInfo user) {
		View child = getChildAt(userCount++ % getChildCount());
		child.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), CardInfoActivity.class);
				intent.putExtra("uid", user.getUid());
				intent.putExtra("data_type", "get");
				getContext().startActivity(intent);
			}
		});
	}
}
