/*
 * Stand-in for Glide's GlideBuilder: the image loader's options, set up the way Glide 3 does it.
 * fromManifest reads the application's <meta-data android:name="<module class>"
 * android:value="GlideModule"/> entries, instantiates each module and lets it apply its options.
 * No image loading is done here.
 */
package com.bumptech.glide;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideBuilder {
    private static final String MODULE_VALUE = "GlideModule";

    /**
     * A public field in this stub; Glide 3's GlideBuilder takes the format through setDecodeFormat
     * instead.
     */
    public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;

    @SuppressWarnings("deprecation")
    public static GlideBuilder fromManifest(Context context) {
        GlideBuilder builder = new GlideBuilder();
        Bundle metaData;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("No application info for " + context.getPackageName(), e);
        }
        if (metaData == null) {
            return builder;
        }
        for (String name : metaData.keySet()) {
            if (!MODULE_VALUE.equals(metaData.get(name))) {
                continue;
            }
            GlideModule module;
            try {
                module = (GlideModule) Class.forName(name, true, context.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalArgumentException("Cannot instantiate GlideModule " + name, e);
            }
            module.applyOptions(builder);
        }
        return builder;
    }
}
