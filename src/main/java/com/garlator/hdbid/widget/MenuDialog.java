package com.garlator.hdbid.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlator.hdbid.R;

/**
 * describe: 底部菜单对话框
 * One row per item and a cancel row. It shows itself in the constructor; the listener is read at
 * click time, so it may be set after construction.
 */
public class MenuDialog {
    private Dialog mDialog;
    private MenuClickListener mListener;

    public interface MenuClickListener {
        void onItemClick(int position, String text);

        void onCancelClick(String text);
    }

    /**
     * @param cancelText   text of the cancel row
     * @param items        the menu entries, shown in order
     * @param isCancelable whether a tap outside the menu closes it
     */
    public MenuDialog(Context context, final String cancelText, final String[] items, boolean isCancelable) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_menu_dialog, null);
        LinearLayout itemsLL = view.findViewById(R.id.menu_items_ll);
        for (int i = 0; i < items.length; i++) {
            final int position = i;
            View itemView = LayoutInflater.from(context).inflate(R.layout.layout_menu_dialog_item, itemsLL, false);
            TextView itemTV = itemView.findViewById(R.id.menu_item_tv);
            itemTV.setText(items[i]);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    if (mListener != null) {
                        mListener.onItemClick(position, items[position]);
                    }
                }
            });
            itemsLL.addView(itemView);
        }
        TextView cancelTV = view.findViewById(R.id.menu_cancel_tv);
        cancelTV.setText(cancelText);
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (mListener != null) {
                    mListener.onCancelClick(cancelText);
                }
            }
        });
        mDialog = new Dialog(context, R.style.PD_CommonDialogStyle);
        mDialog.setContentView(view);
        mDialog.setCancelable(isCancelable);
        mDialog.setCanceledOnTouchOutside(isCancelable);
        mDialog.show();
        Window window = mDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    public void setOnMyPopClickListener(MenuClickListener listener) {
        mListener = listener;
    }
}
