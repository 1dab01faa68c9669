/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives a bound AudioService by sending it intents and reading its state. The playlist comes
 * either from a playlist-manager service, which answers LOAD, EXPAND and SAVE requests with local
 * broadcasts handled by PlaylistManagerReceiver, or straight from resource arrays. Either way it
 * is pushed into the service through setPlaylist or syncServicePlaylist, so the activity, the
 * adapter and the service can end up sharing one Playlist object. AudioServiceReceiver,
 * progressUpdater and the blinker keep the title, time, seek bar and buttons in step with the
 * service, while context-menu groups lead to ringtone setting (behind write-settings and storage
 * permission steps), sharing, cache downloads and track-info dialogs. onStart binds the service
 * and registers the receivers; onStop saves, unbinds and unregisters them.
 */
package com.dorvarel.quransaadelghamidi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons (onClick), for list taps (onItemClick)
 * and for list long-presses (onCreateItemContextMenu). Most playback actions build an intent from
 * the bound service's action strings and send it with startService, rather than calling the
 * service directly.
 */
public class Radio84275 extends AndromoActivity
		implements View.OnClickListener, ClickListenerHost.ItemClickListener,
				   ClickListenerHost.ItemLongClickListener
{
	/**
	 * Managed-dialog ids passed to showDialog and removeDialog. The track-info dialog shows loaded
	 * details; the getting-info dialog is a progress spinner whose onPrepareDialog starts the
	 * loader.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 * Storage-permission requests use codes 1 to 3 instead, and those come back through
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean flagEnabled = true;

	// Static cache for the helper object
	private static AndromoActivity.ParentHelper helper = new AndromoActivity.ParentHelper();

	/**
	 * -1 means the station has not been looked up yet. onCreate fills it from StationHelper, and
	 * the share paths use it for the fallback "listening to" text.
	 */
	int stationId = -1;

	/**
	 * Fetched once in onCreate, because onStart and onStop register and unregister every receiver
	 * through it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and cleared in onStop, so no background cache sync outlives the visible activity.
	 */
	private CacheSyncTask trackInfoTask;
	/**
	 * View inflated for the track-info dialog; null until onCreateDialog first builds that dialog.
	 */
	private View trackInfoView;

	/**
	 * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;

	/**
	 * Vertical scroll offset of the track-info dialog. It is saved in onSaveInstanceState,
	 * restored in onCreate and applied by onPrepareDialog, so the dialog reopens at the same place
	 * after rotation.
	 */
	int trackInfoScrollY;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether a stop should
	 * blank the title.
	 */
	String statusText;
	/**
	 * Filled by populateTrackInfo and shown by onPrepareDialog or updateTrackInfoViews; null or
	 * empty values hide their row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a fetch is pending. It is saved as
	 * "GettingTrackInfo" so a recreated activity knows to reload at once.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running info loader, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoLoader trackInfoLoader;

	/**
	 * Uri of the last stream whose info was fetched; isNewContent compares against it so the same
	 * stream is not fetched twice. Being volatile, each write is visible to any thread that reads
	 * it.
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It controls
	 * loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistAdapter or onServiceConnected starts track 0 once both a playlist
	 * and a service exist, then clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Together with pendingRingtoneType, remembers which track a ringtone request is for while the
	 * permission dialogs are open; -1 means no request.
	 */
	private int pendingTrackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation falls back to
	 * setting refreshProgressActive while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * replays it, and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog should show; cleared by its OK button or cancel, and
	 * onPrepareDialog skips filling it when false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra; -1 means none. It is consumed by the
	 * first of refreshPlaylistAdapter or onServiceConnected that finds both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Taken from the binder's weak reference. It is not cleared on unbind, only in onDestroy, so
	 * playTrack can find it set while serviceBound is false.
	 */
	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheControl pendingCacheTask;

	/**
	 * Each flag gates both its entry in onCreateItemContextMenu and its branch in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Ringtone kind as used by the context-menu groups: 1 ringtone, 2 notification, 3 alarm. It
	 * also serves as the permission request code, so onRequestPermissionsResult can map the answer
	 * back to the kind.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Default play mode, read again in each onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Color.WHITE is 0xFFFFFFFF; clearing bit 29 gives 0xDFFFFFFF, which is white with alpha 0xDF
	 * (223 of 255). applyToolbarColors replaces these starting values when it can derive a colour.
	 */
	private int iconColor = Color.WHITE & ~(1 << 29);
	private int tintColor = Color.WHITE & ~(1 << 29);

	/**
	 * Flipped by each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * A Handler built with no looper binds to the thread that creates the activity, the main
	 * thread, so posts through it run UI work there.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * On connection, adopts the service, refreshes the controls, reconciles the service's playlist
	 * with this one and serves any pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder obj)
		{
			// The binder must be a ServiceBinder. Its weak reference can yield null, which is why
			// each later use checks audioService.
			ServiceBinder serviceBinder = (ServiceBinder)obj;

			audioService =
				(AudioService)serviceBinder.serviceWeakReference.get();
			serviceBound = true;

			// Called before the playlist checks below, so the controls reflect what the service is
			// already doing.
			refreshPlaybackUi();

			// Make sure the Play button is visible if we are paused
			if ((audioService != null) &&
				(isPlayingCurrentPlaylist()) &&
				(audioService.getPlayerState() ==
					 AudioService.PlayerState.Paused))
			{
				// A paused service on this playlist makes the current time blink, as the Paused
				// broadcast does.
				startBlink();
			}

			// See if the service has the playlist already
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes this activity's playlist.
				if ((servicePlaylist == null) ||
					(servicePlaylist.getCount() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPlaylistChanged(true);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// For the same playlist the service's own instance is adopted, so the
					// activity, adapter and service share one current index and player state. A
					// service holding a different playlist is left untouched.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setPlaylistChanged(true);

					EpisodeAdapter adapter =
						(EpisodeAdapter)recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An AutoPlayTrack request wins over autoPlayPending; both are cleared once used.
				// As in onStart, a requested track starts only when the service is stopped, or
				// paused on another playlist.
				if (autoPlayTrack >= 0)
				{
					// Example: with autoPlayTrack 2, a stopped service starts track 2; a service
					// paused on another playlist also starts it; a service paused on this playlist
					// keeps its position and the request is simply dropped.
					if (audioService.isStopped() ||
						(audioService.isPaused() &&
						 !playlist.isSamePlaylist(audioService.getPlaylist())))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service. On connect it selects and preloads the cache data
	 * files; on disconnect it forgets any pending cache task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder obj)
		{
			ServiceBinder serviceBinder = (ServiceBinder)obj;

			audioCacheService =
				(AudioCacheService)serviceBinder.serviceWeakReference.get();
			cacheServiceBound = true;
			audioCacheService.select("audio_cache.dat");
			audioCacheService.preload("Radio84275_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			pendingCacheTask = null;
		}
	};

	// Toggles the visibility of the current time while paused
	private BlinkHandler blinker = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Each tick shows the time if it was hidden and hides it if it was shown, then
				// flips the flag. BlinkHandler runs this runnable between startBlink and
				// stopBlink.
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Reschedules itself every 1000 ms only while the service reports playing, so a pause or
		// stop ends the chain after one more update.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();

					// -1 from getCurrentPosition means no position, which is shown as "0:00".
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The seek bar's handler carries the next tick when a seek bar exists;
					// otherwise the time view's does.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}

					// Returning here stops the time-only branch below from also rescheduling,
					// which would double the ticks.
					return;
				}

				// Branch used when no seek bar has been looked up.
				int position = audioService.getCurrentPosition();

				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Records the request, then applies it at once if WRITE_EXTERNAL_STORAGE is held; otherwise it
	 * asks for the permission. ringtoneType doubles as the request code, so
	 * onRequestPermissionsResult can finish the same kind of ringtone for pendingTrackIndex.
	 */
	private void setRingtoneWithPermission(int ringtoneType,
										   int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
												   Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
		{
			// Maps the group codes 1, 2 and 3 to RingtoneManager types. Any other value applies
			// nothing but still clears the pending request.
			switch (ringtoneType)
			{
				case 1:
					applyRingtone(trackIndex,
								  RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					applyRingtone(trackIndex,
								  RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					applyRingtone(trackIndex,
								  RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
		else
		{
			// The rationale dialog comes first when the platform says the user already refused
			// once; OK repeats the request and Cancel or back discards it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener l =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,
											int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									// pendingRingtoneType still holds the ringtoneType stored on
									// entry, so the request code is the same one the direct
									// request below would use.
									ActivityCompat.requestPermissions(
										Radio84275.this,
										new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingRingtoneType);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									// Cancel, and any other button, drops the pending request so a
									// later permission result cannot apply it.
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cl =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					};

				showConfirmDialog(getString(R.string.file_save_permission_request),
								  l, cl);
			}
			else
			{
				// No rationale needed: ask directly with ringtoneType as the request code.
				ActivityCompat.requestPermissions(this,
												  new String[]
													  {
														  Manifest.permission.WRITE_EXTERNAL_STORAGE
													  },
												  ringtoneType);
			}
		}
	}

	/**
	 * Takes a loader's result: clears the pending fetch state, then on the main thread swaps the
	 * progress dialog for the track-info dialog. Loader callbacks reach the UI through the posted
	 * runnable.
	 */
	void showTrackInfo(final AudioItem item,
							   final PlaybackResult result)
	{
		// Reset task and running item
		trackInfoLoader = null;
		// Cleared before the post, so a cancel of the progress dialog in the meantime finds no
		// loader to cancel.
		pendingTrackItem = null;

		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Get rid of previous dialog
					removeDialog(DIALOG_GETTING_INFO);

					// Filled before showDialog, because onPrepareDialog copies these fields into
					// the views.
					populateTrackInfo(item, result);

					// Scroll to top
					trackInfoScrollY = 0;

					// The flag must be true before showDialog, or onPrepareDialog skips filling
					// the dialog.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewContent(item.uri);
				}
			});
		}
	}

	/**
	 * Empties the track-info fields and scrolls the info back to the top, before new values are
	 * set.
	 */
	void clearTrackInfo()
	{
		// Called when old values must not linger while new ones are loaded.
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Puts the track-info fields into the info dialog's views, if it was created, as
	 * onPrepareDialog does: the title, or the no-title text, and each other row shown only with
	 * text.
	 */
	void updateTrackInfoViews()
	{
		// Nothing to update until onCreateDialog has inflated the dialog's view.
		if (trackInfoView == null)
		{
			return;
		}

		TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

		if (titleView != null)
		{
			titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							  trackInfoTitle : getString(R.string.track_has_no_title));
		}

		// values and rows are parallel arrays: values[i] decides the visibility of the heading,
		// line and text of rows[i], and rows[i][2] is the text view. Example: an empty
		// trackInfoYear hides year_heading, year_line and year_text.
		String[] values =
		{
			trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription
		};
		int[][] rows =
		{
			{ R.id.artist_heading, R.id.artist_line, R.id.artist_text },
			{ R.id.album_heading, R.id.album_line, R.id.album_text },
			{ R.id.year_heading, R.id.year_line, R.id.year_text },
			{ R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
			{ R.id.description_heading, R.id.description_line, R.id.description_text }
		};

		for (int i = 0; i < values.length; i++)
		{
			boolean show = (values[i] != null) && (values[i].length() > 0);

			for (int viewId : rows[i])
			{
				View view = trackInfoView.findViewById(viewId);

				if (view != null)
				{
					view.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}

			// Text is only set when shown; a hidden row keeps its old text out of sight. Unlike
			// onPrepareDialog, no scroll position is restored here.
			TextView textView = (TextView)trackInfoView.findViewById(rows[i][2]);

			if (show && (textView != null))
			{
				textView.setText(values[i]);
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; back or a
	 * tap outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Builds "title (album, artist, year)", skipping missing parts and their commas, appends the
	 * uri for web links, and falls back to the bare uri when there is no title. The text is then
	 * wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String msg = "";

		if (item != null)
		{
			String title = item.title;

			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = ((album != null) &&
									(album.length() > 0));
				boolean hasArtist = ((artist != null) &&
									 (artist.length() > 0));
				boolean hasYear = ((year != null) &&
								   (year.length() > 0));

				// Example: title "A", no album, artist "B", year "2001" gives "A (B, 2001)"; with
				// only a year it gives "A (2001)"; with none of the three the parentheses are left
				// out.
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				if (item.isWebLink())
				{
					// The title is non-empty at this point, so a space always separates it from
					// the uri.
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.uri;
				}

				msg = title;
			}
			else
			{
				// Without a title and without a uri, msg stays "" and is still formatted into
				// listening_to.
				String url = item.uri;

				if ((url != null) &&
					(url.length() > 0))
				{
					msg = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, msg);
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
	 * is treated as having it.
	 */
	private boolean hasTelephony()
	{
		boolean ret = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if ((tm != null) &&
			(tm.getPhoneType() ==
				TelephonyManager.PHONE_TYPE_NONE))
		{
			ret = false;
		}

		return ret;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
	 * API 23 on it comes from Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean ret = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ret = Settings.System.canWrite(this);
		}

		return ret;
	}

	/**
	 * False while the cache service is not connected or the name is empty; otherwise it checks for
	 * the file at the path the service gives. CacheSyncTask calls it from its background loop.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (audioCacheService != null) &&
			   (fileName != null) &&
			   (fileName.length() > 0) &&
			   new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Records the pending request and asks the user to open the system write-settings screen for
	 * this package. The flow goes on in onActivityResult with REQUEST_WRITE_SETTINGS, and Cancel
	 * or back discards the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType,
												int trackIndex)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener l =
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,
									int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dorvarel.quransaadelghamidi"));
							startActivityForResult(intent,
												   REQUEST_WRITE_SETTINGS);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			};

		DialogInterface.OnCancelListener cl =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  l, cl);
	}

	// Returns a string that represents a language-independent analytics
	// event name.
	private static String getAnalyticsEventName()
	{
		// Lower-casing a fixed word keeps the event name the same in every locale: "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Chooses the icon colour and applies it to the play, pause and stop images and to the title
	 * and time text. Color.WHITE is the int -1, and passing it asks for a colour derived from the
	 * toolbar theme.
	 */
	private void applyToolbarColors(int swatchTextColor)
	{
		int baseTheme;

		// White swatch text with a toolbar theme attribute: take the theme's text colour. White
		// with no theme attribute keeps iconColor as it was, which starts as 0xDFFFFFFF.
		if (swatchTextColor == Color.WHITE)
		{
			baseTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (baseTheme != 0)
			{
				// Compute a color based on the base theme
				swatchTextColor =
					ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, baseTheme));
				iconColor = swatchTextColor;
			}
		}
		else
		{
			iconColor = swatchTextColor;
		}

		// Tint action item colors
		tintColor = iconColor;
		// tintColor starts as iconColor and is adjusted by the toolbar theme when one is defined.
		baseTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (baseTheme != 0)
		{
			tintColor =
				ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, baseTheme),
										iconColor);
		}

		// Each view is looked up and checked separately, since the inflated controls layout may
		// lack any of them.
		ImageView imageView =
			(ImageView)findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(iconColor,
									 PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(iconColor,
									 PorterDuff.Mode.SRC_IN);
		}

		TextView textView =
			(TextView)findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		textView =
			(TextView)findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(iconColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);

		if (imageView != null)
		{
			imageView.setColorFilter(iconColor,
									 PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Persists the list position and playlist state each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Back from the write-settings screen: with the grant and a pending request, go on to the
	 * storage-permission step; without the grant, drop the request.
	 */
	@Override
	protected void onActivityResult(int requestCode,
									int resultCode,
									Intent data)
	{
		switch (requestCode)
		{

			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					// Both values must still be set, since the dialog's cancel paths reset them to
					// -1.
					if ((pendingRingtoneType != -1) &&
						(pendingTrackIndex != -1))
					{
						setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		// Runs for every request code, after this activity's own handling.
		super.onActivityResult(requestCode,
							   resultCode,
							   data);
	}

	/**
	 * Checks that external storage is mounted, that the index gives a playlist item, that the item
	 * is not a stream, and, for TYPE_RINGTONE, that the device has telephony. Only then does it
	 * hand the item, asset folder and type to SetRingtoneService; its outcome comes back through
	 * SetRingtoneReceiver.
	 */
	private void applyRingtone(int trackIndex,
							   int type)
	{
		// Make sure external media is available
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// getRingtoneTypeLabel throws for other types; every caller here passes one of the
			// three RingtoneManager types.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
										   getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = null;

		if (playlist != null)
		{
			// Get selected content item from playlist
			if (playlist.isValidIndex(trackIndex))
			{
				// An invalid index leaves selectedItem null, which reaches the "could not get
				// selected item" toast.
				selectedItem = playlist.getItem(trackIndex);
			}

			if (selectedItem != null)
			{
				if (selectedItem.trackType.isStream())
				{
					// Refuse to set ringtone for streams
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
												   getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && ((type == RingtoneManager.TYPE_RINGTONE)))
				{
					// Disable ringtone when it can't be used
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The service receives the item itself, plus the asset folder needed to
					// resolve asset uris.
					Intent intent =
						new Intent(this, SetRingtoneService.class);
					intent.putExtra(
						"com.dorvarel.quransaadelghamidi.SetRingtoneService.AUDIO_ITEM",
						selectedItem);
					intent.putExtra("com.dorvarel.quransaadelghamidi.SetRingtoneService.AUDIO_FOLDER",
								playlist.assetFolder);
					intent.putExtra("com.dorvarel.quransaadelghamidi.SetRingtoneService.RINGTONE_TYPE",
								type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the time view up lazily, because it lives in controls inflated at runtime and may be
	 * missing.
	 */
	private void setCurrentTimeText(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Makes position current in the activity's playlist, then, when the adapter's playlist has an
	 * item there and a service reference exists, hands the playlist to the service and sends it a
	 * play intent. Without a service reference, only the current index changes.
	 */
	private void playTrack(int position)
	{
		// Set the selected item as current
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// recyclerView is used unchecked, so this needs onCreate to have run.
		EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if ((adapter != null) && (adapter.playlist != null))
		{
			item = adapter.playlist.getItem(position);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				// The service gets the playlist before the play intent, so TRACK_INDEX is read
				// against the right list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setPlaylistChanged(true);

				// Play the item
				Intent intent =
					new Intent(audioService.getPlayAction(),
							   null,
							   this,
							   audioService.getClass());
				intent.putExtra(
					"com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX",
					position);
				// trackTitleView is nulled just below so that refreshPlaybackUi looks it up again
				// and shows the new now-playing text.
				startService(intent);

				// Clear the current title view so that it is
				// looked up and updated again
				trackTitleView = null;

				// audioService can be set while unbound after onStop, since the reference is kept;
				// the play intent then doubles as the bind intent.
				if (!serviceBound)
				{
					// Bind to the service
					serviceBinding = true;
					bindService(intent, playerConnection,
								Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into a user-visible label for the error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int nameRes;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameRes = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameRes = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameRes = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " +
												   type);
		}

		return getString(nameRes);
	}

	/**
	 * True only for a non-null value that differs from lastHtml. Example: after a failed fetch
	 * sets lastHtml to "", any stream uri counts as new and is fetched again.
	 */
	private boolean isNewContent(String html)
	{
		boolean newContent = false;

		if (html != null)
		{
			newContent = !html.equals(lastHtml);
		}

		return newContent;
	}

	/**
	 * Publishes a bare playlist (path, shuffle, repeat OFF, id) as the manager's current playlist,
	 * then sends EXPAND with the resource array ids. The manager answers with PLAYLIST_EXPANDED or
	 * ERROR, and the refresh animation runs until one of them arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent =
			new Intent("com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.action.EXPAND",
					   null,
					   getApplicationContext(),
					   Radio84275_PlaylistManager.class);

		Playlist.PlaylistGenerator expander =
			new Playlist.PlaylistGenerator(this);
		expander.path = "Radio84275/radio_playlist_284533_137436_84275";
		expander.updateType = Playlist.UpdateType.AUTOMATIC;
		expander.shuffleMode = getPlaylistShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlist id, and the cache-and-play intent also passes the
		// playlist's id.
		expander.playlistId = getClass().getName();
		// Must come before startService, so the manager finds the skeleton when it handles EXPAND.
		Radio84275_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio84275_track_files);
		intent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio84275_track_titles);
		intent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio84275_track_descriptions);
		intent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio84275_track_types);
		intent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILENAME",
						"Radio84275_playlist.json");
		// Asks the manager to also write the expanded result to the file named just above.
		intent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates or updates the adapter with the current playlist and scrolls to the position saved
	 * by savePlaybackState. Then it serves any pending auto-play request, but only once a service
	 * reference exists.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter; later calls swap the playlist into the existing one
		// so its state is kept.
		if (recyclerView.getAdapter() == null)
		{
			// Create a new adapter for the RecyclerView
			recyclerView.setAdapter(new EpisodeAdapter(this,
														  this,
														  this,
														  playlist, audioCacheService));
		}
		else
		{
			// Update the current adapter with the new playlist
			EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);

		if (appPrefs != null)
		{
			// "listIndex" is stored in the activity-private preferences by savePlaybackState; a
			// fresh install defaults to the top.
			int listIndex = appPrefs.getInt(
				"listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// With no service yet, autoPlayTrack and autoPlayPending stay set for onServiceConnected.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());

				// Example: a service paused on this same playlist does not jump to the requested
				// track; the request is cleared all the same.
				if (audioService.isStopped() ||
					(audioService.isPaused() &&
					 !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					// Nothing was requested; leaving early is fine because autoPlayPending is
					// already false.
					return;
				}

				boolean samePlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() &&
					 !samePlaylist))
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// helper is a static instance shared by every activity instance.
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent classes come from a resource array, so navigation targets can change without code
		// changes.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private SharedPreferences getAppPrefs()
	{
		// A shared preferences file named after AudioActivity rather than this class; it holds
		// PLAYLIST_MODE and REPEAT_MODE. List position uses getPreferences instead, which is
		// private to this activity.
		return getSharedPreferences(
			"com.dorvarel.quransaadelghamidi.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * Sets the shuffle mode on the activity's playlist and on the service's (often the same
	 * object), persists it, and shows message when it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
								 String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;

		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",
								 mode.name());
				// commit writes synchronously, so the mode is on disk before the toast shows.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode, but the service goes through its setRepeatMode method
	 * instead of a field on its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE",
								 mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Collapses the refresh action view and clears the pending flag, so a recreated menu does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshProgressActive = false;
	}

	/**
	 * Precedence is the activity's playlist, then the service, then SEQUENTIAL. The local starts
	 * as null, so the block always runs.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode =
				Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Publishes the playlist to the manager's static slot, then asks it to write the JSON file;
	 * the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent("com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.action.SAVE",
					   null,
					   this,
					   Radio84275_PlaylistManager.class);
		intent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILENAME",
						"Radio84275_playlist.json");
		// Must come before startService, so the manager saves this playlist and not an older one.
		Radio84275_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class sets the content view and toolbar; everything below assumes those views
		// exist.
		super.onCreate(savedInstanceState);

		// Get the Local Broadcast Manager
		localBroadcastManager =
			LocalBroadcastManager.getInstance(this);

		// Make the toolbar say what activity we're in
		setToolbarTitle(R.string.Radio84275_activity_title);

		// Inflate the music controls at runtime
		ViewStub stub =
			(ViewStub)findViewById(R.id.music_controls);

		// The controls are inflated into the ViewStub at runtime. With NO_ID as the inflated id,
		// the inflated root keeps the id from its own layout.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(LinearLayout.NO_ID);

			View inflatedView = stub.inflate();

			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after inflation, because they live in the stub's layout.
		if (playButton == null)
		{
			playButton =
				(ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton =
				(ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton =
				(ImageButton)findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Initialize the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of its own bounds when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);

		// Set the layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Identify the station
		if (stationId == -1)
		{
			// Looked up only if no id was set already.
			stationId = StationHelper.getStationId(this);
		}

		// True when the track-info dialog was shown or its info was being fetched; forces an
		// immediate reload below.
		boolean trackInfoPending;

		// Check for saved instance state
		if (savedInstanceState != null)
		{
			// Restore saved state
			trackInfoPending =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			// Restoring lastHtml keeps isNewContent from refetching info for the same stream after
			// rotation.
			lastHtml =
				savedInstanceState.getString("LastBad7Html");
			pendingTrackItem =
				(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// A fetch interrupted by recreation counts as pending, even if the dialog flag was
			// false.
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText =
				savedInstanceState.getString("StatusText");

			// Only a saved non-null text overwrites the title view.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshProgressActive =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// Get the intent
		Intent intent = getIntent();

		// Check for auto-play track
		if (intent != null)
		{
			// -1 when the intent carries no track request.
			autoPlayTrack =
				intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification",
								   false);
		}

		// Auto-play of track 0 is not requested on a normal start.
		autoPlayPending = false;

		// When the manager is idle this activity starts the playlist work itself; otherwise the
		// manager's pending broadcast will deliver the playlist.
		if (!Radio84275_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable =
				Playlist.isExpandable(this,
									  R.array.Radio84275_track_types,
									  R.array.Radio84275_track_files);

			if (playlistExpandable)
			{
				// Expandable playlists get the refresh menu item.
				needRefreshAction = true;

				// Load the playlist
				long maxAge = 86400000L;

				// Reload right away if track info is shown or pending
				if (showingTrackInfo || trackInfoPending)
				{
					// 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 is passed when
					// track info must show current data.
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			}
			else
			{
				// Fill the playlist from app resources
				Playlist.PlaylistGenerator expander =
					new Playlist.PlaylistGenerator(this);
				// Non-expandable playlists are built directly from the four resource arrays and
				// shown at once, with no manager round trip.
				expander.path = "Radio84275/radio_playlist_284533_137436_84275";
				expander = expander.fromResources(this,
												  R.array.Radio84275_track_files,
												  R.array.Radio84275_track_titles,
												  R.array.Radio84275_track_descriptions,
												  R.array.Radio84275_track_types);
				expander.updateType = Playlist.UpdateType.AUTOMATIC;
				expander.shuffleMode = getPlaylistShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.playlistId = getClass().getName();
				playlist = expander.build();

				// Make the adapter from the new playlist
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start the expandability is computed here; after recreation it was
			// restored from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this,
										  R.array.Radio84275_track_types,
										  R.array.Radio84275_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh animation; PLAYLIST_EXPANDED or ERROR stops
			// it.
			if (Radio84275_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		AdManager.loadContentAd(this, (LinearLayout)
			findViewById(R.id.contentAdLayout));

		// Remember the rotation of the display
		Display display =
			((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			// Null checked because getDefaultDisplay may return none.
			displayRotation = display.getRotation();
		}

		// Applies the theme-derived icon colour before any toolbar swatch arrives.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * The Activity's managed-dialog system creates each id once and reuses it until removeDialog;
	 * onPrepareDialog refills it on each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater =
					LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog, updateTrackInfoViews and onSaveInstanceState
				// can reach the dialog's views.
				trackInfoView =
					inflater.inflate(R.layout.audio_track_info,
									 null);
				AlertDialog.Builder builder =
					new AlertDialog.Builder(this);
				// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened after
				// recreation.
				builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
					   new DialogInterface.OnClickListener()
					   {
						   @Override
						   public void onClick(DialogInterface dialog,
											   int id)
						   {
							   // User clicked OK button
							   showingTrackInfo = false;
						   }
					   })
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
				break;

			case DIALOG_GETTING_INFO:
				// Indeterminate, because the loaders report no progress.
				ProgressDialog progressDialog =
					new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Acts only while a loader runs. showTrackInfo clears the loader
							// before removing this dialog, so its own removal does not come
							// through here.
							if (trackInfoLoader != null)
							{
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_INFO);
							}
						}
					});
				dialog = progressDialog;
				break;
			default:
				// Other ids go to the base class.
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id,
								   final Dialog dialog)
	{
		// Runs on every showDialog, including dialogs the system restores after recreation.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{

			case DIALOG_TRACK_INFO:
				// A restored track-info dialog whose flag was already cleared is left as it is.
				if (!showingTrackInfo)
				{
					break;
				}

				// Each of the five sections below shows its heading, line and text only for a
				// non-empty value, the same rule as updateTrackInfoViews.
				if (trackInfoView != null)
				{
					TextView textView;

					View headingView;
					View lineView;
					ScrollView scrollView;

					// Show track title
					textView = (TextView)trackInfoView.findViewById(
						R.id.title_text);

					// An empty title shows the no-title text rather than a blank line.
					if (textView != null)
					{
						if ((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0))
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Show/hide artist
					headingView = trackInfoView.findViewById(
						R.id.artist_heading);
					lineView = trackInfoView.findViewById(
						R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.artist_text);

					if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(
								View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(
								View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Show/hide album
					headingView = trackInfoView.findViewById(
						R.id.album_heading);
					lineView = trackInfoView.findViewById(
						R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.album_text);

					if ((trackInfoAlbum != null) &&
						(trackInfoAlbum.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(
								View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(
								View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Show/hide year
					headingView = trackInfoView.findViewById(
						R.id.year_heading);
					lineView = trackInfoView.findViewById(
						R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.year_text);

					if ((trackInfoYear != null) &&
						(trackInfoYear.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(
								View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(
								View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Show/hide Shoutcast data
					headingView = trackInfoView.findViewById(
						R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(
						R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(
								View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(
								View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					// Show/hide description
					headingView = trackInfoView.findViewById(
						R.id.description_heading);
					lineView = trackInfoView.findViewById(
						R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(
						R.id.description_text);

					// Only the description section restores the scroll offset, since it holds the
					// long text.
					if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0))
					{
						if (headingView != null)
						{
							headingView.setVisibility(
								View.VISIBLE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(
								View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll to the saved position
							scrollView =
								(ScrollView)trackInfoView.findViewById(
									R.id.scrollview);

							if (scrollView != null)
							{
								// Copied to a final local so the posted runnable can capture it.
								final ScrollView sv = scrollView;

								// Posted so scrollTo runs after layout, when the scroll view knows
								// its content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}

						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_INFO:
				// The pending item decides which loader runs; null happens when a restored
				// progress dialog has nothing left to fetch.
				final AudioItem item = pendingTrackItem;

				if (item == null)
				{
					if (mainHandler != null)
					{
						// Posted, so the removal happens after this prepare call returns.
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
					break;
				}

				// For streams: a uri different from lastHtml is fetched; the same uri shows an
				// empty result right away, so the dialog then has the title and description but no
				// Shoutcast section.
				if (item.trackType.isStream())
				{
					if (isNewContent(item.uri))
					{
						pendingTrackItem = item;

						TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
						{
							@Override
							public void onResult(PlaybackResult results)
							{
								// lastHtml is set before showTrackInfo, so a repeated request for
								// this stream is not fetched again.
								lastHtml = item.uri;
								showTrackInfo(item, results);
							}
						};

						// Stored as the running loader so a cancel of the progress dialog can stop
						// it.
						PlayerController loader = new PlayerController(listener);
						trackInfoLoader = loader;
						loader.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, PlaybackResult.empty());
					}
				}
				else
				{
					pendingTrackItem = item;

					// For files: a null result still opens the dialog, with empty metadata, and
					// resets lastHtml so the next stream request fetches.
					TrackInfoLoader.Listener listener =
						new TrackInfoLoader.Listener()
						{
							@Override
							public void onResult(PlaybackResult results)
							{
								if (results != null)
								{
									showTrackInfo(item, results);
								}
								else
								{
									lastHtml = "";
									showTrackInfo(item,
												  PlaybackResult.empty());
								}
							}
						};

					// Assets are read through a file descriptor from the asset manager; anything
					// else is fetched by uri.
					if (item.isAsset())
					{
						// Check for asset
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoLoader = assetTask;

						try
						{
							String filename = item.uri;

							String assetFolder = playlist.assetFolder;

							// Example: folder "audio" and uri "x.mp3" give "audio/x.mp3"; a null
							// or empty folder leaves the uri unchanged.
							if ((assetFolder != null) &&
								!"".equals(assetFolder))
							{
								filename = assetFolder + "/" + filename;
							}

							assetTask.execute(getAssets().openFd(filename));
						}
						catch (IOException e)
						{
							// A missing asset still produces a dialog, with empty metadata,
							// instead of leaving the spinner up.
							e.printStackTrace();

							// Reset task and running item
							trackInfoLoader = null;
							// Cleared now, so the cancel listener finds nothing to cancel.
							pendingTrackItem = null;

							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										lastHtml = "";
										showTrackInfo(item, PlaybackResult.empty());
									}
								});
							}
						}
					}
					else
					{
						// Non-asset files are probed remotely by uri.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoLoader = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the default player
		playerMode =
			PodcastPreferences.getDefaultPlayMode(this);

		// Skipped when a connection exists or a bind is already in flight, so one onStart never
		// stacks a second bind.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent =
				new Intent(
					"com.dorvarel.quransaadelghamidi.audio.action.START",
					null,
					this,
					AudioService.class);
			// The player type extra matches the playerType value that every other path here
			// assigns to the service.
			intent.putExtra(
				"com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE",
				3);
			bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
		}

		// The null checks pair with onStop nulling each receiver, so each one is registered once
		// per start.
		if (audioServiceReceiver == null)
		{
			// Create, configure and register the broadcast receiver
			IntentFilter intentFilter =
				new IntentFilter(
					"com.dorvarel.quransaadelghamidi.broadcast.STATE_CHANGED");
			intentFilter.addAction(
				"com.dorvarel.quransaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
				"com.dorvarel.quransaadelghamidi.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
				"com.dorvarel.quransaadelghamidi.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
				"com.dorvarel.quransaadelghamidi.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to every filter here.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
				new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
													   intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// Create, configure and register the broadcast receiver
			IntentFilter intentFilter =
				new IntentFilter(
					"com.dorvarel.quransaadelghamidi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
				"com.dorvarel.quransaadelghamidi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver =
				new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver,
													   intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Create, configure and register the broadcast receiver
			IntentFilter intentFilter =
				new IntentFilter(
					"com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
				"com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
				"com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
				"com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
				"com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
				new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
													   intentFilter);
			}
		}

		// Refreshes the controls at once, in case the service was already bound.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Unsaved changes to an expandable playlist are written out unless the manager is already
		// saving or expanding.
		if (playlistExpandable &&
			(!Radio84275_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// A bind still pending is undone too.
		if (serviceBound || serviceBinding)
		{
			// A bind still in flight is undone too, so no connection callback arrives after stop.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so they are looked up again on the next start.
		trackTitleView = null;
		seekBar = null;

		// The animation is collapsed on stop.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A running info loader is cancelled so its callback does not post into a destroyed
		// activity.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		pendingTrackItem = null;

		// Drops the service reference that onServiceDisconnected left in place.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		MenuItem item;

		// Share is forced to an always-shown action with its own icon; when showShareAction is
		// false the item is removed.
		if (showShareAction)
		{
			item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					// Show the menu icon as a normal action item
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a request that came before the
		// menu existed is replayed here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshProgressActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;

		// Handled items return true; anything not handled is passed on and returns whatever the
		// base class answers.
		switch (item.getItemId())
		{

			// This branch only shows the no-current-track toast.
			case R.id.goto_current_track:
				handled = true;

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				handled = true;

				// The list position is saved first, because the expanded playlist replaces the
				// adapter contents.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// The repeat items need a playlist; without one they fall through to the base class.
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								  null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
								  null);
					handled = true;
				}
				break;

			// The shuffle cases do not set handled, so the base class also sees them and its
			// answer becomes the return value.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
								null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
								null);
				break;

			case R.id.stop:
				handled = true;

				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Share text comes first from the service's now-playing text when it has a track, then
			// from the playlist's current item, then falls back to the station name.
			case R.id.share:
				String shareText = "";

				if ((audioService != null) &&
					(audioService.hasTrack()))
				{
					String text = audioService.getNowPlayingText();

					// The no_track placeholder is not worth sharing, so it is skipped like an
					// empty text.
					if ((text != null) &&
						(text.length() > 0) &&
						(!text.equals(getString(R.string.no_track))))
					{
						shareText =
							getString(R.string.listening_to, text);
					}

					// Web-link items add their uri after the text.
					AudioItem playingItem = audioService.getCurrentItem();

					if ((playingItem != null) &&
						(playingItem.isWebLink()))
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += playingItem.uri;
					}
				}
				else if ((playlist != null) &&
						 (playlist.getCurrentIndex() != -1))
				{
					shareText = describeItem(playlist.getCurrentItem());
				}

				// The station-name fallback applies when neither source produced any text.
				if (shareText.length() == 0)
				{
					shareText =
						getString(R.string.listening_to,
								  StationHelper.getStationName(this, stationId));
				}

				Intent intent =
					new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateItemContextMenu stores the track position as the item id and the action as the
		// group id.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 set a ringtone, notification sound or alarm; 4 shares; 6 shows info; 11 to
		// 19 are playback and cache actions. Unknown groups go to the base class.
		switch (item.getGroupId())
		{

			case 1:
				if (ringtoneAllowed)
				{
					// The write-settings grant is checked first; the storage permission is checked
					// next, in setRingtoneWithPermission.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1,
												  trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1,
													   trackIndex);
					}
				}
				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2,
												  trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2,
													   trackIndex);
					}
				}
				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3,
												  trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3,
													   trackIndex);
					}
				}
				break;

			case 4:
				if (shareAllowed)
				{
					// intent stays null on any failure, so the share sheet only opens with text.
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem selectedItem;
						selectedItem = playlist.getItem(trackIndex);

						if (selectedItem != null)
						{
							// Share the selected track using an implicit intent
							String shareText = describeItem(selectedItem);

							// The station-name fallback applies when describeItem yields nothing.
							if (shareText.length() == 0)
							{
								shareText =
									getString(R.string.listening_to,
											  StationHelper.getStationName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			// Group 11 downloads the track and plays it once the download ends, through pending
			// intents; streams and items that cannot be downloaded are ignored.
			case 11:
				// Cache and play the selected item
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if ((selectedItem != null) &&
						(selectedItem.isDownloadable()) &&
						(!selectedItem.trackType.isStream()))
					{
						// A fresh request code keeps this PendingIntent distinct from earlier ones
						// with an equal intent, which the platform would otherwise reuse.
						int requestCode = IdGenerator.nextId();
						Intent newIntent = null;
						Playlist newPlaylist = playlist;
						newIntent =
							new Intent(
								"com.dorvarel.quransaadelghamidi.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						newIntent.putExtra(
							"com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX",
							trackIndex);
						newIntent.putExtra(
							"com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE",
							3);

						if (newPlaylist != null)
						{
							newIntent.putExtra(
								"com.dorvarel.quransaadelghamidi.extra.PLAYLIST_ID",
								newPlaylist.playlistId);
						}

						newIntent.putExtra(
							"com.dorvarel.quransaadelghamidi.extra.PLAYLIST_MANAGER_PREFIX",
							Radio84275_PlaylistManager.
								getActionPrefix());

						String trackTitle = selectedItem.title;

						if ((trackTitle != null) &&
							(!trackTitle.isEmpty()))
						{
							newIntent.putExtra(
								"com.dorvarel.quransaadelghamidi.extra.TITLE",
								trackTitle);
						}

						// Wrapped in its own pending intent, so the service can reload this
						// playlist from its file when it handles the play.
						Intent newPlaylistIntent =
							Radio84275_PlaylistManager
								.createLoadIntent(this, "Radio84275_playlist.json");

						newIntent.putExtra(
							"com.dorvarel.quransaadelghamidi.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(),
													 newPlaylistIntent, 0));

						PendingIntent pendingIntent =
							PendingIntent.getService(this, requestCode,
													 newIntent, 0);

						// Start the download with the play intent
						if (pendingIntent != null)
						{
							// A connected cache service is called directly; otherwise the same
							// download is requested through an intent that carries the play
							// pending intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(
									selectedItem.uri, false, true,
									pendingIntent);
							}
							else
							{
								Intent downloadIntent =
									new Intent(
										"com.dorvarel.quransaadelghamidi.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
									"com.dorvarel.quransaadelghamidi.extra.FROM_URI",
									selectedItem.uri);
								downloadIntent.putExtra(
									"com.dorvarel.quransaadelghamidi.extra.AUTOPLAY",
									true);
								downloadIntent.putExtra(
									"com.dorvarel.quransaadelghamidi.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Group 12 only queues the download, with no autoplay.
			case 12:
				// Cache the selected item
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if ((selectedItem != null) &&
						(selectedItem.isDownloadable()) &&
						(!selectedItem.trackType.isStream()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(selectedItem.uri,
													   false);
						}
						else
						{
							Intent intent = new Intent(
								"com.dorvarel.quransaadelghamidi.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra(
								"com.dorvarel.quransaadelghamidi.extra.FROM_URI",
								selectedItem.uri);
							intent.putExtra(
								"com.dorvarel.quransaadelghamidi.extra.AUTOPLAY",
								false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the connected cache service; without it nothing happens.
			case 13:
				// Stop downloading of this item
				if ((playlist != null) &&
					(audioCacheService != null))
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(
							selectedItem.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the track.
			case 14:
				// Play the selected item
				playTrack(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				// Play the selected item
				playTrack(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 6:
				// Show track info
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null)
					{
						selectedItem.trackType.isStream();
						// The pending item drives onPrepareDialog, which starts the right loader.
						pendingTrackItem = selectedItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;

			// Groups 16 and 17 act only when the item is the current one of the playlist the
			// service holds; otherwise nothing is sent.
			case 16:
				// Pause the selected item
				if ((audioService != null) && (playlist != null))
				{
					boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

					// Make sure the item is the current one of the current playlist
					if (samePlaylist &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setPlaylistChanged(true);

						// Tell the service to pause
						Intent intent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				// Stop the selected item
				if ((audioService != null) && (playlist != null))
				{
					boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

					// Make sure the item is the current one of the current playlist
					if (samePlaylist &&
						playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setPlaylistChanged(true);

						// Tell the service to stop
						Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Group 18 rewinds: the current track of the service's playlist is seeked to 0, and
			// any track's saved cache progress is reset to 0. Without a cache service, a
			// non-current track is left alone.
			case 18:
				// Reset the selected item
				if ((audioService != null) && (playlist != null))
				{
					boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
					boolean needUpdate = false;

					if (samePlaylist &&
						(playlist.isCurrentIndex(trackIndex)))
					{
						audioService.playerType = 3;
						audioService.setPlaylistChanged(true);

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
								playlist.getUri(trackIndex), 0);
						}

						needUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(
							playlist.getUri(trackIndex), 0);

						needUpdate = true;
					}

					// Update the list in case anything changed
					if (needUpdate)
					{
						// The adapter redraws because progress indicators come from the cache
						// state.
						RecyclerView.Adapter adapter =
							recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Group 19 deletes the cached file, directly or through a DELETE intent.
			case 19:
				// Delete the item
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(trackIndex);

					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteFile(selectedItem.uri);
						}
						else
						{
							Intent intent =
								new Intent(
									"com.dorvarel.quransaadelghamidi.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
								"com.dorvarel.quransaadelghamidi.extra.FROM_URI",
								selectedItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Fills the track-info fields from the item and an optional stream result; artist, album and
	 * year are always set to "", which hides those rows.
	 */
	private void populateTrackInfo(AudioItem item,
								   PlaybackResult result)
	{
		String line = "";

		// A non-null result that is not the shared PlaybackResult.empty() instance is treated as
		// real stream data.
		if ((result != null) &&
			(result != PlaybackResult.empty()))
		{
			String nl = System.getProperty("line.separator");

			// Example: title "T" with stream title "S" gives "T", a blank line, then "S"; an empty
			// stream title leaves just "T".
			if (result.getStreamTitle().length() > 0)
			{
				line = item.title +
					   nl + nl + result.getStreamTitle();
			}
			else
			{
				line = item.title;
			}

			int resId;

			// Status 0 shows as offline; any other value shows as online.
			if (result.status == 0)
			{
				resId = R.string.metadata_status_offline;
			}
			else
			{
				resId = R.string.metadata_status_online;
			}

			// One line each for status, current and unique listeners, peak, maximum and bitrate,
			// joined by the platform line separator.
			trackInfoShoutcast =
				getString(resId) + nl +
				getString(R.string.metadata_current_listeners,
						  Integer.valueOf(result.currentListeners),
						  Integer.valueOf(result.uniqueListeners)) + nl +
				getString(R.string.metadata_peak_listeners,
						  Integer.valueOf(result.peakListeners)) + nl +
				getString(R.string.metadata_max_listeners,
						  Integer.valueOf(result.maxListeners)) + nl +
				getString(R.string.metadata_bitrate,
						  Integer.valueOf(result.bitrate));
		}
		else
		{
			// No stream data: title only, with the Shoutcast section hidden by its empty text.
			line = item.title;
			trackInfoShoutcast = "";
		}

		trackInfoTitle = line;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Writes the list position, the playlist's player state and its current index to the
	 * activity-private preferences, for refreshPlaylistAdapter to scroll back to.
	 */
	private void savePlaybackState()
	{
		// Save state for the current playlist
		if (layoutManager != null)
		{
			int firstItem =
				layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION (-1) comes back when no row is fully visible, for example in an empty
			// list; it is stored as 0.
			if (firstItem == RecyclerView.NO_POSITION)
			{
				firstItem = 0;
			}

			SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);

			if (appPrefs != null)
			{
				SharedPreferences.Editor prefsEditor = appPrefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstItem);

					if (playlist != null)
					{
						prefsEditor.putString("playerState",
											  playlist.playerState.name());
						prefsEditor.putInt("currentTrack",
										   playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before the activity
					// can be killed.
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved so onCreate can resume the fetch.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo",
								   pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live only while the dialog shows; otherwise the key is left
		// out and onCreate restores 0.
		if (showingTrackInfo &&
			(trackInfoView != null))
		{
			View scrollView =
				trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				// Save scroll position
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Keys match the ones onCreate reads.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
							refreshProgressActive);
		outState.putBoolean("NeedRefreshAction",
							needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
							playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Reloads the content ad once the base class reports a delayed ad load.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor,
										int swatchTextColor)
	{
		// -1, which is also the int value of Color.WHITE, counts as no swatch, so the controls
		// keep their background.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			LinearLayout layout =
				(LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// The text colour is applied whether or not the background changed.
		applyToolbarColors(swatchTextColor);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		// Play sends the playlist's current index, or 0 without a playlist; the service receives
		// the playlist first.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Play the item
				Intent intent =
					new Intent(audioService.getPlayAction(),
							   null,
							   this,
							   audioService.getClass());
				intent.putExtra(
					"com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(
					"com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE",
					3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, prev and next go to the service; otherwise
			// only the list's cursor moves and the rows redraw.
			if (isPlayingCurrentPlaylist())
			{
				// Tell the service to play the prev item
				Intent intent =
					new Intent(audioService.getPrevAction(),
							   null,
							   this,
							   audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				// Tell the service to play the next item
				Intent intent =
					new Intent(audioService.getNextAction(),
							   null,
							   this,
							   audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.Trigger.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode
			// getPlaylistShuffleMode reports.
			if (getPlaylistShuffleMode() ==
				Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast each time; with no playlist
			// the cycle starts from OFF.
			switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								  getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								  getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
								  getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	private void showToast(String message)
	{
		if ((message != null) &&
			(message.length() > 0))
		{
			// The Toast is created once and then only its text changes.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	void startRefreshAnimation()
	{
		// True when there is no menu item yet, so onCreateOptionsMenu starts the animation later;
		// false once it has expanded here.
		refreshProgressActive = (refreshMenuItem == null);

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private Playlist.RepeatMode getRepeatModeOff()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Asks the manager to load the saved JSON file and passes the age limit. The answer comes as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent intent =
			new Intent("com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.action.LOAD",
					   null,
					   this,
					   Radio84275_PlaylistManager.class);
		intent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILENAME",
						"Radio84275_playlist.json");
		intent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMilliseconds);

		startService(intent);
	}

	/**
	 * Installs newPlaylist in the service. When the service holds a different copy of the same
	 * playlist, the service's current track is carried over by index or by item; a service holding
	 * another playlist is left untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Update track index in the service
		if ((audioService != null) &&
			(newPlaylist != null))
		{
			Playlist servicePlaylist =
				audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.hasPendingChanges();

				// Comparison is against the field playlist, which the receivers set to newPlaylist
				// just before calling.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// Another playlist in the service ends the method without replacing it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Preserve the current track
					int trackIndex =
						servicePlaylist.getCurrentIndex();

					// The service's index is kept only while it still points at the item the
					// service is playing; otherwise the item is searched for in the new list.
					if ((trackIndex == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex),
										   audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null)
						{
							// Try the item first, then its uri
							trackIndex = newPlaylist.indexOf(
								audioItem);

							// Example: the playing item at index 4 of the old list sits at index 6
							// of the new one; indexOf finds 6, falling back to a uri match if the
							// item itself is not found.
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index of -1 is invalid, so the new list's current index is then left as
					// it was.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copying the service's state keeps play and pause indicators right in the new
				// list.
				newPlaylist.playerState =
					audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlink()
	{
		// Needs the time view; the final VISIBLE makes sure the blinker stops on the visible
		// phase.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();

			// Make sure the current time is visible
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Despite its name, true whenever the service holds the same playlist, whether playing, paused
	 * or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean isPlaying = false;

		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (playlist.isSamePlaylist(servicePlaylist))
			{
				isPlaying = true;
			}
		}

		return isPlaying;
	}

	private void refreshPlaybackUi()
	{
		// Does nothing unless the service is on this playlist, so another station's playback does
		// not overwrite these controls.
		if ((audioService != null) && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				// The title is refreshed only after the cached view was dropped (by playTrack or
				// onStop), so broadcast titles are not overwritten on every refresh.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				setCurrentTimeText((position != -1) ? TimeFormatter.formatTime(position) : "0:00");

				// Starts the once-a-second updater only while playing; it stops itself otherwise.
				if (audioService.isPlaying() && (currentTimeView != null))
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only while this playlist is playing; otherwise Play shows, so exactly one of
		// the two is visible.
		boolean visible = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
		{
			playButton =
				(ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (visible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton =
				(ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu,
										final int position)
	{
		// Builds the long-press menu only for a valid index; each entry carries the position as
		// its item id and the action as its group id, which onContextItemSelected reads back.
		if ((playlist != null) &&
			(playlist.isValidIndex(position)))
		{
			AudioItem item =
				playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6,
						 position,
						 0,
						 R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in applyRingtone.
			if (ringtoneAllowed &&
				(hasTelephony()))
			{
				menu.add(1,
						 position,
						 0,
						 R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2,
						 position,
						 0,
						 R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3,
						 position,
						 0,
						 R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4,
						 position,
						 0,
						 R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio84275_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are checked with the manager.
		if (playlistExpandable)
		{
			AdManager.preload();

			// Check the state of the playlist manager
			PlaylistStatus status =
				Radio84275_PlaylistManager.getStatus(this);

			// A finished expansion is re-run to pick up its result; a saved playlist is reloaded
			// with the one-day limit. Other statuses do nothing.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get extra data included in the Intent
			String action = intent.getAction();

			// Both recognised actions leave the activity unchanged.
			if ("com.dorvarel.quransaadelghamidi.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dorvarel.quransaadelghamidi.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get extra data included in the Intent
			String action = intent.getAction();

			// LOADED and EXPANDED both adopt the manager's playlist while keeping this activity's
			// repeat and shuffle modes; LOADED also saves it and refreshes the controls.
			if ("com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided against the old playlist, before it is replaced below.
				boolean updateTrackIndex = false;

				if ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
					 (audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					updateTrackIndex = true;
				}

				// Save the repeat and shuffle modes
				Playlist.RepeatMode repeatMode =
					(playlist != null) ? playlist.repeatMode : getRepeatModeOff();
				// Read before the playlist is swapped, so the user's mode survives the reload.
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// Update loaded playlist
				Playlist loadedPlaylist =
					Radio84275_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the adapter redraws, so current-track markers
					// match the service.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// Save the playlist
					savePlaylist();

					// A service with no playlist, or with the same one, takes the loaded playlist
					// as its own.
					if (updateTrackIndex)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					// Make sure the Play button is visible if we are paused
					if ((audioService != null) &&
						(isPlayingCurrentPlaylist()) &&
						(audioService.getPlayerState() ==
							AudioService.PlayerState.Paused))
					{
						startBlink();
					}
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
				 action))
			{
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			}
			else if ("com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateTrackIndex = false;

				if ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
					 (audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					updateTrackIndex = true;
				}

				// Save the repeat and shuffle modes
				Playlist.RepeatMode repeatMode =
					(playlist != null) ? playlist.repeatMode : getRepeatModeOff();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

				// Update loaded playlist
				Playlist loadedPlaylist = Radio84275_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Set the repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Same steps as LOADED, without the save or the playback refresh; the
					// animation stops afterwards.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (updateTrackIndex)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dorvarel.quransaadelghamidi.Radio84275.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra(
					"com.dorvarel.quransaadelghamidi.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// The status must be a PlaylistStatus name; valueOf throws
					// IllegalArgumentException otherwise.
					PlaylistStatus errorStatus =
						PlaylistStatus.valueOf(status);

					// Only an expansion error has an effect: it stops the refresh animation.
					switch (errorStatus)
					{

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get extra data included in the Intent
			String action = intent.getAction();

			// Make sure we are playing the current station
			if (!isPlayingCurrentPlaylist())
			{
				// Broadcasts about another playlist are ignored.
				return;
			}

			if ("com.dorvarel.quransaadelghamidi.broadcast.STATE_CHANGED".equals(action))
			{
				// Get the state
				String state = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.STATE");
				intent.getIntExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState; a missing or unknown value makes
				// valueOf throw.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

				switch (playerState)
				{
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();

						// A stop blanks the title unless it already shows the no-track text.
						if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Preparing shows Pause right away and rewinds the seek bar and time display.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					// Paused shows Play and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					default:
						break;
				}

				// Every state change redraws the rows, whose indicators follow the player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.broadcast.POSITION_CHANGED".equals(action))
			{
				// Positions without the SEEK_POSITION extra count as 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.dorvarel.quransaadelghamidi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
				else
				{
					int position = intent.getIntExtra("com.dorvarel.quransaadelghamidi.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.NOW_PLAYING_TEXT");

				// Example: empty text shows no_track; non-empty text while stopped shows "" unless
				// the title currently reads no_track, in which case the new text is shown.
				if ((nowPlayingText == null) ||
					(nowPlayingText.length() == 0))
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if ((audioService != null) &&
						 (audioService.getPlayerState() ==
							AudioService.PlayerState.Stopped))
				{
					if ((statusText != null) &&
						!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.dorvarel.quransaadelghamidi.broadcast.ERROR".equals(action))
			{
				// Errors replace the title; a broadcast without a message is ignored.
				String errorMessage = intent.getStringExtra(
					"com.dorvarel.quransaadelghamidi.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * statusText is updated even when no title view exists, so onSaveInstanceState keeps the
	 * latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView =
				(TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks the seek bar up lazily, then zeroes it and the time text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone kinds used as request codes in setRingtoneWithPermission;
		// a denial applies nothing.
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applyRingtone(pendingTrackIndex,
								  RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applyRingtone(pendingTrackIndex,
								  RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					applyRingtone(pendingTrackIndex,
								  RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including codes handed to the base
		// class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on storage
	 * and with the service's playback state, and reports whether anything changed. activity must
	 * be assigned before execute, since doInBackground dereferences it unchecked.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio84275 activity;

		@Override
		protected final Object doInBackground(Object[] typelessParms)
		{
			boolean needUpdate = false;

			// Without a playlist or a connected cache service there is nothing to check, and the
			// result is false.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				boolean cacheUsable =
					ConnectivityChecker.isStorageAvailable();
				boolean downloadAllowed =
					ConnectivityChecker.isDownloadAllowed();

				// With a service, playback states are reconciled too; the branch below only fixes
				// the download flags.
				if (activity.audioService != null)
				{
					boolean samePlaylist =
						activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service holds another playlist, so no
					// item counts as current.
					AudioItem serviceItem =
						samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.getCount();

					// isCancelled is checked on each item, so cancelling from onStop ends the loop
					// early.
					for (int position = 0;
						 (position < count) && !isCancelled();
						 position++)
					{
						AudioItem item =
							activity.playlist.getItem(position);

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						boolean currentItem = item.isSameAs(serviceItem);

						if (activity.audioCacheService.isCached(uri))
						{
							CacheItem cacheItem =
								activity.audioCacheService.getItem(uri);

							// A downloaded flag whose file is missing, or whose storage is
							// unusable, is cleared.
							if (cacheItem.downloaded)
							{
								// Make sure the file is really there
								if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileUri)))
								{
									activity.audioCacheService.setDownloaded(uri, false);
									needUpdate = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
							{
								// A DOWNLOADED status without the flag gets the flag when the file
								// exists; otherwise the record returns to NONE.
								if (cacheUsable && activity.cachedFileExists(cacheItem.fileUri))
								{
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setState(uri, CacheItem.Status.NONE);
								}

								needUpdate = true;
							}

							CacheItem.Status itemStatus = cacheItem.status;

							// Queued downloads restart only when downloading is allowed, and never
							// for streams.
							if (downloadAllowed && (itemStatus == CacheItem.Status.QUEUED))
							{
								// Start or continue queued downloads
								if (item.isDownloadable() && !item.trackType.isStream())
								{
									activity.audioCacheService.download(item.uri, false);
								}
							}
							else if (((itemStatus == CacheItem.Status.PLAYING) ||
									  (itemStatus == CacheItem.Status.STREAMING)) &&
									 (!samePlaylist || !currentItem))
							{
								// The track is no longer playing
								activity.audioCacheService.setState(uri, CacheItem.Status.STOPPED);
								// A record still marked as playing or streaming is set to STOPPED
								// when it is not the service's current item.
								needUpdate = true;
							}
						}

						if (samePlaylist && currentItem)
						{
							// Update the state of the current track
							if (activity.audioService.isPlaying())
							{
								// The current item's record follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(uri, CacheItem.Status.STREAMING);
								}
								else
								{
									activity.audioCacheService.setState(uri, CacheItem.Status.PLAYING);
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									// A stopped service leaves the current record as it is and
									// does not count as a change.
									continue;
								}

								activity.audioCacheService.setState(uri, CacheItem.Status.PAUSED);
							}

							needUpdate = true;
						}
					}
				}
				else
				{
					int count = activity.playlist.getCount();

					for (int position = 0;
						 (position < count) && !isCancelled();
						 position++)
					{
						AudioItem item =
							activity.playlist.getItem(position);

						if (item == null)
						{
							continue;
						}

						String uri = item.uri;

						if (activity.audioCacheService.isCached(uri))
						{
							CacheItem cacheItem =
								activity.audioCacheService.getItem(uri);

							if (cacheItem.downloaded)
							{
								// An intact downloaded file needs no change, so the item is
								// skipped.
								if (cacheUsable && activity.cachedFileExists(cacheItem.fileUri))
								{
									continue;
								}

								activity.audioCacheService.setDownloaded(uri, false);
							}
							else
							{
								// Only records marked DOWNLOADED without the flag need fixing.
								if (cacheItem.status != CacheItem.Status.DOWNLOADED)
								{
									continue;
								}

								if (cacheUsable && activity.cachedFileExists(cacheItem.fileUri))
								{
									activity.audioCacheService.setDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setState(uri, CacheItem.Status.NONE);
								}
							}

							needUpdate = true;
						}
					}
				}
			}

			// Boxed so the untyped AsyncTask can return it to onPostExecute.
			return new Boolean(needUpdate);
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean needUpdate = (Boolean)obj;

			// The list redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && needUpdate && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter =
					activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
