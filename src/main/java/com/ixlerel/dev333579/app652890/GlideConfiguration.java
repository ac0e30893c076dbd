/*
 * Glide module that makes bitmaps decode as ARGB_8888 and registers no extra components.
 */
package com.ixlerel.dev333579.app652890;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888); // decode bitmaps as ARGB_8888
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
