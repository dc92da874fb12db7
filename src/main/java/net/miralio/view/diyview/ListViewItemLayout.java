/*
 * A RelativeLayout item that ignores requests to become pressed while its parent View is pressed,
 * so a press on the enclosing list does not also highlight the item; un-pressing always goes
 * through.
 */
package net.miralio.view.diyview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ListViewItemLayout extends RelativeLayout{

	public ListViewItemLayout(Context context) {
		super(context);
	}
	
	public ListViewItemLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ListViewItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	@Override
	public void setPressed(boolean pressed) {
		if(pressed){
			if((getParent() instanceof View)&&((View)getParent()).isPressed())
				return;
			else
				super.setPressed(pressed);
		}else{
			super.setPressed(pressed);
		}
	}

}
