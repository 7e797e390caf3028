package com.dranelix.LaguThomasAryaOffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * IntentService that sets a playlist item as the ringtone, notification sound or alarm sound. The track is copied
 * (from the assets, or downloaded when it is a remote file) into the matching public folder, added to the MediaStore
 * and made the default sound of its type. The result goes out as the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies the item of the intent, adds it to the MediaStore and sets it as the default sound of the requested type.
     *
     * @param intent The intent with the AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra("com.dranelix.LaguThomasAryaOffline.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.dranelix.LaguThomasAryaOffline.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means the ringtone.
        int type = intent.getIntExtra("com.dranelix.LaguThomasAryaOffline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only once the default sound is set, so a failed copy or
        // insert reports ERROR.
        String action = "com.dranelix.LaguThomasAryaOffline.SetRingtoneService.ERROR";

        try {
            File file = copyItem(audioItem, audioFolder, type);
            Uri uri = addToMediaStore(file, audioItem, type);

            // A null URI means the insert failed; the default is left alone and ERROR is sent.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.dranelix.LaguThomasAryaOffline.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to copy " + audioItem.uri, e);
        } catch (SecurityException e) {
            // Thrown when the storage or write-settings permission has been taken back meanwhile.
            Log.e(TAG, "Unable to set " + audioItem.uri, e);
        }

        // Sent after success and after a caught IOException or SecurityException alike. Other
        // runtime exceptions skip it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * Copies the track of the item into the public folder for the sound type. A MediaStore row left from an earlier
     * copy to the same path is removed first, since the provider deletes a row's file together with the row.
     *
     * @param audioItem The item to copy.
     * @param audioFolder The asset folder of the playlist, or null.
     * @param type The RingtoneManager type.
     * @return The copied file.
     */
    private File copyItem(AudioItem audioItem, String audioFolder, int type) throws IOException {
        File folder = Environment.getExternalStoragePublicDirectory(getFolderName(type));
        String name;
        InputStream in;
        HttpURLConnection connection = null;

        if (audioItem.type == AudioItem.Type.REMOTE) {
            name = Uri.parse(audioItem.uri).getLastPathSegment();
            connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
            in = connection.getInputStream();
        } else {
            // Asset paths may include folders, and only the part after the last slash names the
            // copy, e.g. "songs/a.mp3" gives "a.mp3".
            name = audioItem.uri.substring(audioItem.uri.lastIndexOf('/') + 1);
            in = getAssets().open(TextUtils.isEmpty(audioFolder) ? audioItem.uri : (audioFolder + "/" + audioItem.uri));
        }

        File file = new File(folder, name);

        try {
            // This must run before the write. Deleting the row afterwards would also delete the
            // new copy's file, since the provider removes a row's file with the row.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            // The return value is ignored. If the folder cannot be created, FileOutputStream
            // throws FileNotFoundException, an IOException, and ERROR is broadcast.
            folder.mkdirs();

            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // The input and any connection are closed even when opening the output or copying
            // fails.
            in.close();

            if (connection != null) {
                connection.disconnect();
            }
        }

        return file;
    }

    /**
     * Adds the file to the MediaStore, flagged as the sound type.
     *
     * @param file The copied file.
     * @param audioItem The item the file was copied from.
     * @param type The RingtoneManager type.
     * @return The content URI of the new row, or null if the insert failed.
     */
    private Uri addToMediaStore(File file, AudioItem audioItem, int type) {
        String path = file.getAbsolutePath();
        // Lowercased because MimeTypeMap matches lower-case extensions, e.g. "Tone.MP3" gives
        // "mp3", then "audio/mpeg". A path with no dot yields the whole path, and the MIME type
        // comes back null.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Read after the copy, so this is the number of bytes written.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, audioItem.artist);
        // For the three known types exactly one flag is true. Any other type sets none, even
        // though getFolderName puts that file in Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, (type == RingtoneManager.TYPE_RINGTONE));
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, (type == RingtoneManager.TYPE_NOTIFICATION));
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, (type == RingtoneManager.TYPE_ALARM));
        // Marked as not music so the copy stays out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();

        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The public folder for a sound type.
     *
     * @param type The RingtoneManager type.
     * @return The folder name for Environment.getExternalStoragePublicDirectory.
     */
    private static String getFolderName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return Environment.DIRECTORY_NOTIFICATIONS;
            }

            case RingtoneManager.TYPE_ALARM: {
                return Environment.DIRECTORY_ALARMS;
            }

            // The ringtone type and any unknown type both go to the Ringtones folder.
            default: {
                return Environment.DIRECTORY_RINGTONES;
            }
        }
    }
}
