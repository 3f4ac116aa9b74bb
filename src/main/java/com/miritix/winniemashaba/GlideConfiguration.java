package com.miritix.winniemashaba;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(GlideBuilder builder) {
        // ARGB_8888 keeps alpha and uses four bytes per pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
