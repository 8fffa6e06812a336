/*
 * A ListView whose touch interception reads the event action, then defers entirely to ListView's
 * own interception, so it behaves like a plain ListView.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

public class InventList_ListView extends ListView{
		public final String TAG = "com.neusoft.carrefour.ui.view.InventList_ListView";
	    public InventList_ListView(Context context) {
	        super(context);

	    }

	    @Override
	    public boolean onInterceptTouchEvent(MotionEvent ev) {

	    	ev.getAction();
	        return super.onInterceptTouchEvent(ev);
	    }
	    
}
