/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions3, served by JitPack only): the headless
 * fragment that asks the system for permissions and hands each answer to the waiting request.
 */
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.Set;

public class RxPermissionsFragment extends Fragment {

    interface ResultListener {
        /** @param granted the names granted in this answer */
        void onResult(Set<String> granted);
    }

    private final SparseArray<ResultListener> pending = new SparseArray<>();
    private int nextRequestCode = 42;

    void request(String[] permissions, ResultListener listener) {
        int requestCode = nextRequestCode++;
        pending.put(requestCode, listener);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ResultListener listener = pending.get(requestCode);
        if (listener == null) {
            return;
        }
        pending.remove(requestCode);
        Set<String> granted = new HashSet<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }
        listener.onResult(granted);
    }
}
