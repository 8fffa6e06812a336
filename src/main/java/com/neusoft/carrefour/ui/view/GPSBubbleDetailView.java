/*
 * Shows a bubble with a title, a content text and a go button. initView must be called once the
 * child views exist and before any setter; otherwise the setters hit null fields. Each setter
 * shows its element for a non-empty value or listener and hides it for null or empty input.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;

public class GPSBubbleDetailView extends LinearLayout {
	public static final String TAG = "GPSBubbleDetailView";
	
	private TextView mTitle = null;
	
	private TextView mContent = null;
	
	private Button mGoBtn = null;
	
    public GPSBubbleDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView() {
    	mTitle = (TextView)findViewById(R.id.title);
    	
    	mContent = (TextView)findViewById(R.id.content);
    	
    	mGoBtn = (Button)findViewById(R.id.go);
    }
    
    public void setTitle(String title) {
    	if (title != null && !title.equals("")) {
    		mTitle.setVisibility(View.VISIBLE);
    		mTitle.setText(title);
    	} else {
    		mTitle.setVisibility(View.GONE);
    	}
    }
    
    public void setContent(String content) {
    	if (content != null && !content.equals("")) {
    		mContent.setVisibility(View.VISIBLE);
    		mContent.setText(content);
    	} else {
    		mContent.setVisibility(View.GONE);
    	}
    }
    
    public void setGoButton(View.OnClickListener listener) {
    	// A null listener both detaches any earlier click handler and hides the button.
    	if (listener == null) {
    		mGoBtn.setOnClickListener(null);
    		mGoBtn.setVisibility(View.GONE);
    	} else {
    		mGoBtn.setOnClickListener(listener);
    		mGoBtn.setVisibility(View.VISIBLE);
    	}
    }
}
