package com.evretec.morsecode.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a sound file's own metadata (title, bitrate) from its absolute path.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // Missing or unreadable file
            return StreamInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }
}
