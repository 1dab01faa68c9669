package com.dorvarel.quransaadelghamidi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of a RingtoneManager type (AUDIO_ITEM, AUDIO_FOLDER for asset
 * tracks, RINGTONE_TYPE): it copies the track's file into the shared Ringtones, Notifications or
 * Alarms folder, enters it in the media store and sets it as the default, then sends the local
 * broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.dorvarel.quransaadelghamidi.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.dorvarel.quransaadelghamidi.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.dorvarel.quransaadelghamidi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result = new Intent("com.dorvarel.quransaadelghamidi.SetRingtoneService.RINGTONE_SET");
		try {
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			String name = Uri.parse(item.uri).getLastPathSegment();
			File file = new File(dir, name != null && name.length() > 0 ? name : item.title + ".mp3");
			copy(open(item, folder), file);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// A copy set before is entered again rather than twice.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			Uri sound = getContentResolver().insert(table, values);
			if (sound == null) {
				throw new IOException("The media store did not take " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		} catch (IOException | RuntimeException e) {
			result = new Intent("com.dorvarel.quransaadelghamidi.SetRingtoneService.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The track's bytes: from the assets (under folder when one is given), or from its uri.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		Uri uri = Uri.parse(item.uri);
		if (uri.getScheme() == null || "file".equals(uri.getScheme()) || "content".equals(uri.getScheme())) {
			return getContentResolver().openInputStream(uri.getScheme() == null ? Uri.fromFile(new File(item.uri)) : uri);
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
