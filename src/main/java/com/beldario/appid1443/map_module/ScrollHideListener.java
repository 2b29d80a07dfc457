/*
 * Hides a toolbar when the list's first visible row moves down and shows it again when it moves
 * back up. onScroll works out the direction and calls hide or show at most once per change,
 * tracked by the hidden flag. Each animation slides the toolbar by its own height. When the
 * animation ends, it is replaced by a matching top margin so the position holds in the layout.
 */
package com.beldario.appid1443.map_module;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Slides the toolbar layout out of view when the list scrolls down and back in when it scrolls up
 */
public class ScrollHideListener implements AbsListView.OnScrollListener{

	final String tag = "ListViewListener";
	/**
	 * Starts at 0, the first row, so the first scroll past row 0 counts as scrolling down.
	 */
	int lastFirstVisibleItem = 0;
	LinearLayout toolbarLayout;
	/**
	 * Keeps hide and show from running again while the toolbar is already in that state.
	 */
	boolean hidden = false;
	
	public ScrollHideListener(LinearLayout toolbarLayout){
		this.toolbarLayout = toolbarLayout;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void hide(){
		TranslateAnimation animation;
		// Moves from 0 to minus one full height of the layout itself; fill-after holds it there
		// until the end listener sets the margin.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1);
	          	      
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		this.toolbarLayout.startAnimation(animation); 
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				toolbarLayout.clearAnimation();
	            // The cast requires the toolbar's layout params to be RelativeLayout params.
	            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
	            // keep the layout above the top edge once the animation is cleared
	            lp.setMargins(0, -toolbarLayout.getHeight(), 0, 0);
	            toolbarLayout.setLayoutParams(lp);}
		});

	}
	
	public void show(){
		TranslateAnimation animation;
		// Starts from the hidden margin of minus the height and moves down by one height. For
		// example, a 48-pixel toolbar at margin -48 slides back to 0, then the margin is reset to
		// 0 so it stays there.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1);
          	      
		animation.setDuration(200);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		this.toolbarLayout.startAnimation(animation); 
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				toolbarLayout.clearAnimation();
		        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
		        lp.setMargins(0, 0, 0, 0);
		        toolbarLayout.setLayoutParams(lp);
			}
		});
	}
	
	/**
	 * Used by MapListFragment.onPause; it changes the margin without touching the hidden flag.
	 */
	public void resetMargins(){
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolbarLayout.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);
        toolbarLayout.setLayoutParams(lp);		
	}
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Equal values, as when scrolling within one row, change nothing.
		if (firstVisibleItem > lastFirstVisibleItem) {
			if (!this.hidden){
				this.hidden = true;
				hide();
			}
		} else if (firstVisibleItem < lastFirstVisibleItem) {
			if (this.hidden){
				this.hidden = false;
				show();
			}
		}

		lastFirstVisibleItem = firstVisibleItem;

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
