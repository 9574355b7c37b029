/*
 * Two events: a change click carrying imgType, and a keyboard-hide request.
 */
package com.garlator.hdbid.interfaces;

public interface UnitChangClickListener {
    void onUnitChangeClick(int imgType);

    void onUnitChangeHideKeyBoard();
}
