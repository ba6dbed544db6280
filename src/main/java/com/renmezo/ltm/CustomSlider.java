/*
 * Slides views sideways with short translate animations, toggled by buttons. The menu pair is
 * first and second, moved by the left button. The settings pair is second and third, moved by the
 * right button. Each constructor builds its animations once, converting dips to pixels, and
 * attaches the click listeners. Each click plays one direction, chosen by a boolean flag, for a
 * pair of views. When an animation ends, its listener clears it and writes fixed margins into the
 * moved view's layout params. The animation itself only shifts where the view is drawn.
 */
package com.renmezo.ltm;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

public class CustomSlider {
	/**
	 * Used only by dipsToPixels to read the screen density.
	 */
	Activity cm;
	View first, second, third;
	Button bleft , bright;
	Animation upRAnimation , downRAnimation,fdownAnimation, fupAnimation ,fsdownAnimation, fsupAnimation, sdownRAnimation, supRAnimation;
	/**
	 * false means the next left click plays fdown/downR; true means it plays fup/upR. Every click
	 * flips it.
	 */
	boolean flag = false;
	/**
	 * Same toggle for the right button's second/third pair.
	 */
	boolean rflag = false;
	//constructor for menu
	public CustomSlider(Activity cm, View firstview, View secondview, int right, Button bleft) {
		super();
		// cm is set before any make call because each builder converts its dips through
		// dipsToPixels, which reads cm.
		this.cm = cm;
		this.first = firstview;
		this.second = secondview;
		// With right = 200, downR slides second from 0 to +200 dips. At the end its margins become
		// left -1 dip (setLeftMargin subtracts one) and right -200 dips.
		this.downRAnimation = LeftmakeAnimation(0,right,0,-right);
		this.upRAnimation = LeftmakeAnimation(0,-right,0,0);
		this.fdownAnimation = fLeftmakeAnimation(0, right, 0, 0);
		// fup slides first back by -right and leaves it with left margin -right dips and right
		// margin 0.
		this.fupAnimation = fLeftmakeAnimation(0,-right,-right,0);
		this.bleft = bleft;
		this.bleft.setOnClickListener(bleftClick);
	}	
	public CustomSlider(Activity cm, View firstview, View secondview, View therdview, int left,int right, Button bleft,Button bright) {
		super();
		this.cm = cm;
		this.first = firstview;
		this.second = secondview;
		this.third = therdview;
		// The settings pair moves toward negative x by left dips. sdownR leaves second with left
		// margin -left-1 dips and right margin +left dips.
		this.sdownRAnimation = sLeftmakeAnimation(0, -left, -left, left);
		this.supRAnimation = sLeftmakeAnimation(0, left, 0, 0);
		this.fsdownAnimation = fsLeftmakeAnimation(0, -left, -left, 0);
		this.fsupAnimation = fsLeftmakeAnimation(0, left, 0, 0);
		this.downRAnimation = LeftmakeAnimation(0,right,0,-right);
		this.upRAnimation = LeftmakeAnimation(0,-right,0,0);
		this.fdownAnimation = fLeftmakeAnimation(0, right, 0, 0);
		this.fupAnimation = fLeftmakeAnimation(0,-right,-right,0);
		this.bleft = bleft;
		this.bright = bright;
		this.bleft.setOnClickListener(bleftClick);	
		this.bright.setOnClickListener(brightClick);
	}	
	
	//constructor for setting
	public CustomSlider(View secondview, View therdview, int left, Button bright, Activity cm) {
		super();
		// first and bleft stay null here, so only the right button's second/third pair is wired
		// up.
		this.cm = cm;
		this.second = secondview;
		this.third = therdview;
		this.sdownRAnimation = sLeftmakeAnimation(0, -left, -left, left);
		this.supRAnimation = sLeftmakeAnimation(0, left, 0, 0);
		this.fsdownAnimation = fsLeftmakeAnimation(0, -left, -left, 0);
		this.fsupAnimation = fsLeftmakeAnimation(0, left, 0, 0);
		this.bright = bright;
		this.bright.setOnClickListener(brightClick);
	}
	
	/**
	 * Field initializers run before any constructor body, so this listener already exists when a
	 * constructor registers it.
	 */
	View.OnClickListener bleftClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!flag){
				first.startAnimation(fdownAnimation);
				second.startAnimation(downRAnimation);
				flag = true;
			}else {
				first.startAnimation(fupAnimation);
				second.startAnimation(upRAnimation);
				flag = false;
			}
		}
	};
	
	/**
	 * Mirrors bleftClick for second and third, toggling rflag.
	 */
	View.OnClickListener brightClick = new View.OnClickListener() {
		public void onClick(View v) {
			if(!rflag){
				second.startAnimation(sdownRAnimation);
				third.startAnimation(fsdownAnimation);
				rflag=true;
			}else {
				second.startAnimation(supRAnimation);
				third.startAnimation(fsupAnimation);
				rflag=false;
			}
		}
	};
	
	// for menu 
	private TranslateAnimation LeftmakeAnimation(int fromMargin, int toMargin, final int left, final int right) {
		// Moves only along x, in pixels; y stays at 0 for both ends.
		TranslateAnimation animation = new TranslateAnimation(dipsToPixels(fromMargin), dipsToPixels(toMargin),0.0f, 0.0f);
		animation.setDuration(250);
		// The listener captures left and right, so each prebuilt animation always writes the same
		// margins when it ends.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				second.clearAnimation();
				setLeftMargin(second,left,right);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		return animation;
	}	
	private void setLeftMargin(View view, int LeftMarginInDips, int RightMarginInDips) {
	    // The cast needs second's parent to give margin-based layout params; otherwise it throws
	    // ClassCastException.
	    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)second.getLayoutParams();
	    // One dip is subtracted first: a left value of 0 becomes -1 dip, which is -2 px at density
	    // 2.0.
	    layoutParams.leftMargin = dipsToPixels(LeftMarginInDips-1);
	    layoutParams.rightMargin = dipsToPixels(RightMarginInDips);
	    // The new margins take effect only after this relayout request.
	    view.requestLayout();
	}
	
	private TranslateAnimation fLeftmakeAnimation(int fromMargin, int toMargin, final int left, final int right) {
		TranslateAnimation animation = new TranslateAnimation(dipsToPixels(fromMargin), dipsToPixels(toMargin),0.0f, 0.0f);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				first.clearAnimation();
				setfLeftMargin(first,left,right);			
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		return animation;
	}	
	private void setfLeftMargin(View view, int LeftMarginInDips, int RightMarginInDips) {
	    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)first.getLayoutParams();
	    layoutParams.leftMargin = dipsToPixels(LeftMarginInDips);
	    layoutParams.rightMargin = dipsToPixels(RightMarginInDips);
	    view.requestLayout();
	}
	
	// for settings
	private TranslateAnimation sLeftmakeAnimation(int fromMargin, int toMargin, final int left,final int right) {
		TranslateAnimation animation = new TranslateAnimation(dipsToPixels(fromMargin), dipsToPixels(toMargin),0.0f, 0.0f);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				second.clearAnimation();
				setsLeftMargin(second, left, right);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		return animation;
	}	
	private void setsLeftMargin(View view, int LeftMarginInDips, int RightMarginInDips) {
	    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)second.getLayoutParams();
	    layoutParams.leftMargin = dipsToPixels(LeftMarginInDips-1);
	    layoutParams.rightMargin = dipsToPixels(RightMarginInDips);
	    view.requestLayout();
	}
	
	private TranslateAnimation fsLeftmakeAnimation(int fromMargin, int toMargin, final int left,final int right) {
		TranslateAnimation animation = new TranslateAnimation(dipsToPixels(fromMargin), dipsToPixels(toMargin),0.0f, 0.0f);
		animation.setDuration(250);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				third.clearAnimation();
				setfsLeftMargin(third, left, right);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		return animation;
	}	
	private void setfsLeftMargin(View view, int LeftMarginInDips, int RightMarginInDips) {
	    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)third.getLayoutParams();
	    layoutParams.leftMargin = dipsToPixels(LeftMarginInDips);
	    layoutParams.rightMargin = dipsToPixels(RightMarginInDips);
	    view.requestLayout();
	}

	
	private int dipsToPixels(int dips) {
		float scale = cm.getResources().getDisplayMetrics().density;
	    // Adding 0.5 before the int cast rounds the result. At density 1.5, 3 dips gives 4.5 + 0.5
	    // = 5 px. For -3 dips it gives -4.5 + 0.5 = -4 px.
	    int pixels = (int) (dips * scale + 0.5f);
	    return pixels;
	}
	
}
