/*
 * Stand-in for Glide's DecodeFormat: the bitmap format an image loader decodes to.
 */
package com.bumptech.glide.load;

public enum DecodeFormat {
    /** 4 bytes per pixel, with alpha. */
    PREFER_ARGB_8888,
    /** 2 bytes per pixel, no alpha (Glide 3's default). */
    PREFER_RGB_565
}
