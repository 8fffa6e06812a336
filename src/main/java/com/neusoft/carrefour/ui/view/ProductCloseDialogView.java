/*
 * Inflates the quit dialog layout into this view and wires its confirm and cancel buttons, each of
 * which only hides the PopupDialog supplied through setPopupDialog.
 */
package com.neusoft.carrefour.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.ProductDetailActivity;
import com.neusoft.carrefour.ui.dialog.PopupDialog;

public class ProductCloseDialogView extends RelativeLayout {

    private PopupDialog mPopDialog;
    private TextView mConfirmBtn;
    private TextView mCancelBtn;

    public ProductCloseDialogView(ProductDetailActivity parent) {
        super(parent);
        LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.quit_dialog_layout, this);
        initView();
    }

    /**
     * Must be called before either button can be tapped, because both click handlers call hide on
     * this dialog without a null check.
     */
    public void setPopupDialog(PopupDialog pop) {
        this.mPopDialog = pop;
    }

    private void initView() {
        mConfirmBtn = (TextView) findViewById(R.id.quit_confirm);
        // Confirm takes the same action as cancel: it hides the popup and does nothing else.
        mConfirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopDialog.hide();
            }
        });
        mCancelBtn = (TextView) findViewById(R.id.quit_cancel);
        mCancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mPopDialog.hide();
            }
        });
    }

}
