/*
 * Reports a refund click with the view and the item position.
 */
package com.garlator.hdbid.interfaces;

import android.view.View;

public interface OnRefundClickListener {
    void onItemRefundClick(View view, int pos);
}
