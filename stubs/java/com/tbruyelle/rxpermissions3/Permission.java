/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions3, served by JitPack only): the outcome of
 * one permission request, or of several combined (requestEachCombined).
 */
package com.tbruyelle.rxpermissions3;

public class Permission {
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
