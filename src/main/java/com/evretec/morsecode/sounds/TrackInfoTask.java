/*
 * Subclasses supply doInBackground for their own parameter type P. This base delivers the result
 * on the main thread through onPostExecute. readMetadata gives subclasses one shared way to read a
 * sound's own tags: a Source points the retriever at the sound, and only the title and bitrate
 * keys are read.
 */
package com.evretec.morsecode.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Finds out about a track off the main thread and hands the result to its listener, unless the
 * task was cancelled first.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    public interface Listener {
        void onTrackInfo(StreamInfo info);
    }

    /**
     * Sets a retriever's data source to the sound a task reads.
     */
    protected interface Source {
        void setDataSource(MediaMetadataRetriever retriever);
    }

    private final Listener listener;

    public TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // A task cancelled before its result arrives never reaches the listener, and a null
        // listener is allowed.
        if (!isCancelled() && listener != null) {
            listener.onTrackInfo(info);
        }
    }

    /**
     * Reads the title and the bitrate (in kbit/s) of the sound that source hands to a retriever;
     * StreamInfo.empty() when the sound has neither or cannot be read.
     */
    protected static StreamInfo readMetadata(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setDataSource(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // An empty title with no bitrate counts as unknown, while a bitrate on its own still
            // gives a result with an empty title.
            if ((title == null || title.length() == 0) && bitrate == null) {
                return StreamInfo.empty();
            }
            StreamInfo info = new StreamInfo(title);
            if (bitrate != null) {
                try {
                    // The retriever reports bits per second, so "128000" becomes 128 and any value
                    // under 1000 becomes 0.
                    info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
                } catch (NumberFormatException e) {
                    // Leave the bitrate at 0
                }
            }
            return info;
        } catch (RuntimeException e) {
            // The sound could not be read
            return StreamInfo.empty();
        } finally {
            // The retriever is released on every path, including both early returns.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }
}
