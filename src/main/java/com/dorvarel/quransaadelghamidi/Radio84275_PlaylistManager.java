/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A LOAD reads a stored playlist and makes it the
 * static current playlist. A later EXPAND rebuilds that playlist from four string-array resources
 * and can then save it, and a SAVE writes the current playlist to a file. Every step records a
 * status both in memory and in private shared preferences, so other components can poll it through
 * the static helpers. CANCEL bypasses the queue and signals the loader and expander objects
 * directly.
 */
package com.dorvarel.quransaadelghamidi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.quransaadelghamidi.Playlist.PlaylistExpander;
import com.dorvarel.quransaadelghamidi.Playlist.PlaylistLoader;
import com.dorvarel.quransaadelghamidi.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84275_PlaylistManager extends IntentService  {
	private static final String ACTION_LOAD = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.action.CANCEL";

	private static final String BCAST_PLAYLIST_LOADED = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_SAVED = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_ERROR = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.quransaadelghamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE = 86400000L;

	private LocalBroadcastManager broadcastManager;

	// Cancellation support
	private volatile boolean cancelled;
	/**
	 * Volatile because the main thread reads these in onStartCommand and onDestroy to cancel them,
	 * while the worker thread replaces them with each new load, save or expansion.
	 */
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the status, which setStatus also writes to preferences; broadcasts read
	 * this copy for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// state controlled based on intents received
	private static Playlist currentPlaylist;

	public Radio84275_PlaylistManager() {
		super("Radio84275_PlaylistManager");
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(c, Radio84275_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // if file exists consider it as available regardless of time difference between current date and last saving date.
		return intent;
	}

	/**
	 * Every action and broadcast name above starts with this prefix, so receivers can match on it;
	 * the extra keys use a shorter prefix without the Radio84275 segment.
	 */
	static public String getActionPrefix() {
		return "com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread while the worker may still be inside a load or expansion, so it can
	 * only raise the cancel flags on those objects.
	 */
	@Override
	public void onDestroy() {
		// cancel any operations that might be in progress
		if (status != PlaylistStatus.SAVING) { // an ongoing save is not cancelled
			if (playlistStorage != null && (playlistStorage.isLoading() || playlistStorage.isSaving())) {
				playlistStorage.cancelMode = CancelMode.CANCEL;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) { // cancel expansion in progress
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * CANCEL is handled here, on the main thread, because onHandleIntent processes intents in
	 * order and would only reach it after the running job ended. The cancelled flag is never
	 * cleared in this instance, so a later LOAD or EXPAND in the same instance ends as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) {
				playlistStorage.cancelMode = CancelMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to super and queued, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				// A null or empty filename skips loading entirely and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist loaded = loadPlaylist(filename, maxAge);

					// A cancel can arrive during the load, through the service flag or through
					// either worker object, so all three are checked before any result is
					// published.
					if (!cancelled &&
							(playlistStorage == null || playlistStorage.isCancelled() == false ) &&
							(playlistExpander == null || playlistExpander.isCancelled() == false)) {
						if (loaded != null) { // successful load
							if (loaded != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction(BCAST_PLAYLIST_LOADED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loaded;
								resultIntent.putExtra(EXTRA_FILENAME, filename);
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.playlistId);
								broadcastManager.sendBroadcast(resultIntent);
							}
						} else { // broadcast error event
							final Intent resultIntent = new Intent();
							resultIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status names why the load returned null, such as STALE,
							// NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
							resultIntent.putExtra(EXTRA_STATUS, status.name());
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) { // expands the current playlist from resource arrays
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on a snapshot of the current playlist, so a LOAD or
				// setCurrentPlaylist must come first; otherwise it ends as ERROR_EXPANDING.
				final Playlist toBeExpanded = currentPlaylist;
				if (toBeExpanded != null) {
					final String currentPlaylistId = toBeExpanded.playlistId;
					// Each id defaults to 0, which is not a valid resource id, so the sender must
					// supply all four arrays for getStringArray to succeed.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePath = intent.getStringExtra(EXTRA_FILENAME);
					// An empty path forces shouldSave to false. A null path still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean shouldSave = !"".equals(savePath) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist result = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toBeExpanded.playlistId);
						return;
					} else if (toBeExpanded != null) {
						final Resources r = getResources();
						if (r != null) {
							// The expander gets only the id and title, so the other metadata is
							// copied across afterwards to carry it into the expanded playlist.
							playlistExpander = new PlaylistExpander(toBeExpanded.playlistId, toBeExpanded.playlistTitle);
							if (playlistExpander != null) {
								final String[] files, titles, desc, trackTypes;

								files = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								desc = r.getStringArray(descResId);
								trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.description = toBeExpanded.description;
								playlistExpander.category = toBeExpanded.category;
								playlistExpander.author = toBeExpanded.author;
								playlistExpander.artwork = toBeExpanded.artwork;
								// Expansion runs synchronously on the worker thread, which is why
								// a cancel must come from onStartCommand or onDestroy.
								result = playlistExpander.expand(files, titles, desc, trackTypes).toPlaylist();
							}
						}

					}

					if (playlistExpander == null || !playlistExpander.isCancelled()) { // expansion was not cancelled
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Receives the expanded result, as currentPlaylist does below.
							AudioService.onPlaylistExpanded(result);
							
							if (result != null) {
								final Intent resultIntent = new Intent();
								resultIntent.setAction(BCAST_PLAYLIST_EXPANDED);
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
								broadcastManager.sendBroadcast(resultIntent);
							}
							// Saving happens after the EXPANDED broadcast, so receivers see
							// EXPANDED before SAVED or ERROR_SAVING.
							if (shouldSave) {
								savePlaylist(result, savePath);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					} else { // expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. If there is none, or no filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist toBeSaved = currentPlaylist;
				savePlaylist(toBeSaved, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	/**
	 * Returns null on any failure and leaves the reason in the status. A new loader is stored
	 * first so a cancel arriving during the load can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		playlistStorage = new PlaylistLoader();
		if (playlistStorage != null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the playlist's age.
				long curTime = System.currentTimeMillis(), savedTime;

				playlistStorage.load(this, filename);

				// A cancelled load sets no error status here; it returns null with LOADING still
				// recorded, and onHandleIntent then records CANCELLED_LOADING.
				if (!playlistStorage.isCancelled() && playlistStorage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStorage.isCancelled() || playlistStorage.isFailed()) return result;
				savedTime = playlistStorage.lastModifiedMillis;

				// ensure that the playlist being loaded is not too old (or maxAge is not specified)
				if (maxAge > 0 && ((curTime - savedTime) < 0 || (curTime - savedTime > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				// FRESH is recorded only after the file passes the failure, cancel and age checks.
				result = playlistStorage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Replaces playlistStorage with a loader holding this playlist, so onStartCommand cancels the
	 * save while onDestroy leaves it running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistStorage = new PlaylistLoader(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent resultIntent = new Intent();
					resultIntent.setAction(BCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
					// Returning here skips the error tail; an IOException falls through to
					// ERROR_SAVING and an error broadcast.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is stored before the broadcast that usually
	 * follows, and a component reading getStatus after receiving it sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences savedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			final SharedPreferences.Editor e = savedPrefs.edit();
			if (e != null) {
				e.putString(PREF_STATUS, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status field, so callers must call setStatus before
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(BCAST_PLAYLIST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename );
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(resultIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN if no status has been stored yet. valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences savedPrefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedPrefs != null && savedPrefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(savedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Each of these helpers reads the stored status rather than a live service, so they work even
	 * when no service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
