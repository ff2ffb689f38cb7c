package com.evretec.morsecode.sounds;

/**
 * Reads a sound file's own metadata (title, bitrate) from its absolute path.
 */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... paths) {
        return readMetadata(retriever -> retriever.setDataSource(paths[0]));
    }
}
