/*
 * Feeds a sticky-header product list in which each row is a one-key map from a header name to a
 * product, and lets a horizontal swipe on a row pick a quantity to add to a shopping list. Header
 * names get char indices in first-seen order in sectionIndex, and getHeaderId,
 * getSectionForPosition and getPositionForSection read those indices. getView inflates rows
 * through createView, which also records each row in m_oListViewItem, and bindView fills them,
 * starting an image download on a cache miss. The list's touch listener finds the touched row by
 * its bounds and forwards events to m_oOnTouchListener, which slides the row, shows a count and on
 * release opens the add-to-list activity.
 */
package com.neusoft.carrefour.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.entity.DMProductEntity;
import com.neusoft.carrefour.logic.CarrefourImageDownloadLogic;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTask;
import com.neusoft.carrefour.net.imagetask.CarrefourImageTaskData;
import com.neusoft.carrefour.ui.AddShoppingPopActivity;
import com.neusoft.carrefour.ui.DMProductListActivity;
import com.neusoft.carrefour.ui.view.DragSortListView;
import com.neusoft.carrefour.ui.view.MyItemView;
import com.neusoft.carrefour.ui.view.RoundAngleImageView;
import com.neusoft.carrefour.ui.view.addressbook.StickyListHeadersAdapter;
import com.neusoft.carrefour.ui.view.addressbook.StickyListHeadersListView;
import com.neusoft.carrefour.util.MobclickAgentUtil;
import com.neusoft.carrefour.util.ScreenUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClassViewAdapter extends SmallImageListAdapter implements StickyListHeadersAdapter, SectionIndexer
{
    private final static boolean LOG = false;

    public static final String TAG = "ClassViewAdapter";

    private Context mContext;

    private String mMoneyIcon;

    /**
     * Maps each header key to its index, stored as a char; indices start at 0 and grow by one for
     * each new key, in the order keys first appear.
     */
    private Map<String, Character> sectionIndex = new HashMap<String, Character>();

    private int sectionIndexStart = 0;

    private LayoutInflater inflater;

    /**
     * Each element is one row: a map whose key is the header text and whose value is the product.
     * Code that reads the product keeps the last entry, and header code uses the first.
     */
    private ArrayList<HashMap<String, DMProductEntity>> countries;

    /**
     * This starts empty and is not filled here, so getPositionForSection needs it filled from
     * elsewhere first.
     */
    private ArrayList<String> sections = new ArrayList<String>(); // 有序无重复记录

    /** 自定义List对象 */
    private StickyListHeadersListView m_oStickyListHeadersListView = null;

    /**
     * Every row view ever inflated, appended in createView and never removed; findViewByPoint
     * searches these by their current bounds.
     */
    private ArrayList<View> m_oListViewItem = new ArrayList<View>();

    private View m_oCurrentView = null; // 当前的Item

    private int m_iDragStatus = -1; // 拖动状态: -1 未判定, 0 纵向, 1 横向

    /**
     * Touch coordinates relative to the list: x and y from the last press, ux and uy from the
     * latest move. They are shared by all rows.
     */
    private float x, y, ux, uy;

    public ClassViewAdapter(Context context, StickyListHeadersListView oListView,
            ArrayList<HashMap<String, DMProductEntity>> countries)
    {
        mContext = context;
        // 拖动实现
        m_oStickyListHeadersListView = oListView;
        // Touches go to the list itself, not to each row, so this listener picks the target row on
        // press and decides which later events the row's swipe handler sees. Returning true keeps
        // that event from reaching the list's own handling.
        m_oStickyListHeadersListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View oView, MotionEvent oMotionEvent)
            {
                boolean bRet = false;
                switch (oMotionEvent.getAction())
                {
                    case MotionEvent.ACTION_MOVE:
                        // Moves are forwarded while the direction is undecided (-1) or horizontal
                        // (1); once a gesture is judged vertical (0), its moves are left to the
                        // list to scroll.
                        if (m_oCurrentView != null && 0 != m_iDragStatus)
                        {
                            bRet = m_oOnTouchListener.onTouch(m_oCurrentView, oMotionEvent);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Each press starts a new gesture with the direction undecided.
                        m_iDragStatus = -1;
                        m_oCurrentView = findViewByPoint(oMotionEvent);
                        if (m_oCurrentView != null)
                        {
                            bRet = m_oOnTouchListener.onTouch(m_oCurrentView, oMotionEvent);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Release reaches the row handler only after a horizontal swipe, so a tap
                        // or a vertical scroll never opens the add activity.
                        if (m_oCurrentView != null && 1 == m_iDragStatus)
                        {
                            bRet = m_oOnTouchListener.onTouch(m_oCurrentView, oMotionEvent);
                        }
                        m_iDragStatus = -1;
                        m_oCurrentView = null;
                        break;
                }
                return bRet;
            }
        });
        this.inflater = LayoutInflater.from(mContext);
        this.countries = countries;
        sectionIndexStart = 0;
        mMoneyIcon = context.getString(R.string.price_prefix);
        // Numbers header keys in first-seen order; for example, rows keyed A, A, B give A=0 and
        // B=1.
        for (HashMap<String, DMProductEntity> test1 : countries)
        {
            for (String key : test1.keySet())
            {
                if (!sectionIndex.containsKey(key))
                {
                    Log.d(TAG, "sectionIndex|key=" + key);
                    sectionIndex.put(key, (char) sectionIndexStart);
                    sectionIndexStart++;
                }
            }
        }
    }

    @Override
    public int getCount()
    {
        Log.d(TAG, "getCount|countries.size()=" + countries.size());
        return countries.size();
    }

    @Override
    public Object getItem(int position)
    {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.d(TAG, "getView enter|");

        if (convertView == null)
        {
            convertView = createView(position);
        }

        bindView(convertView, position);

        return convertView;
    }

    private View createView(int position)
    {
        ViewHolder viewHolder = new ViewHolder();

        View convertView = inflater.inflate(R.layout.dm_product_list_item, null);

        viewHolder.dm_list_item_layout = (RelativeLayout) convertView.findViewById(R.id.dm_list_item_layout);

        viewHolder.image = (RoundAngleImageView) convertView.findViewById(R.id.dm_list_item_image);
        viewHolder.name = (TextView) convertView.findViewById(R.id.dm_list_item_name);
        viewHolder.price = (TextView) convertView.findViewById(R.id.dm_list_item_price);
        viewHolder.price.setTextColor(Color.RED);
        viewHolder.arrow = (ImageView) convertView.findViewById(R.id.dm_list_item_arrow);
        viewHolder.numberBg = (ImageView) convertView.findViewById(R.id.number_bg);
        viewHolder.productCount = (MyItemView) convertView.findViewById(R.id.product_count_view);

        viewHolder.v = convertView;
        convertView.setTag(viewHolder);

        // 加入需要拖动的Item
        m_oListViewItem.add(convertView);

        return convertView;
    }

    private void bindView(View v, int position)
    {
        ViewHolder viewHolder = (ViewHolder) v.getTag();
        // Stored so the swipe handler can map this recycled view back to the row it currently
        // shows.
        viewHolder.position = position;

        HashMap<String, DMProductEntity> shopEntityMap;
        shopEntityMap = countries.get(position);

        // 商品信息
        DMProductEntity shopEntity = null;
        // Rows hold one entry, so the loop leaves that product in shopEntity; with more entries,
        // the last one iterated would win.
        for (String key : shopEntityMap.keySet())
        {
            shopEntity = shopEntityMap.get(key);
        }

        if (shopEntity != null)
        {
            viewHolder.productId = shopEntity.productId;
            Bitmap oBitmap;
            // Looks up a cached bitmap by the local image path, sized to the item image dimension
            // times the screen density.
            oBitmap = m_oBitmapCache.getBitmapFile(shopEntity.image, shopEntity.image,
                    (int) (getImageSize() * ScreenUtils.getDensity()), (int) (getImageSize() * ScreenUtils.getDensity()));
            if (oBitmap != null)
            {
                viewHolder.image.setImageBitmap(oBitmap);
            }
            else
            {
                // On a cache miss the old bitmap is cleared, so a recycled row does not show
                // another product's picture, and a default icon stands in.
                viewHolder.image.setImageBitmap(null);
                viewHolder.image.setBackgroundResource(R.drawable.default_icon);
                // 图片下载
                if (shopEntity != null && shopEntity.imageUrl != null && shopEntity.image != null
                        && !CarrefourImageDownloadLogic.isExist(shopEntity.imageUrl))
                {
                    // Only a successful download triggers a refresh. The delayed variant means
                    // several images finishing close together cause one redraw, after which
                    // bindView tries the cache again.
                    CarrefourImageTask.ICarrefourImageTaskListener oTmpListener = new CarrefourImageTask.ICarrefourImageTaskListener()
                    {
                        @Override
                        // IMAGE下载回调
                        public void OnImageDownloadStatusChanged(CarrefourImageTaskData oData)
                        {
                            if (oData.isResultOk())
                            {
                                notifyDataSetChanged(500L);
                            }
                        }
                    };

                    CarrefourImageDownloadLogic oData;
                    oData = new CarrefourImageDownloadLogic();
                    // The task gets the entity's URL and its local image path, which is the same
                    // path the cache lookup above uses.
                    oData.setUrl(shopEntity.imageUrl);
                    oData.setFile(new File(shopEntity.image));
                    CarrefourImageTask.execute(oData, oTmpListener);
                }
            }
            viewHolder.name.setText(shopEntity.productName);

            String ePrice = null;
            try
            {
                // Example: "3.5" formats as 3.50 and is shown after the price prefix. A null price
                // makes parseFloat throw NullPointerException and non-numeric text throws
                // NumberFormatException; both leave ePrice null.
                float fPrice = Float.parseFloat(shopEntity.productPrice);
                DecimalFormat decimal = new DecimalFormat("##0.00");
                ePrice = decimal.format(fPrice);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                ePrice = null;
            }
            catch (NullPointerException e)
            {
                ePrice = null;
            }
            // Missing, unparsable and zero prices all show " - ".
            if (ePrice != null && !ePrice.equals("0.00"))
            {
                viewHolder.price.setText(mMoneyIcon + ePrice);
            }
            else
            {
                viewHolder.price.setText(" - ");
            }

            // 箭头
            viewHolder.arrow.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 按照座标得到触摸落下的Item
     */
    private View findViewByPoint(MotionEvent oMotionEvent)
    {
        View oRet = null;
        float fX, fY;

        // 落下座标
        fX = oMotionEvent.getX();
        fY = oMotionEvent.getY();

        // The point is compared with each row's left, top, width and height, with the edges
        // included. The first row in insertion order that contains the point wins, so on a shared
        // edge the row inflated earlier is chosen.
        for (int i = 0; i < m_oListViewItem.size(); i++)
        {
            View oView;
            int iT, iL, iW, iH;
            oView = m_oListViewItem.get(i);
            iT = oView.getTop();
            iL = oView.getLeft();
            iW = oView.getWidth();
            iH = oView.getHeight();
            if (!(fX < iL) && !(fX > iL + iW) && !(fY < iT) && !(fY > iT + iH))
            {
                oRet = oView;
                break;
            }
        }

        return oRet;
    }

    /**
     * Swipe handler shared by all rows; v is the row found on press, and its ViewHolder gives the
     * views to slide and the row's data position.
     */
    private View.OnTouchListener m_oOnTouchListener = new View.OnTouchListener()
    {

        // Quantity computed during the latest move; it is read on release and then reset to 0.
        int slippingCount = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            ViewHolder viewHolder = (ViewHolder) v.getTag();
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    ux = event.getX();
                    uy = event.getY();

                    int xDirect = (int) Math.abs(x - ux);
                    int yDirect = (int) Math.abs(y - uy);

                    // A gesture stays undecided until either axis has moved 10 pixels, and then it
                    // is horizontal only if the x distance is larger. For example, dx 12 and dy 5
                    // is horizontal, while dx 8 and dy 30 is vertical and is handed back with
                    // false.
                    if (m_iDragStatus == -1)
                    {
                        // 滑动允许判定

                        // 判断是否允许滑动
                        if (xDirect < 10 && yDirect < 10)
                        {
                            // 未滑动
                            return false;
                        }

                        if (xDirect <= yDirect)
                        {
                            // 纵向
                            m_iDragStatus = 0;
                            return false;
                        }
                        else
                        {
                            // 横向
                            m_iDragStatus = 1;
                        }
                    }

                    int cutx;
                    // Within three quarters of the row width, a leftward drag slides the content
                    // left by the full distance and the number background right by a third, while
                    // a rightward drag snaps both back. For example, with width 400, a left drag
                    // of 120 gives margins -120 and 40. Past 300, the views stay where the last
                    // move put them.
                    if (xDirect <= ((float) 3 * v.getWidth() / 4))
                    {
                        if (ux > x)
                        {
                            moveBack(viewHolder.dm_list_item_layout, v.getWidth());
                            moveBack(viewHolder.numberBg, v.getWidth());
                        }
                        else
                        {
                            moveView(viewHolder.numberBg, xDirect / 3, v.getWidth());
                            moveView(viewHolder.dm_list_item_layout, xDirect * -1, v.getWidth());
                        }
                    }

                    // Leftward distance, capped at three quarters of the width computed with
                    // integer division: width 400 caps at 300. A rightward drag gives a negative
                    // value.
                    cutx = (int) (x - ux);
                    if (cutx > v.getWidth() * 3 / 4)
                    {
                        cutx = (int) ((v.getWidth() * 3 / 4) + 0.5);
                    }

                    // The count is shown on the row's counter view while the finger moves.
                    slippingCount = DragSortListView.computeSlippingCount(v.getWidth(), cutx);
                    viewHolder.productCount.setCurrentCount(slippingCount);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release always slides both views back before deciding whether to add.
                    moveBack(viewHolder.dm_list_item_layout, v.getWidth());
                    moveBack(viewHolder.numberBg, v.getWidth());
                    HashMap<String, DMProductEntity> shopEntityMap;
                    // Uses the position stored at bind time to find the entity behind this row
                    // view.
                    shopEntityMap = countries.get(viewHolder.position);
                    DMProductEntity shopEntity = null;
                    for (String key : shopEntityMap.keySet())
                    {
                        shopEntity = shopEntityMap.get(key);
                    }

                    // A nonzero count starts AddShoppingPopActivity with the product id under
                    // request code 1, then passes the product and the count to the
                    // DMProductListActivity; other contexts do nothing.
                    if ((slippingCount != 0) && shopEntity != null)
                    {
                        if (mContext instanceof DMProductListActivity)
                        {
                            Intent oIntent = new Intent(mContext, AddShoppingPopActivity.class);
                            oIntent.putExtra("productId", shopEntity.productId);
                            MobclickAgentUtil.onEvent(mContext, "c1");
                            ((DMProductListActivity) mContext).startActivityForResult(oIntent, 1);
                            ((DMProductListActivity) mContext).setDMProductEntity(shopEntity);
                            ((DMProductListActivity) mContext).setProductQuantity(slippingCount);
                        }
                    }
                    slippingCount = 0;
                    break;
            }
            // Returns true for every forwarded event except the undecided and vertical moves
            // above, which return false so that the list keeps them.
            return true;
        }
    };

    public void moveView(View v, float cutX, int width)
    {

        float currentLeft = ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin;
        // A new params object carries only the width, the current height and the left margin, so
        // any rules or other margins from the layout file are replaced while the view is moved. A
        // negative margin shifts the view left.
        RelativeLayout.LayoutParams ly_right = new RelativeLayout.LayoutParams(width, v.getHeight());
        ly_right.setMargins((int) cutX, 0, 0, 0);
        v.setLayoutParams(ly_right);

    }

    public void moveBack(View v, int width)
    {
        // Restores a zero left margin with the same new-params replacement as moveView.
        RelativeLayout.LayoutParams ly_right = new RelativeLayout.LayoutParams(width, v.getHeight());
        ly_right.setMargins(0, 0, 0, 0);
        v.setLayoutParams(ly_right);

    }

    /* 以下部分为标题 */

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent)
    {
        Log.d(TAG, "getHeaderView enter position|" + position);
        HeaderViewHolder holder;
        // Header views are recycled like rows, with their TextView cached in a HeaderViewHolder
        // tag.
        if (convertView == null)
        {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.dm_class_view_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        }
        else
        {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // header text is the item's first key
        HashMap<String, DMProductEntity> shopEntityMap;
        shopEntityMap = countries.get(position);
        String headerText = "";

        // The first key of the row's map becomes the header text; an empty map leaves the text
        // blank.
        for (String key : shopEntityMap.keySet())
        {
            {
                Log.d(TAG, "getHeaderView enter headerText|" + headerText);
                headerText = key;
                break;
            }
        }
        holder.text.setText(headerText);

        return convertView;

    }

    class HeaderViewHolder
    {
        TextView text;
    }

    @Override
    public long getHeaderId(int position)
    {
        Log.d(TAG, "getHeaderId enter position|" + position);
        // the header id is the section index of the item's key

        HashMap<String, DMProductEntity> shopEntityMap;
        shopEntityMap = countries.get(position);

        // Returns the index of the first key that has one in sectionIndex, so consecutive rows
        // with the same key share one header. A row with no indexed key gets 0, the same id as the
        // first key.
        for (String key : shopEntityMap.keySet())
        {
            {
                for (String head : sectionIndex.keySet())
                {
                    if (head.equals(key))
                    {
                        Log.e(TAG, "sectionIndex.get(head)=" + sectionIndex.get(head));
                        return sectionIndex.get(head);
                    }

                }
            }
        }
        return 0;
    }

    @Override
    public int getPositionForSection(int section)
    {
        Log.d(TAG, "getPositionForSection enter|");
        // An out-of-range section is clamped to the nearest valid one.
        if (section >= sections.size())
        {
            section = sections.size() - 1;
        }
        else if (section < 0)
        {
            section = 0;
        }

        // Matches the first character of the section string against the char indices in
        // sectionIndex and returns the first row whose key carries that index; with no match, the
        // result is 0.
        char c_Section = sections.get(section).charAt(0);
        int position = 0;
        for (int i = 0; i < countries.size(); i++)
        {
            HashMap<String, DMProductEntity> shopEntityMap;
            shopEntityMap = countries.get(i);
            boolean bFlag = false;
            for (String key : shopEntityMap.keySet())
            {
                if (sectionIndex.containsKey(key) && sectionIndex.get(key) == c_Section)
                {
                    bFlag = true;
                    position = i;
                    break;
                }
            }
            if (bFlag)
            {
                Log.d(TAG, "getPositionForSection enter |position=" + position);
                return position;
            }
        }
        return position;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        Log.d(TAG, "getSectionForPosition enter|");
        // The position is clamped into the row range, then the first key's index is returned,
        // widened to int.
        if (position >= countries.size())
        {
            position = countries.size() - 1;
        }
        else if (position < 0)
        {
            position = 0;
        }

        HashMap<String, DMProductEntity> shopEntityMap;
        char section = 0;
        shopEntityMap = countries.get(position);
        for (String key : shopEntityMap.keySet())
        {
            {
                Log.d(TAG, "getSectionForPosition enter |sectionIndex.get(key)=" + sectionIndex.get(key));
                section = sectionIndex.get(key);
                break;
            }

        }
        return section;
    }

    @Override
    public Object[] getSections()
    {
        return sections.toArray(new String[sections.size()]);
    }

    /**
     * Per-row views plus the product id and data position set by bindView; dm_list_item_layout and
     * numberBg are the views the swipe slides.
     */
    class ViewHolder
    {
        private TextView name;

        private TextView price;

        private TextView description;

        private ImageView arrow;

        private RoundAngleImageView image;

        private RelativeLayout dm_list_item_layout;

        private String productId;

        private MyItemView productCount;

        private View v;

        private ImageView numberBg;

        private int position;

    }

    public void clearData()
    {
        // Clears the same list object the constructor received and restarts header numbering from
        // 0, then refreshes at once.
        countries.clear();
        sectionIndex.clear();
        sectionIndexStart = 0;
        notifyDataSetChanged();
    }

    /**
     * 添加一组商品
     * 
     * @param data
     */
    public void addProductList(ArrayList<HashMap<String, DMProductEntity>> data)
    {
        // After appending, the whole list is rescanned: existing keys keep their index and new
        // keys continue the count. For example, A=0 and B=1 plus new keys B and C gives C=2.
        countries.addAll(data);
        for (HashMap<String, DMProductEntity> test1 : countries)
        {

            for (String key : test1.keySet())
            {
                if (!sectionIndex.containsKey(key))
                {
                    Log.d(TAG, "sectionIndex|key=" + key);
                    sectionIndex.put(key, (char) sectionIndexStart);
                    sectionIndexStart++;
                }
            }
        }
        notifyDataSetChanged();
    }

    private int getImageSize()
    {
        // getDimension returns the size in pixels as a float, which is truncated here.
        int size = (int) mContext.getResources().getDimension(R.dimen.dm_list_item_img_layout_width);
        return size;
    }

    public void clearAll()
    {
        // Empties the rows and sections but leaves sectionIndex and its counter as they are, and
        // does not refresh the list.
        countries.clear();
        sections.clear();
    }
}
