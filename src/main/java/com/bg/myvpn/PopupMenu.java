/*
 * A popup window holding three fixed buttons for sign-out, applications and settings. It is shown
 * just below an anchor view, with its right edge lined up to the anchor's right edge. A click on
 * any of the three buttons is forwarded to a single OnActionItemClickListener with the button's id
 * as the action id, and then the popup dismisses itself. The window animation is chosen from
 * mAnimStyle at show time, and an optional bounce animation on the content runs when mAnimateTrack
 * is enabled. setRootViewId builds mRootView and wires the button clicks; the constructor calls
 * it, and show depends on it.
 */
package com.bg.myvpn;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.PopupWindow;

import com.bg.myvpn.widget.PopupWindows;

public class PopupMenu extends PopupWindows implements PopupWindow.OnDismissListener, View.OnClickListener {
	
	public final static int ANIM_GROW_FROM_LEFT 	= 1;
	public final static int ANIM_GROW_FROM_RIGHT 	= 2;
	public final static int ANIM_GROW_FROM_CENTER 	= 3;
	public final static int ANIM_AUTO 				= 4;
	
	/**
	 * When true, show starts mTrackAnim on the content after the window appears; it is false by
	 * default.
	 */
	private boolean mAnimateTrack;
	
	private Button btnSignout;
	private Button btnApplications;
	private Button btnSettings;
	private LayoutInflater inflater;
	
	private int mAnimStyle;
	/**
	 * Reset to false on every show; onDismiss forwards to the dismiss listener only while this is
	 * false.
	 */
	private boolean mDidAction;
	
	private Animation mTrackAnim;
	
	private OnDismissListener mDismissListener;
	private OnActionItemClickListener mItemClickListener;
	
	public PopupMenu(Context context) 
	{
		super(context);
		
		inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mTrackAnim = AnimationUtils.loadAnimation(context, R.anim.rail);
		
		mTrackAnim.setInterpolator(new Interpolator() {
			@Override
			public float getInterpolation(float t) {
				// Pushes past the target area, then snaps back into place.
				float result = t * 1.55f - 1.1f;
				return (1.2f - result * result);				
			}
		});
		
		setRootViewId(R.layout.popup_menu);
		mAnimStyle = ANIM_GROW_FROM_RIGHT;	
		mAnimateTrack 	= false;		
	}

	public void setRootViewId(int id) {
		mRootView 			= (ViewGroup)inflater.inflate(id, null);
		
		btnSignout = (Button)mRootView.findViewById(R.id.button_signout);
		btnSignout.setOnClickListener(this); 
		
		btnApplications = (Button)mRootView.findViewById(R.id.button_applications);
		btnApplications.setOnClickListener(this); 
		
		btnSettings = (Button)mRootView.findViewById(R.id.button_settings);
		btnSettings.setOnClickListener(this); 
		
		// The layout was inflated with no parent, so the WRAP_CONTENT size is set explicitly here.
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		setContentView(mRootView);
	}
	
	/**
	 * Enable/Disable animate track.
	 * 
	 * @param mAnimateTrack Flag to animate track
	 */
	public void mAnimateTrack (boolean mAnimateTrack) {
		this.mAnimateTrack 	= mAnimateTrack;
	}
	
	/**
	 * Set animation style
	 * 
	 * @param mAnimStyle animation style, default is set to ANIM_GROW_FROM_RIGHT
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}
	 
	/**
	 * Show the popup below the anchor view, aligned to its right edge.
	 * 
	 */
	public void show (View anchor) 
	{
		
		preShow();
		
		int xPos, yPos;
		
		mDidAction 			= false;
		
		int[] location 		= new int[2];

		anchor.getLocationOnScreen(location);

		Rect anchorRect 	= new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] 
		                    + anchor.getHeight());

		// Measures the content first so its width is known for right-alignment.
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootWidth 		= mRootView.getMeasuredWidth();
		int rootHeight 		= mRootView.getMeasuredHeight();

		// Right-aligns the popup to the anchor: with an anchor right edge at 1000 and a content
		// width of 300, x is 700; y is the anchor's bottom, so the popup opens just below it.
		xPos = anchorRect.right - rootWidth;
		yPos	= anchorRect.bottom;

		// The popup always opens below the anchor, so only the pop-down animation styles are
		// picked.
		boolean onTop 		= false;

		// Passes the content width as the reference width and the popup's left x as the position
		// that ANIM_AUTO compares against it.
		setAnimationStyle(rootWidth, anchorRect.right - rootWidth, onTop);

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

		if (mAnimateTrack) mRootView.startAnimation(mTrackAnim);
	}
	
	/** 
	 * Set animation style
	 * 
	 * @param screenWidth reference width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		int arrowPos = requestedX;

		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
					
		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);			
			break;
					
		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_AUTO:
			// With a reference width of 400 the quarter is 100: a position of 100 or less picks
			// left, 101 to 299 picks center, and 300 or more picks right; integer division rounds
			// the quarter down first, and an mAnimStyle outside 1 to 4 leaves the window's style
			// unchanged.
			if (arrowPos <= screenWidth/4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
			}
					
			break;
		}
	}
	 	
	/**
	 * Set listener on window dismissed. 
	 * 
	 * @param listener
	 */
	public void setOnDismissListener(PopupMenu.OnDismissListener listener) 
	{
		// Registers this popup itself through the inherited dismiss-listener setter so onDismiss
		// below receives window dismissals, then stores the caller's listener for forwarding.
		setOnDismissListener(this);
		
		mDismissListener = listener;
	}
	
	@Override
	public void onDismiss() 
	{
		
		if (!mDidAction && mDismissListener != null) 
		{
			mDismissListener.onDismiss();
		}
	}
	
	/**
	 * Listener for item click
	 *
	 */
	public interface OnActionItemClickListener 
	{
		public abstract void onItemClick(PopupMenu source, int pos, int actionId);
	}
	
	/**
	 * Listener for window dismiss
	 * 
	 */
	public interface OnDismissListener 
	{
		public abstract void onDismiss();
	}
	 
	/**
	 * Set listener for action item clicked.
	 * 
	 * @param listener Listener
	 */
	public void setOnActionItemClickListener(PopupMenu.OnActionItemClickListener listener) 
	{
		mItemClickListener = listener;
	}

	@Override
	public void onClick(View view) 
	{
		switch (view.getId()) {
		case R.id.button_applications:
			if (mItemClickListener != null) {
				// pos is 1 for applications and settings and 0 for sign-out; MainActivity's
				// listener switches on actionId only.
				mItemClickListener.onItemClick(this, 1, R.id.button_applications);
			}
			break;
		case R.id.button_settings:
			if (mItemClickListener != null) {
				mItemClickListener.onItemClick(this, 1, R.id.button_settings);
			}
			break;
		case R.id.button_signout:
			if (mItemClickListener != null) {
				mItemClickListener.onItemClick(this, 0, R.id.button_signout);
			}
			break;
		default:
			break;
		}
		
		// Every click, whether matched or not, closes the popup after the listener returns.
		dismiss();
	}
}
