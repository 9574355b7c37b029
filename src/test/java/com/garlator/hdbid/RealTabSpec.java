package com.garlator.hdbid;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Puts back TabHost.TabSpec's real code (see RealTabHost). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
