/*
 * A title bar built by inflating a layout into this RelativeLayout, with a normal bar (back
 * button, title text, prompt button, shop-switch area) and an optional search bar. The constructor
 * calls hideSearchTitle, which binds the normal-bar views, while the search views are bound only
 * by showSearchTitle, so search setters and getters do nothing or return null until then. The view
 * watches its own search field to show the clear button only while there is text, and Enter fires
 * the do-search listener. onDestroy detaches the search listeners and drops the search references.
 */
package com.neusoft.carrefour.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.util.ScreenUtils;

/**
 * Title control class
 * 
 */
public class Title extends RelativeLayout implements TextWatcher 
{
	private OnClickListener mOnDoSearchListener = null;
	private TextWatcher mTextWatcher = null;
	private EditText mSearchEditText;
	private ImageView mSearchBtn;
	private LinearLayout mSearchClearBtn = null;
	private Context mContext = null;
	private LinearLayout normalLayout;
	private RelativeLayout searchLayout;
	private String TAG = "Title";
	private boolean LOG = true;
	 private Button mPromptButton; 
	 private Button mBackButton; 
	 private TextView mTitleTextView;
	 private RelativeLayout mShopSwitchLayout;
	 private Activity mActivity;
    /** constructor */
    public Title(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        // Inflating with this as root attaches the layout's children directly to this view, so the
        // later findViewById calls search them.
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutInflater.inflate(R.layout.title_layout, this);
        mContext = context;
        normalLayout = (LinearLayout)findViewById(R.id.normal_title_layout);	
        searchLayout = (RelativeLayout)findViewById(R.id.search_title_layout);
        // Only the prompt button is bound here; the back button, title text and shop-switch area
        // are bound in hideSearchTitle.
        mPromptButton = (Button) findViewById(R.id.prompt_btn);
        

        // Besides hiding the search bar, this call binds the normal-bar views; without it the
        // back-button and title setters would stay no-ops.
        hideSearchTitle();
        
    } 
    
    /**
     * Wires both buttons and the title text in one call. Each setter it uses does nothing when its
     * view is missing from the layout.
     */
    public void create(OnClickListener backL,OnClickListener promptL, String title)
    {
    	setBackButtonListener(backL);
    	setPromptButtonListener(promptL);
    	setTitle(title);
    	
    }
    
    /**
     * Used only by the Enter-key handler to hide the soft keyboard. If it is never set, search
     * still fires but the keyboard stays open.
     */
    public void setActivity(Activity activity)
    {
    	mActivity = activity;
    }
    
    public void setBackButtonListener(OnClickListener l)
 	{
         if ( mBackButton != null )
             mBackButton.setOnClickListener(l); 
 	}
    
    public void setBackButtonImage(int id)
 	{ 
         if ( mBackButton != null )
        {
        	 mBackButton.setBackgroundResource(id);
        	 // The text is cleared so only the background image shows.
        	 mBackButton.setText("");
        }
 	}
    
    public void setBackButtonText(String text) 
  	{
          if ( mBackButton != null )
        	  mBackButton.setText(text);
   	}
    
    public void hideBackButton()
  	{
          // INVISIBLE keeps the button's space, so the title does not shift.
          if ( mBackButton != null )
        	  mBackButton.setVisibility(View.INVISIBLE);
  	}
     
     public void showBackButton()
  	{
          if ( mBackButton != null )
        	  mBackButton.setVisibility(View.VISIBLE);
  	}
    
    public void setPromptButtonListener(OnClickListener l)
	{
        if ( mPromptButton != null )
        	mPromptButton.setOnClickListener(l); 
	}
    
    public void setPromptButtonEnable(boolean enable) {
    	mPromptButton.setEnabled(enable);
    }
   
    
    public void setPromptButtonImage(int id)
 	{ 
         if ( mPromptButton != null )
        	 mPromptButton.setBackgroundResource(id); 
 	}
    
    public void setPromptButtonText(String text) 
  	{
          if ( mPromptButton != null )
        	  mPromptButton.setText(text);
   	}
    
    public void hidePromptButton()
  	{
          if ( mPromptButton != null )
        	  mPromptButton.setVisibility(View.INVISIBLE);
  	}
     
     public void showPromptButton()
  	{
          if ( mPromptButton != null )
        	  mPromptButton.setVisibility(View.VISIBLE);
  	}
     
     public boolean isPromptButtonShow() {
    	 // False both when the button is missing and when it is INVISIBLE or GONE.
    	 return (mPromptButton != null && mPromptButton.getVisibility() == View.VISIBLE);
     }
     
     public void setShopSwitchButtonListener(OnClickListener l) {
    	 if ( mShopSwitchLayout != null )
    		 mShopSwitchLayout.setOnClickListener(l);
     }
     
     public void setTitle(String title) {
    	 if ( mTitleTextView != null )
    		mTitleTextView.setText(title); 
     }
     
    /**
     * set search button click listener
     * 
     * @param l onClick listener
     */
    public void setSearchButtonListener(OnClickListener l) 
    {
        // Has effect only after showSearchTitle has bound the search icon.
        if (mSearchBtn != null)
            mSearchBtn.setOnClickListener(l);
    }

    /**
     * set search clear button click listener
     * 
     * @param l onClick listener
     */
    public void setSearchClearButtonListener(OnClickListener l) 
    {
        if (mSearchClearBtn != null)
            mSearchClearBtn.setOnClickListener(l);
    }

    /**
     * Swaps the external watcher. The previous one is removed and the new one is added, and null
     * just removes the old one. The view's own watcher stays attached. Before showSearchTitle
     * nothing happens and the watcher is not stored.
     */
    public void setSearchEditTextWatcher(TextWatcher oTextWatcher) 
    {
        if (mSearchEditText != null)
        {
            if (null != this.mTextWatcher)
            {
                mSearchEditText.removeTextChangedListener(mTextWatcher);
            }
            if (oTextWatcher != null)
            {
                mSearchEditText.addTextChangedListener(oTextWatcher);
            }
            this.mTextWatcher = oTextWatcher;
        }
    }

    /**
     * Returns null until showSearchTitle has run, otherwise the current text, possibly empty.
     */
    public String getSearchText()
    {
        String sRet = null;
        if (mSearchEditText != null)
        {
            Editable oEditable = mSearchEditText.getText();
            if (oEditable != null)
            {
                sRet = oEditable.toString();
            }
        }
        return sRet;
    }

    /**
     * Null counts as empty and the text is trimmed. For example, "  milk " becomes "milk" with the
     * clear button shown, while "   " becomes "" with it hidden.
     */
    public void setSearchText(String sText)
    {
        if (sText == null)
        {
            sText = "";
        }

        sText = sText.trim();
        if (mSearchEditText != null)
        {
            mSearchEditText.setText(sText);
            mSearchClearBtn.setVisibility(sText.length() > 0 ? VISIBLE : INVISIBLE);
        }
    }

    public void clearSearchText()
    {
        // Acts only on a non-empty field, so watchers are not fired by a change that changes
        // nothing.
        if (mSearchEditText != null && !mSearchEditText.getText().toString().equals(""))
        {
        	mSearchEditText.setText("");
        	mSearchClearBtn.setVisibility(INVISIBLE);
        }
    }

    /**
     * set do search listener
     */
    public void setOnDoSearchListener(OnClickListener l)
    {
        // Called on the Enter key's release with the search field as the view argument.
        mOnDoSearchListener = l;
    }

    /** show search title */
    public void showSearchTitle(Activity activity)
    {
        mSearchEditText = (EditText) findViewById(R.id.main_product_search);
        mSearchEditText.addTextChangedListener(this);
        mSearchEditText.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                boolean bRet = false;
                // Only the release of Enter is handled. The press returns false, so the field
                // still gets it.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP))
                {
                    if (mOnDoSearchListener != null)
                    {
                        if (mActivity != null) {
	                        // Hiding the keyboard uses the token of whatever view currently has
	                        // focus in the activity.
	                        IBinder oWindowToken = mActivity.getCurrentFocus().getWindowToken();
	                        InputMethodManager oInputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
	                        if (oInputMethodManager != null)
	                        {
	                            oInputMethodManager.hideSoftInputFromWindow(oWindowToken, InputMethodManager.HIDE_NOT_ALWAYS);
	                        }
                        }
                        mOnDoSearchListener.onClick(mSearchEditText);
                    }
                    // The release is consumed even when no do-search listener is set.
                    bRet = true;
                }
                return bRet;
            }
        });
        
        mSearchBtn = (ImageView) findViewById(R.id.search_title_left_icon);
        mSearchClearBtn = (LinearLayout) findViewById(R.id.search_title_delete_icon);
        mSearchClearBtn.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				// The same result afterTextChanged would reach; hiding here also covers the case
				// where the field was already empty.
				mSearchEditText.setText("");
				mSearchClearBtn.setVisibility(INVISIBLE);
			}
        });
        
        // The clear button starts hidden until afterTextChanged sees text.
        mSearchClearBtn.setVisibility(INVISIBLE);
        normalLayout.setVisibility(VISIBLE);
        // The normal bar stays visible too, so both bars show together.
        searchLayout.setVisibility(VISIBLE);
    }
    
    public void hideSearchTitle()
    {
    	mBackButton = (Button) findViewById(R.id.back_btn);
    	mTitleTextView = (TextView)findViewById(R.id.title);
    	// Caps the title at half of ScreenUtils.getWidth(); for example, 1080 gives a limit of
    	// 540.
    	mTitleTextView.setMaxWidth(ScreenUtils.getWidth()/2);
    	mShopSwitchLayout = (RelativeLayout)findViewById(R.id.shop_switch_layout);
        
        normalLayout.setVisibility(VISIBLE);
        // GONE removes the search bar from layout, so it takes no space.
        searchLayout.setVisibility(GONE);
    }

    public void onDestroy()
    {
        if (LOG) Log.d(TAG, "onDestroy Enter|");
        
        // Both this view's watcher and the external one are removed, along with the key listener,
        // so the field holds no callbacks into this object.
        if (mSearchEditText != null)
        {
            mSearchEditText.setOnKeyListener(null);
            mSearchEditText.removeTextChangedListener(this);
            if (mTextWatcher != null)
            {
                mSearchEditText.removeTextChangedListener(mTextWatcher);
            }
        }

        if (mSearchClearBtn != null)
        {
            mSearchClearBtn.setOnClickListener(null);
            
        }
        
        // With these cleared, the search getters return null and the search setters become no-ops
        // until showSearchTitle binds the views again.
        mSearchEditText = null;
        mTextWatcher = null;

        mOnDoSearchListener = null;
        mSearchClearBtn = null;
        
        if (LOG) Log.d(TAG, "onDestroy Leave|");
    }

	@Override
	public void afterTextChanged(Editable s) {
		String sText = s.toString();
        if (sText == null)
        {
            sText = "";
        }
        // The clear button is shown for any non-empty text, including whitespace, and hidden for
        // empty text.
        mSearchClearBtn.setVisibility(sText.length() > 0 ? VISIBLE : INVISIBLE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
