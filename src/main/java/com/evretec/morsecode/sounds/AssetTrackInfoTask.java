/*
 * Background task that reads metadata from a sound bundled in the app's assets. It points the
 * shared metadata reader of TrackInfoTask at the descriptor's byte range and closes the descriptor
 * whatever the outcome.
 */
package com.evretec.morsecode.sounds;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads an asset's own metadata (title, bitrate) through its AssetFileDescriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; any others passed in are ignored.
        final AssetFileDescriptor descriptor = descriptors[0];
        try {
            // The offset and length limit the read to the asset's own bytes, which lie inside a
            // larger file.
            return readMetadata(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength()));
        } finally {
            // Closing in finally releases the descriptor even when reading the metadata throws.
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
