/*
 * Stand-in for RxPermissions (com.tbruyelle.rxpermissions3, served by JitPack only), only the
 * members the app calls. Real checks: granted permissions come from
 * ContextCompat.checkSelfPermission; missing ones are requested through a headless fragment
 * (RxPermissionsFragment), and the Observable emits when the answer comes back.
 */
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;

public class RxPermissions {
    static final String TAG = "RxPermissions";

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** One value: true only if every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions)
                .all(permission -> permission.granted)
                .toObservable();
    }

    /** One value per permission, in the order asked. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(emitter -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                for (String permission : permissions) {
                    emitter.onNext(new Permission(true, false));
                }
                emitter.onComplete();
                return;
            }
            fragment().request(missing.toArray(new String[0]), granted -> {
                for (String permission : permissions) {
                    boolean ok = isGranted(permission) || granted.contains(permission);
                    emitter.onNext(new Permission(ok,
                            !ok && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)));
                }
                emitter.onComplete();
            });
        });
    }

    /** One value for all: granted if all are, rationale if any needs one. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return requestEach(permissions)
                .toList()
                .map(list -> {
                    boolean granted = true;
                    boolean rationale = false;
                    for (Permission permission : list) {
                        granted &= permission.granted;
                        rationale |= permission.shouldShowRequestPermissionRationale;
                    }
                    return new Permission(granted, rationale);
                })
                .toObservable();
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private RxPermissionsFragment fragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        RxPermissionsFragment fragment = (RxPermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RxPermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }
}
