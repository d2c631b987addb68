/*
 * Glide module that makes image decoding prefer 32-bit ARGB_8888 bitmaps for the builder it
 * configures.
 */
package com.mivorio.dev897117.app1027671;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(GlideBuilder builder) {

        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;

    }

}
