package com.evretec.morsecode.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // The sound could not be read
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }
}
