package com.ixlerel.dev333579.app652890;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Sets the default for every Glide load, so each decoded pixel takes 4 bytes.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888; // decode bitmaps as ARGB_8888
    }
}
