/*
 * Stand-in for Glide's GlideModule: a class named in the manifest (see GlideBuilder.fromManifest)
 * that adjusts the loader's options.
 */
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {
    /**
     * Glide's version also takes a Context.
     */
    void applyOptions(GlideBuilder builder);
}
