/*
 * Custom six-digit PIN entry view. It inflates a layout with six dot images, a title, cancel and
 * forget controls, and a 12-key grid keyboard whose adapter reads from mValueList. setView fills
 * mValueList and wires the grid clicks, which append to or trim mPin and fill or clear the
 * matching dot. Results leave only through OnResultCallBack: cancel and forget report an empty
 * pin, and the sixth digit reports PIN_RESULT_OK with the typed pin.
 */
package com.garlator.hdbid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garlator.hdbid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * describe: 密码框
 */
public class PinView extends RelativeLayout {

    /**
     * Twelve key maps, one per grid cell in order, each holding the key's label under "name". The
     * adapter and the click listener both read labels from here by position.
     */
    private ArrayList<Map<String,String>> mValueList;
    /**
     * Digits typed so far, at most mListIv.length (six) characters. Its length also picks which
     * dot to fill or clear.
     */
    private String mPin = "";
    Context mContext;

    /**
     * Result codes passed to OnResultCallBack.onResult: 1 when six digits are in, 2 from the
     * cancel image, 3 from the forget text.
     */
    public static final Integer PIN_RESULT_OK=1;
    public static final Integer PIN_RESULT_CANCEL=2;
    public static final Integer PIN_RESULT_FORGET=3;

    /**
     * 得到值得回调
     */
    public interface OnResultCallBack{
        /**
         * 当前密码框码框输入事件
         * @param result 处理结果
         * @param pin 输入的值**不可用做判断**需要判断result
         */
        void onResult(Integer result,String pin);
    }

    private GridView mGridView;
    private ImageView[] mListIv;
    private ImageView mCancelIv;
    private TextView mForgetTv;
    private TextView mTitleTv;
    /**
     * Null until setOnResultCallBack is called. Every sender checks it, so events raised before
     * then reach no one.
     */
    private OnResultCallBack mCallBack;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext=context;
        // Inflated without a parent and added as the only child at the end, after every
        // findViewById and setView have run on it.
        View content = View.inflate(context, R.layout.layout_pin_view, null);
        mValueList = new ArrayList<>();
        // One slot per PIN digit: index i shows the dot for digit i+1, and the array length is the
        // PIN length cap.
        mListIv = new ImageView[6];
        mCancelIv = (ImageView) content.findViewById(R.id.cancel_iv);
        mCancelIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack!= null){
                    mCallBack.onResult(PIN_RESULT_CANCEL,"");
                }
            }
        });
        mForgetTv = (TextView) content.findViewById(R.id.forget_tv);
        mForgetTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallBack!= null){
                    mCallBack.onResult(PIN_RESULT_FORGET,"");
                }
            }
        });
        mTitleTv = (TextView) content.findViewById(R.id.title_tv);
        mListIv[0] = (ImageView) content.findViewById(R.id.pass1_iv);
        mListIv[1] = (ImageView) content.findViewById(R.id.pass2_iv);
        mListIv[2] = (ImageView) content.findViewById(R.id.pass3_iv);
        mListIv[3] = (ImageView) content.findViewById(R.id.pass4_iv);
        mListIv[4] = (ImageView) content.findViewById(R.id.pass5_iv);
        mListIv[5] = (ImageView) content.findViewById(R.id.pass6_iv);
        mGridView = (GridView) content.findViewById(R.id.keyboard_gv);
        // 禁止键盘网格滑动
        mGridView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming only ACTION_MOVE keeps the grid from scrolling while taps still reach
                // the item click listener.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        // Must follow the findViewById calls, since setView sets the adapter on mGridView.
        setView();
        addView(content);
    }

    private final class ViewHolder {
        TextView txtKey;
    }

    BaseAdapter adapter = new BaseAdapter() {

        // 网格中项目的个数
        @Override
        public int getCount() {
            return mValueList.size();
        }

        // 获取指定选项
        @Override
        public Object getItem(int position) {
            return mValueList.get(position);
        }

        // 获取指定选项的ID
        @Override
        public long getItemId(int position) {
            return position;
        }

        /*
         * 返回一个View对象的方法,该对象显示网格的一个项目。在这个方法中可以把
         * 选项(GridItem)对象的属性,显示到View对象的各个组件上
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                convertView = View.inflate(mContext, R.layout.layout_pin_item,null);
                holder = new ViewHolder();
                holder.txtKey = (TextView) convertView.findViewById(R.id.key_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.txtKey.setText(mValueList.get(position).get("name"));
            // Position 9 is the blank bottom-left key. Its label is empty and it is disabled here,
            // and the click listener ignores it too.
            if (position == 9) {
                holder.txtKey.setEnabled(false);
                holder.txtKey.setClickable(false);
            }
            // Position 11 is the backspace key. Its empty label gets a delete background and a top
            // icon, and the icon's bounds are set to its minimum size because setCompoundDrawables
            // needs explicit bounds.
            if (position == 11) {
                holder.txtKey.setBackgroundResource(R.drawable.pin_key_del);
                Drawable drawable= ContextCompat.getDrawable(getContext(),R.mipmap.ico_key_back);
                drawable.setBounds(0,0,drawable.getMinimumWidth(),drawable.getMinimumHeight());
                holder.txtKey.setCompoundDrawables(null,drawable,null,null);
            }
            return convertView;
        }
    };

    /**
     * 设置密码框数据
     */
    private void setView() {

        // Builds i 1..12 into grid positions 0..11. i 1-9 give labels "1"-"9", i 10 and 12 give
        // empty labels, and i 11 gives "0", so the bottom row reads blank, 0, backspace.
        for (int i = 1; i < 13; i++) {
            Map<String,String> map = new HashMap<>();
            if (i < 10) {
                map.put("name",String.valueOf(i));

            } else if (i == 10) {
                map.put("name","");

            } else if (i == 12) {
                map.put("name","");

            } else if (i == 11) {
                map.put("name",String.valueOf(0));
            }
            mValueList.add(map);

        }
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // Positions 0-8 and 10 are digit keys. For example, tapping position 2 then 10
                // turns mPin from "" to "3" then "30" and fills dots 0 and 1.
                if (position < 11 && position != 9) { //点击0~9按钮
                    if (mPin.length() >= mListIv.length) {
                        return;
                    }
                    mPin += mValueList.get(position).get("name");
                    mListIv[mPin.length() - 1].setImageResource(R.mipmap.ico_point_gray);
                    // Fires when the sixth digit is appended. The pin stays full afterwards, so
                    // further digit taps return early until backspace is pressed.
                    if (mPin.length()==6&&mCallBack!= null){
                        mCallBack.onResult(PIN_RESULT_OK,mPin);
                    }
                }else {
                    if (position == 11) { //点击退格键
                        // Backspace on an empty pin does nothing. Otherwise the last filled dot is
                        // cleared before mPin shrinks, because its index comes from the current
                        // length.
                        if (mPin.length() < 1) {
                            return;
                        }
                        mListIv[mPin.length() - 1].setImageBitmap(null);
                        mPin = mPin.substring(0, mPin.length() - 1);
                    }
                }
            }
        });
    }

    /**
     * 外部接口
     * 设置监听
     * @param callBack 结果回调
     */
    public void setOnResultCallBack(OnResultCallBack callBack){
        mCallBack=callBack;
    }

    /**
     * 外部接口
     * 设置标题
     * @param title 标题内容
     */
    public void setTitle(String title){
        mTitleTv.setText(title);
    }
}
