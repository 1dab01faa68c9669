/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the loaded playlist with string-array resources, and saving it. Each job records
 * its progress through setStatus, which updates both a volatile field and a private
 * SharedPreferences file, so the static status queries can read it from other components. The
 * result of each job goes out as a local broadcast, with EXTRA_STATUS on failures. The static
 * loadedPlaylist links the jobs: LOAD fills it, EXPAND reads and replaces it, and SAVE writes it
 * out. Cancel requests take effect in onStartCommand on the main thread, which is why the fields
 * that both threads touch are volatile.
 */
package com.dorvarel.quransaadelghamidi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast6035_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.dorvarel.quransaadelghamidi.";
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "Podcast6035.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFS_FILE = ACTION_PREFIX + "PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	
	private static Playlist loadedPlaylist;
	///////////////////////////////////////////////////////////////////////////
	//////////////////////////// Static functions 
	///////////////////////////////////////////////////////////////////////////

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast6035_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix() {
		// The broadcast action names all begin with this prefix, so receivers can build or match
		// them from it.
		return ACTION_PREFIX + "PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		// The playlist is held in a static field, so every instance of this service and every
		// caller shares it; EXPAND and SAVE act on whatever is stored here.
		loadedPlaylist = playlist;
	}

	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// The value is only written by setStatus as an enum name, so valueOf can parse it;
			// without a stored key the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	private void setStatus(PlaylistStatus value) {
		// The field serves broadcastError and onDestroy in this instance, while the preference
		// serves the static queries.
		status = value; // update volatile member variable
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//////////////////////////// Instance fields & functions 
	///////////////////////////////////////////////////////////////////////////

	public Podcast6035_PlaylistManager() {
		super("Podcast6035_PlaylistManager");
	}

	/**
	 * Returns null when the loader is cancelled, when the file is too old (STALE), missing
	 * (NOT_FOUND), or empty or unreadable (ERROR_LOADING). Only a full build sets FRESH and
	 * hands the playlist to AudioService.
	 */
	@SuppressWarnings("unused")
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// This is the file's age when the load started. Example: with a max age of one day
				// (86,400,000 ms), a file last modified two days earlier has an age of 172,800,000
				// ms and is reported STALE; a negative age, meaning a modification time in the
				// future, is also STALE.
				long loadTimeMilliSecs = startTime - loader.lastModifiedMillis;
				if (maxAgeMilliSecs > 0L && (loadTimeMilliSecs < 0L || loadTimeMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The content is read only after the age check passes, so a stale file is never
				// parsed.
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist toSavePlaylist, String filename) {
		// When the guard fails or the save throws, control reaches the ERROR_SAVING path below;
		// only a successful save returns early.
		if (toSavePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(toSavePlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status first, so receivers learn from this extra which kind of failure
		// happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	///////////////////////////////////////////////////////////////////////////
	//////////////////////////// Life Cycle functions 
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, so it exists before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while a save is in progress so that the file write can finish;
		// a load or parse in progress is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isParsing())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Setting LOADING first makes isLoadingOrExpanding true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The value is in milliseconds; when the extra is missing, the default is one day.
				final long maxAgeDays = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeDays);
					// A cancel replaces whatever status loadPlaylist set with CANCELLED_LOADING,
					// and receivers get an error broadcast instead of a result.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {

							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getLoadedPlaylist see the new playlist.
								loadedPlaylist = playlist;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								localBroadcastManager.sendBroadcast(resultIntent);
							}

						} else {
							// Covers STALE, NOT_FOUND and ERROR_LOADING. EXTRA_STATUS tells
							// receivers which.
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(resultIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist that has already been loaded or set, and it fails
				// with ERROR_EXPANDING when there is none.
				Playlist playlistToExpand = loadedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistToExpand.playlistId;
				// A missing extra defaults to 0, which is not a valid resource id, so callers must
				// supply all four array ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save after expansion. A null filename with the
				// flag set still tries to save, and savePlaylist then reports ERROR_SAVING.
				final boolean saveIfExpanded = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					playlist = null;
					broadcastError(null, playlistToExpand.playlistId);
					return;
					
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.playlistTitle);
						if (expander != null) {
							String[] filenames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander takes the resource paths of the source playlist, so the
							// expanded playlist keeps them.
							expander.filesPath = playlistToExpand.filesPath;
							expander.titlesPath = playlistToExpand.titlesPath;
							expander.descriptionsPath = playlistToExpand.descriptionsPath;
							expander.trackTypesPath = playlistToExpand.trackTypesPath;
							playlist = expander.expand(filenames, titles, descriptions, trackTypes)
									.toPlaylist();
						}
					}
				}
				// A cancel that arrives while expanding wins over a result, and the playlist is
				// dropped.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					playlist = null;
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, loadedPlaylist and the broadcast get the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						
							if (playlist != null) {
								Intent resultIntent = new Intent();
								resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
									resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
								localBroadcastManager.sendBroadcast(resultIntent);
							}
							if (saveIfExpanded) {
						// Runs after the expanded broadcast, so receivers hear EXPANDED and then
						// SAVED or ERROR.
						savePlaylist(playlist, filename);
							}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared static playlist; if none is held, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued, so a job already running on
				// the worker thread sees the flag and the cancel modes. The cancel intent is still
				// queued by super and then ignored in onHandleIntent.
				cancelRequested = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any active loader or
				// expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
