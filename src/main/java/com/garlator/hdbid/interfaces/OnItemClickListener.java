/*
 * Reports the clicked view and its position in the list.
 */
package com.garlator.hdbid.interfaces;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
