package com.bg.myvpn.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of popups: a PopupWindow around mRootView that closes on a touch outside it.
 */
public class PopupWindows {
	protected PopupWindow mWindow;
	protected View mRootView;

	public PopupWindows(Context context) {
		mWindow = new PopupWindow(context);
	}

	/**
	 * Readies the window before it is shown.
	 */
	protected void preShow() {
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRootView);
	}

	public void setContentView(View root) {
		mRootView = root;
		mWindow.setContentView(root);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mWindow.setOnDismissListener(listener);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
