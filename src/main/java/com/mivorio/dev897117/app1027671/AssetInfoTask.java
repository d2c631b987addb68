/*
 * Reads tags from an asset in the app package. TagTask does the reading and calls the listener;
 * this subclass only says how to point the retriever at the asset.
 */
package com.mivorio.dev897117.app1027671;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset, opened as an AssetFileDescriptor, and hands them to a listener. */
public class AssetInfoTask extends TagTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // The offset and length limit the retriever to the asset's own bytes, because an
        // AssetFileDescriptor can describe one region inside a larger file.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
