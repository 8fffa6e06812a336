/*
 * Drives the settings list of on/off switch rows, keeping the switch states in the adapter and
 * reporting each change to the SettingFragment. Rows are built by initData from the fragment's
 * strings during construction. Tapping a row's switch image flips the matching flag, swaps the
 * image and calls the fragment's update method, while updateFlag lets the fragment push new values
 * and trigger a redraw. When the sensor flag is false, the compass row's switch is disabled and
 * drawn as a grayscale copy of the bitmap decoded when the row was created.
 */
package com.neusoft.carrefour.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.ui.fragment.SettingFragment;

import java.util.ArrayList;

public class SettingAdapter extends BaseAdapter {

    /**
     * An entity's icon stays default_icon unless initData sets another one.
     */
    public class SettingEntity {
        public int id;
        public int icon = R.drawable.default_icon;
        public String title; //标题
        public String content; //内容
        public String date; //日期
    }
    
    private ArrayList<SettingEntity> mData = new ArrayList<SettingEntity>();
    private LayoutInflater mInflater = null;
    private SettingFragment mParent;
    private boolean mMsgFlg;
    private boolean mCompassFlg;
    /**
     * Fixed at construction; updateFlag does not change it, so the compass row's enabled state
     * cannot change after that.
     */
    private boolean mIsSensorEnable;
    private Bitmap mCompassBm;
    
    public SettingAdapter(SettingFragment parent, boolean msgFlag,
            boolean compassFlag, boolean isEnable) {
        mInflater = LayoutInflater.from(parent.getActivity()); 
        mParent = parent;
        // initData only reads strings through the fragment, so it does not depend on the flags
        // assigned after it.
        initData();
        mMsgFlg = msgFlag;
        mCompassFlg = compassFlag;
        mIsSensorEnable = isEnable;
    }
    
    /**
     * After notifyDataSetChanged, bindView redraws row 0's switch from mMsgFlg, while row 1's
     * switch image is set only in createView and in the click handler.
     */
    public void updateFlag(boolean msgFlag, boolean compassFlag) {
        mMsgFlg = msgFlag;
        mCompassFlg = compassFlag;
        notifyDataSetChanged();
    }
    
    private void initData() {
        SettingEntity e1 = new SettingEntity();
        e1.id = 1;
        e1.title = mParent.getString(R.string.setting_push_notification);
        e1.content = mParent.getString(R.string.setting_push_description);
        e1.date = "2012-09-30 13:05";
        e1.icon = R.drawable.setting_logo;
        
        SettingEntity e2 = new SettingEntity();
        e2.id = 2;
        e2.title =  mParent.getString(R.string.setting_compass_enable);
        e2.content = mParent.getString(R.string.setting_compass_enable);
        e2.date = "2012-09-30 13:05";
        e2.icon = R.drawable.setting_logo;
        
        mData.add(e1);
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = createView(position);
        }
        
        bindView(convertView, position);
        
        return convertView;
    }
    
    private View createView(int position) {
        ViewHolder viewHolder = new ViewHolder();
        View convertView = mInflater.inflate(R.layout.setting_item_layout, null);
        viewHolder.title = (TextView) convertView.findViewById(R.id.setting_title);
        viewHolder.choice = (ImageView) convertView.findViewById(R.id.setting_choice_view);
        // The position is stored on the switch so the shared click listener knows which flag to
        // flip. It is set only when the row is created, so this relies on a row being reused at
        // the same position.
        viewHolder.choice.setTag(position);
        switch (position) {
        case 0:
            if (mMsgFlg) {
                viewHolder.choice.setBackgroundResource(R.drawable.setting_switch_on);
            } else {
                viewHolder.choice.setBackgroundResource(R.drawable.setting_switch_off);
            }
            break;
        case 1:
            if (mCompassFlg) {
                // The decoded switch bitmap matches the compass flag at creation time and is kept
                // so bindView can draw its grayscale copy when the sensor flag is false.
                mCompassBm = BitmapFactory.decodeResource(mParent.getResources(),
                        R.drawable.setting_switch_on);
                viewHolder.choice.setBackgroundResource(R.drawable.setting_switch_on);
            } else {
                mCompassBm = BitmapFactory.decodeResource(mParent.getResources(),
                        R.drawable.setting_switch_off);
                viewHolder.choice.setBackgroundResource(R.drawable.setting_switch_off);
            }
            break;
        default:
            break;
        }
        
        viewHolder.choice.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The position comes from the tag set at creation, not from the getView argument
                // the listener was created with.
                int position = (Integer) v.getTag();
                
                switch (position) {
                case 0:
                    mMsgFlg = !mMsgFlg;
                    if (mMsgFlg) {
                        v.setBackgroundResource(R.drawable.setting_switch_on);
                    } else {
                        v.setBackgroundResource(R.drawable.setting_switch_off);
                    }
                    // The fragment gets the new value right after the local flag and image change.
                    mParent.updatePushFlag(mMsgFlg);
                    break;
                case 1:
                    // Equivalent to plain negation: false becomes true and true becomes false.
                    mCompassFlg =  !mCompassFlg ? true : false;
                    if (mCompassFlg) {
                        v.setBackgroundResource(R.drawable.setting_switch_on);
                    } else {
                        v.setBackgroundResource(R.drawable.setting_switch_off);
                    }
                    mParent.updateCompassFlag(mCompassFlg);
                    break;
                default:
                    break;
                }
            }
        });
        
        convertView.setTag(viewHolder);
        return convertView;
    }

    private void bindView(View v, int position) {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        SettingEntity entity = mData.get(position);
        viewHolder.title.setText(entity.title);
        if (position == 0) {
            // Row 0's switch is redrawn from the flag on every bind, so updateFlag changes show up
            // without recreating the row.
            viewHolder.choice.setBackgroundResource(mMsgFlg ? R.drawable.setting_switch_on
                    : R.drawable.setting_switch_off);
        }
        
        if (position == 1) {
            if (mIsSensorEnable) {
                viewHolder.choice.setEnabled(true);
            } else {
                viewHolder.choice.setEnabled(false);
                // The grayscale bitmap is set as the image, on top of the background drawable set
                // in createView.
                viewHolder.choice.setImageBitmap(toGrayscale(mCompassBm));
            }
        }
    }
    
    private Bitmap toGrayscale(Bitmap oldBm) {
        int height = oldBm.getHeight();
        int width = oldBm.getWidth();

        // Saturation 0 keeps only brightness. RGB_565 has no alpha and the new bitmap starts
        // black, so transparent pixels in the source come out black.
        Bitmap newBm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(newBm);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(cf);
        c.drawBitmap(oldBm, 0, 0, paint);
        return newBm;
    }
    
    private class ViewHolder {
        private TextView title;
        private ImageView choice;
    }
}
