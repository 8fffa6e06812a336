/*
 * Makes a Gallery move one item per fling. Instead of the gallery's own fling scrolling, onFling
 * picks a direction and replays it as a single DPAD left or right key through onKeyDown. Long
 * presses do nothing.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery
 */
public class MainScreenAdvGallery extends Gallery {
    private static final String TAG = "MainScreenAdvGallery";
    private static final boolean LOG = false;

    public MainScreenAdvGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        int kEvent;
				// When both touch events are present, the direction comes from finger travel.
				// Starting at x 300 and ending at x 100 is a leftward move, so DPAD_RIGHT is sent.
				// A rightward drag sends DPAD_LEFT.
				if (e1 != null && e2 != null) {
					if (isScrollingLeftWithAction(e1, e2)) {
						//Check if scrolling left
						kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
					} else {
						kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
					}
				} else {
					// Without the events, this falls back to comparing velocityY against
					// velocityX.
					if (isScrollingLeft(velocityX,velocityY)) {
						//Check if scrolling left
						kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
					} else {
						kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
					}
				}
        onKeyDown(kEvent, null);
        return true;
    }
    
    @Override
    public void onLongPress(MotionEvent e){
    }

    private boolean isScrollingLeft(float velocityX, float velocityY) {
        return velocityY > velocityX;
    }
    
    private boolean isScrollingLeftWithAction(MotionEvent e1, MotionEvent e2) {
        return e2.getX() > e1.getX();
    }
    
   
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}
}
