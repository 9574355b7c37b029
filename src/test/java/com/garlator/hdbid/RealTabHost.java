package com.garlator.hdbid;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Puts back TabHost's real code: Robolectric's own shadow keeps the tab indicators out of the TabWidget. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
