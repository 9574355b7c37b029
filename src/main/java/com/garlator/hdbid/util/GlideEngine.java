/*
 * Adapts Glide to the picture selector library's image-loading interface, as one lazily created
 * instance shared by all callers. Each load method passes the URL to Glide and shows the result in
 * the given ImageView.
 */
package com.garlator.hdbid.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

/**
 * PictureSelector 的 Glide 图片加载引擎
 */
public class GlideEngine implements ImageEngine {

    private static GlideEngine mInstance;

    private GlideEngine() {
    }

    public static GlideEngine createGlideEngine() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both passed the first check from each creating one.
        if (mInstance == null) {
            synchronized (GlideEngine.class) {
                if (mInstance == null) {
                    mInstance = new GlideEngine();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // Glide.with(context) ties the request to that context's lifecycle, so the load stops when
        // that screen goes away.
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadImage(Context context, String url, ImageView imageView,
                          SubsamplingScaleImageView longImageView, OnImageCompleteCallback callback) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadFolderImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }
}
