/*
 * Runs each request on the IntentService worker thread, one at a time in arrival order.
 * onHandleIntent reads the item, the asset folder and the ringtone type, picks insertSound or
 * copyAndRegister by API level, points the system default at the resulting media-store URI and
 * broadcasts the outcome with the title and type. Both paths open the sound through openSound,
 * build the media-store row with describe and move the bytes with copy. The ringtone type picks
 * both the shared folder, through getDirectoryType, and which role flag in the row is true.
 */
package com.evretec.morsecode.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: puts a copy of the sound
 * in the shared folder for that type, registers it with the media store and sets it as the
 * default. Answers with a local RINGTONE_SET broadcast, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name below is namespaced under this class's full name.
     */
    private static final String PREFIX = "com.evretec.morsecode.sounds.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_TITLE = PREFIX + "TITLE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent when its process is restarted; there is
        // nothing to do then.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE, and that same value is echoed in the result
        // broadcast.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            // Scoped storage (API 29 and up) lets only the media store write to the shared folders
            Uri uri = Build.VERSION.SDK_INT >= 29 ? insertSound(item, folder, type)
                    : copyAndRegister(item, folder, type);
            // Reached only after the copy has finished without an exception, so the default never
            // points at a sound whose copy failed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR);
        }
        // Every category on an intent must be listed in a receiver's filter for it to match, so
        // receivers need CATEGORY_DEFAULT in theirs.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The title is added only when the item was read, but the type is always added, so even an
        // error says which default was being set.
        if (item != null) {
            result.putExtra(EXTRA_TITLE, item.title);
        }
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** API 29 and up: the media store makes the file in the type's folder; the sound is written through it. */
    private Uri insertSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openSound(item, folder);
        // The display name is the last path segment of item.uri, for example "sounds/dot.wav"
        // gives "dot.wav"; describe also takes the extension from it.
        String name = new File(item.uri).getName();
        ContentValues values = describe(item, name, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // RELATIVE_PATH files the new row under the folder getDirectoryType names for this type.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type));
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // copy never runs on this path, so the input opened above has to be closed here.
        if (uri == null) {
            in.close();
            throw new IOException("The media store did not take " + name);
        }
        // copy closes the stream opened on the new row even when writing fails, and the exception
        // then reaches onHandleIntent.
        copy(in, getContentResolver().openOutputStream(uri));
        return uri;
    }

    /** Before API 29: the sound is copied into the type's public folder and its path registered. */
    private Uri copyAndRegister(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openSound(item, folder);
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // If the folder cannot be made, FileOutputStream below throws FileNotFoundException, an
        // IOException that ends in ACTION_ERROR.
        dir.mkdirs();
        // A file of the same name already in the folder is truncated and overwritten.
        File target = new File(dir, new File(item.uri).getName());
        copy(in, new FileOutputStream(target));

        String path = target.getAbsolutePath();
        ContentValues values = describe(item, target.getName(), type);
        // The DATA column ties the new row to the file just written.
        values.put(MediaStore.MediaColumns.DATA, path);
        // The audio table is chosen from the path, and the external table is used when none comes
        // back.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Uri uri = getContentResolver().insert(
                contentUri != null ? contentUri : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The file has already been written at this point, and the request still ends in
        // ACTION_ERROR.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    /** An asset as folder/uri (uri alone when there is no folder), else the file at uri. */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "tones" and uri "dot.wav" open the asset "tones/dot.wav".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Items that are not assets name a file path; a missing file throws FileNotFoundException.
        return new FileInputStream(item.uri);
    }

    /**
     * Builds the row fields both paths share; the caller adds DISPLAY_NAME with RELATIVE_PATH, or
     * DATA.
     */
    private static ContentValues describe(AudioItem item, String name, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is lower-cased before lookup, so "DOT.WAV" looks up "wav". A name with no
        // dot gives lastIndexOf -1, so the whole name is looked up, and an unknown extension
        // stores a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // At most one role flag is true, and only when type is one of these three RingtoneManager
        // types; IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /** Copies and closes both streams. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // read returns -1 only at the end of the stream, and only the count bytes it filled
            // are written each round.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Maps the type to its standard public folder name; any other type, TYPE_ALL included, goes to
     * the ringtones folder.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
