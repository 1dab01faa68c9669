package com.dorvarel.quransaadelghamidi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * This screen shows one episode of the loaded podcast playlist. Playback goes through AudioService
 * and downloads through AudioCacheService. Both services are bound, and the receivers registered,
 * between onStart and onStop.
 */
public class Podcast6035_Episode
	extends AndromoActivity
{
	// Text views
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;

	// Seekbar (or progress bar) - time position for track
	private SeekBar seekBar;

	// Play/pause buttons
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// Download progress bar above player buttons
	private ProgressBar downloadProgress;

	// Tint color of the player icons and text
	private int toolbarTint = -536870913;

	// Audio service
	private AudioService audioService;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * The bound flag is set when the connection arrives, and the requested flag when bindService
	 * is called. Both are cleared in onStop.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	private Playlist playlist;

	// Audio cache service used for downloading
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound = false;
	private boolean cacheServiceBindRequested = false;

	// Local broadcast receiver - audio service
	private AudioServiceReceiver audioServiceReceiver;

	// Local broadcast receiver - file downloader
	private FileDownloaderReceiver fileDownloaderReceiver;

	// Local broadcast receiver - audio cache service
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Handler and runnables
	private final Handler handler = new Handler();
	private boolean blinkVisible;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Options menu items
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// Currently displayed track in the playlist
	private int trackIndex = -1;

	// Share options
	private boolean shareEnabled = true;

	/**
	 * This default is replaced from preferences on every onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;

	private static boolean downloadsEnabled = true;

	/**
	 * Currently loaded toolbar color
	 */
	private int toolbarColor;

	/**
	 * Returns the seek bar instance in the header
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Audio service broadcast receiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dorvarel.quransaadelghamidi.broadcast.STATE_CHANGED".equals(action))
			{
				String strPlayerState = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.STATE");
				int playerType = intent.getIntExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 0);
				AudioItem currentTrack = intent.getParcelableExtra("com.dorvarel.quransaadelghamidi.extra.CURRENT_ITEM");

				// Only update player buttons & seekbar if our playlist is the one playing
				if (playerType == 2 &&
					playlist != null &&
					currentTrack != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentTrack.isSameAs(playlist.getCurrentItem())
					)
				{
					// valueOf throws IllegalArgumentException for a string that names no
					// PlayerState, and NullPointerException if the STATE extra is missing.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(strPlayerState);
					updatePlayPauseButtons(playerState == AudioService.PlayerState.Playing);

					if (playerState == AudioService.PlayerState.Playing)
					{
						updateSeekBar();
						startStatusBlink();
						// A stored cache state other than NONE, such as DOWNLOADING, takes
						// precedence over the generic PLAYING text.
						setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING));
					}
					else if (playerState == AudioService.PlayerState.Paused)
					{
						stopStatusBlink();
						setStatusText(CacheItem.Status.PAUSED);
					}
					else if (playerState == AudioService.PlayerState.Stopped)
					{
						resetSeekBar();
						startStatusBlink();
						setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED));
					}

					// Preparing: item needs a moment to decode and load
					else if (playerState == AudioService.PlayerState.Preparing)
					{
						startStatusBlink();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								// Show "buffering" unless the file is already in the cache
								if (item.isDownloadable() == true &&
									(audioCacheService == null ||
									audioCacheService.hasFile(item.uri) == false)
									)
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}

					}

					// Update the goto current track menu item
					if (AudioService.PlayerState.valueOf(strPlayerState) == AudioService.PlayerState.Playing)
					{
						updateGotoCurrentItem();
					}
				}
				else
				{
					// Any state change that is not for this playlist at the displayed track lands
					// here. That includes another player type, another playlist, or another track
					// of ours. The bar is reset and the play button shown.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startStatusBlink();
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.broadcast.POSITION_CHANGED".equals(action))
			{
				// Do nothing if the uri of this broadcast does not match our track
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILE");
				// Position ticks from other files must not move this track's bar or overwrite its
				// stored position.
				if (isCurrentFile(uri) == false)
				{
					return;
				}

				int seekPos = intent.getIntExtra("com.dorvarel.quransaadelghamidi.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null)
				{
					// getSeekBar has just set the seekBar field, so it is non-null here.
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatTime(seekPos));
				}

				// Update cache
				if (audioCacheService != null)
				{
					// Every tick is stored, so restoreCachedProgress and updateSeekBar can show
					// the position after the player moves on or the screen is reopened.
					audioCacheService.setProgress(uri, seekPos);
				}
			}
			// Now playing text changes are ignored here
			else if ("com.dorvarel.quransaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{}
			else if ("com.dorvarel.quransaadelghamidi.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX", -1);
				// The same index is ignored to avoid redrawing the screen.
				if (newTrackIndex != trackIndex)
				{
					showTrack(newTrackIndex);
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.broadcast.ERROR".equals(action))
			{
				// An error is shown only while the service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.Status.ERROR);
				}
			}
		}
	}

	/**
	 * Selects cache status to display for the given uri. If no cache status found for uri,
	 * the fallback value is returned.
	 */
	private CacheItem.Status resolveCacheStatus(String uri, CacheItem.Status fallback)
	{
		// NONE means the cache has no record for the uri, and the caller's fallback is used.
		CacheItem.Status status = (audioCacheService != null) ? audioCacheService.getState(uri) : CacheItem.Status.NONE;
		return (status != CacheItem.Status.NONE) ? status : fallback;
	}

	/**
	 * Sets color of the player icons and text
	 */
	private void applyToolbarColor(int textColor)
	{
		// -1: take the text color from the toolbar theme
		if (textColor == -1)
		{
			// -1 is the sentinel for the toolbar theme colour, so a caller cannot request a tint
			// whose int value is -1.
			int toolbarTheme = ThemeUtils.getThemeResId(Podcast6035_Episode.this, R.attr.toolbar_theme);
			// If the theme attribute is not found, toolbarTint keeps its previous value, initially
			// the field default.
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Podcast6035_Episode.this, toolbarTheme));

				toolbarTint = textColor;
			}
		}

		// textColor passed by the caller
		else
		{
			toolbarTint = textColor;
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
		{
			// SRC_IN replaces the icon colour and keeps the icon's alpha shape.
			playImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(toolbarTint);
		}

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
		{
			statusTextView.setTextColor(toolbarTint);
		}

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(toolbarTint);
		}

		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(toolbarTint);
		}

		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
		{
			dateTextView.setTextColor(toolbarTint);
		}

	}

	/**
	 * Audio service connection callback
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder ibinder)
		{
			ServiceBinder binder = (ServiceBinder) ibinder;
			// The binder holds a reference that may already be cleared. Then nothing is marked
			// bound, while audioServiceBindRequested stays true.
			audioService = (AudioService) binder.serviceWeakReference.get();
			if (audioService == null)
			{
				return;
			}

			audioServiceBound = true;

			// Determine if audio is playing and update seekbar
			updateSeekBar();

			// The service's playlist is reconciled with ours. If the service has none or an empty
			// one, it gets ours. If it holds an equal playlist, we adopt its instance. If it holds
			// a different one, ours replaces it only when that playlist is not preparing, playing
			// or paused.
			Playlist incomingPlaylist = null;
			if (playlist != null)
			{
				incomingPlaylist = audioService.getPlaylist();
				if (incomingPlaylist == null ||
					incomingPlaylist.getCount() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(incomingPlaylist))
				{
					// We adopt the service's instance rather than keeping ours, so getCurrentIndex
					// and state read here are the live values the service updates.
					playlist = incomingPlaylist;
				}
				// Replace the service playlist only if it isn't active
				else if (incomingPlaylist.playerState != AudioService.PlayerState.Preparing &&
					incomingPlaylist.playerState != AudioService.PlayerState.Playing &&
					incomingPlaylist.playerState != AudioService.PlayerState.Paused)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The goto and download items depend on the service and playlist, so the menu is
				// rebuilt.
				supportInvalidateOptionsMenu();

				// Paused on the displayed track: update the status blink
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused)
				{
					AudioItem item = playlist.getCurrentItem();
					AudioItem currentItem = audioService.getCurrentItem();
					if (item != null &&
						item.isSameAs(currentItem) == true)
					{
						stopStatusBlink();
					}
				}
			}
			else
			{
				incomingPlaylist = audioService.getPlaylist();
				if (incomingPlaylist != null && incomingPlaylist.getCount() > 0)
				{
					// Restore the service playlist if it belongs to this activity
					if (audioService.playerType == 2)
					{
						String activityClassName = getClass().getName();

						// Without a local playlist, the service's playlist is restored only if its
						// owner is this class, by exact name or by the class name containing
						// ownerTag. Player type 2 is the value this activity sets on every
						// playlist it hands over.
						if (activityClassName.equals(incomingPlaylist.ownerClassName) ||
							activityClassName.contains(incomingPlaylist.ownerTag))
						{
							playlist = incomingPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound state is dropped. audioServiceBindRequested stays set until onStop.
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Cache service connection callback
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder ibinder)
		{
			ServiceBinder binder = (ServiceBinder) ibinder;
			audioCacheService = (AudioCacheService) binder.serviceWeakReference.get();

			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// onStart repeats this select/preload pair when the cache service is already
				// bound. The LOADED receiver reacts to exactly these two file names.
				audioCacheService.select("audio_cache.dat");
				audioCacheService.preload("Podcast6035_cache.dat");

				// Restore status and stored position of the current track
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);

						// The stored position is restored only when the service is not already on
						// this track. If it is, the live position from updateSeekBar wins.
						boolean fileReady = false;
						if (audioService != null)
						{
							boolean localPlaylistMatched =
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.currentTrackIndex == trackIndex;
							if (localPlaylistMatched)
							{
								fileReady = true;
							}
						}

						if (fileReady == false)
						{
							restoreCachedProgress(item.uri);
						}

					}

					updateDownloadMenuItems();
				}

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Updates the cache status text on the screen
	 */
	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheItem.Status state = audioCacheService.getState(uri);
			setStatusText(state);

		}
	}

	/**
	 * Plays, streams or downloads the currently-selected track
	 *
	 * @param mode play mode used when the file isn't in the cache
	 */
	private void startPlayback(PlayMode mode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Unlike the connection callback, playing always hands our playlist to the service, even
		// if another playlist is active there.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistChanged(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null)
		{
			// These items are played directly
			if (item.isFile() == true ||
				item.isContent() == true)
			{
				Intent intent = new Intent("com.dorvarel.quransaadelghamidi.audio.action.PLAY",
											null,
											getApplicationContext(),
											AudioService.class
											);
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 2);
				// Playback resumes from wherever the bar stands, which may be a position restored
				// from the cache. The same value is stored back for the item.
				int seekPosition = getSeekProgress();
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null)
				{
					audioCacheService.setProgress(item.uri, seekPosition);
				}

				setStatusText(CacheItem.Status.PLAYING);

				startAndBindAudioService(intent);

				return;
			}

			// Remote file: play from cache, stream or download
			else if (!item.trackType.isStream() && item.isDownloadable() == true)
			{
				// Items that are stream-only, or that are neither file, content nor remote, start
				// nothing in this method.
				if (audioCacheService == null)
				{
					Toast.makeText(this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG
									)
									.show();

					return;
				}

				// A cached file plays from the cache whatever mode was asked for.
				if (audioCacheService.hasFile(item.uri))
				{
					Intent intent = new Intent("com.dorvarel.quransaadelghamidi.audio.action.PLAY",
												null,
												getApplicationContext(),
												AudioService.class
												);
					intent.putExtra("com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					intent.putExtra("com.dorvarel.quransaadelghamidi.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);

					// Update the cache state
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
					{
						boolean streaming = audioService.isStreaming();
						setStatusText(streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
					}
					else
					{
						setStatusText(CacheItem.Status.PLAYING);
					}

					startAndBindAudioService(intent);

					return;
				}

				// File not in the cache: stream it
				if (mode == PlayMode.STREAM)
				{
					Intent intent = new Intent("com.dorvarel.quransaadelghamidi.audio.action.PLAY",
												null,
												getApplicationContext(),
												AudioService.class
												);
					intent.putExtra("com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					intent.putExtra("com.dorvarel.quransaadelghamidi.extra.SEEK_TO", seekPosition);
					audioCacheService.setProgress(item.uri, seekPosition);

					// Update the cache state
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
					{
						boolean streaming = !audioService.isStreaming();
						setStatusText(streaming ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
					}
					else
					{
						setStatusText(CacheItem.Status.STREAMING);
					}

					startAndBindAudioService(intent);
					return;
				}

				// Otherwise download it, unless it is already queued or downloading
				else if (isDownloadable(item.uri))
				{
					// This is reached only when mode is not STREAM and the cache state is not
					// queued, downloading, downloaded or playing. The download is queued with
					// autoplay, after storing the bar position so playback can resume there.
					String uri = item.uri;
					if (uri != null && uri.length() > 0)
					{
						if (ConnectivityChecker.isAvailable() == false)
						{
							Toast.makeText(this,
											R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG
											)
										.show();
						}
						else
						{
							// Store the position before the download starts
							audioCacheService.setProgress(item.uri, getSeekProgress());

							// Start download with autoplay: the play intent is sent when it ends
							boolean enqueued = audioCacheService.startDownload(uri, false, true, Podcast6035.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId()));
							// startDownload returns false when the request could not be queued.
							if (enqueued == false)
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Returns true if the specified file url is the file of the displayed track
	 */
	private boolean isCurrentFile(String url)
	{
		// A null or empty url never matches, so broadcasts without a file extra are dropped.
		return (url != null && url.length() > 0 && url.equals(getCurrentUri()));
	}

	/**
	 * Starts or restarts the audio service
	 */
	private void startAndBindAudioService(Intent intent)
	{
		// Start service in background
		startService(intent);

		// Bind the service if not already bound
		if (audioServiceBound == false)
		{
			// The startService call above keeps the service running after onStop unbinds. Binding
			// only gives this screen a reference. The requested flag stops onStart from binding a
			// second time before the connection callback arrives.
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			// An existing binding triggers no new onServiceConnected, so the seek bar is refreshed
			// here instead.
			updateSeekBar();
		}

	}

	/**
	 * Pauses the currently-loaded track in the audio player
	 */
	private void pausePlayback()
	{
		if (audioService == null || playlist == null)
			return;

		// Pause acts only when the service holds an equal playlist and is on the displayed track.
		// Otherwise the pause click does nothing.
		boolean localPlaylistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
		if (localPlaylistMatched && audioService.currentTrackIndex == trackIndex)
		{
			// Save pause state to the cache
			if (audioCacheService != null)
			{
				// PAUSED is written to the cache before the PAUSE intent is sent, so the stored
				// state is already set when the service's state broadcast arrives.
				audioCacheService.setState(getCurrentUri(), CacheItem.Status.PAUSED);
			}

			Intent intent = new Intent("com.dorvarel.quransaadelghamidi.audio.action.PAUSE",
										null,
										getApplicationContext(),
										AudioService.class
										);
			startService(intent);

		}
	}

	/**
	 * Updates player buttons based on audio player state
	 */
	private void updatePlayPauseButtons(boolean playerActive)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			// A click anywhere in the buttons area does what the visible button does.
			buttonsView.setOnClickListener(playerActive ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(playerActive ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playerActive ? View.VISIBLE : View.GONE);
		}

	}

	/**
	 * Starts the blink handler and shows the current time text
	 */
	private void startStatusBlink()
	{
		// The blink starts only after currentTimeText has been found by setCurrentTimeText. It
		// also forces the text visible.
		if (blinkHandler != null && currentTimeText != null)
		{
			blinkHandler.start();

			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops the blink handler
	 */
	private void stopStatusBlink()
	{
		if (blinkHandler != null)
		{
			blinkHandler.stop();
		}
	}

	/**
	 * Download progress broadcast receiver
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Ignore broadcasts for other tracks
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
				if (uri != null &&
					uri.length() > 0 &&
					uri.equals(getCurrentUri()))
				{
					// A total of 0, when the download reports no length, gives a text-only
					// progress message without the bar.
					long bytesRead = intent.getLongExtra("com.dorvarel.quransaadelghamidi.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.dorvarel.quransaadelghamidi.extra.TOTAL_BYTES", 0);

					// Set text view progress and progress bar value
					if (totalBytes > 0)
					{
						setStatusMessage(
										TimeFormatter.formatDownloadProgress(
																			context,
																			bytesRead,
																			totalBytes,
																			context.getString(R.string.downloading_x_of_y_bytesize)
																			)
										);

						// Display the download progress
						int progress = TimeFormatter.toKilobytes(bytesRead);
						int total = TimeFormatter.toKilobytes(totalBytes);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							// Kilobyte values are used because ProgressBar takes int, while byte
							// counts are long.
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches total.
							downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage(
										TimeFormatter.formatDownloadProgress(
																			context,
																			bytesRead,
																			context.getString(R.string.downloading_x_bytesize)
																			)
										);
					}

					// Update download availability on menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
				if (uri != null &&
					uri.length() > 0 &&
					uri.equals(getCurrentUri()))
				{
					setStatusText(CacheItem.Status.CANCELLED);
					hideDownloadProgress();

					// Update download availability on menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
				if (uri != null &&
					uri.length() > 0 &&
					uri.equals(getCurrentUri()))
				{
					// Show the error message if one was sent
					String errorMessage = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.Status.ERROR);
					}

					hideDownloadProgress();

					// Update download availability on menu items
					updateDownloadMenuItems();
				}

			}
		}
	}

	/**
	 * Hides the progress bar that displays download progress
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Audio cache service broadcast receiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
				// Only loads of this activity's two cache files affect the menu.
				if (filename != null)
				{
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast6035_cache.dat"))
					{
						// Update download availability on menu items
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// Update download availability on menu items
					updateDownloadMenuItems();
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// Clear download progress bar
					hideDownloadProgress();

					// Update download availability on menu items
					updateDownloadMenuItems();

					// Update cache state
					setStatusText(CacheItem.Status.DOWNLOADED);
					// -1 marks that no player position is available. In that case only the
					// DOWNLOADED state is written, without a position.
					int seekPosX = -1;
					if (audioService != null)
					{
						seekPosX = audioService.getCurrentPosition();
					}

					if (audioCacheService != null && playlist != null)
					{
						// Store the current seek position with the new state
						if (seekPosX != -1)
						{
							audioCacheService.setProgressAndState(uri, seekPosX, CacheItem.Status.DOWNLOADED);
						}
						else
						{
							audioCacheService.setState(uri, CacheItem.Status.DOWNLOADED);
						}

					}
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));

					// Restore the status text after a delay
					if (handler != null)
					{
						// The deleted message stays for 4500 ms. The runnable then reads the
						// service fields as they are at that moment, so it falls back to the cache
						// state if the player has been unbound.
						handler.postDelayed(new Runnable()
											{
												@Override
												public void run()
												{
													// If audio player is active, restore its status
													if (audioService != null)
													{
														if (audioService.isPlaying())
														{
															setStatusText(CacheItem.Status.PLAYING);
														}
														else if (audioService.isPaused())
														{
															setStatusText(CacheItem.Status.PAUSED);
														}
														else if (audioCacheService != null)
														{
															setStatusText(audioCacheService.getState(getCurrentUri()));
														}
													}

													// Restore text to cache status, if present
													else if (audioCacheService != null)
													{
														setStatusText(audioCacheService.getState(getCurrentUri()));
													}

													// Update download availability on menu items
													updateDownloadMenuItems();
												}
											},
											4500
											);
					}

					Toast.makeText(Podcast6035_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					setStatusText(CacheItem.Status.CANCELLED);

					// Update download availability on menu items
					updateDownloadMenuItems();
				}
			}

			else if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					// Show the error message if one was sent
					String errorMessage = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusText(CacheItem.Status.ERROR);
					}

					// Update download availability on menu items
					updateDownloadMenuItems();
				}

			}
			else if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
				{
					String stateText = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.STATUS");
					if (stateText != null)
					{
						// valueOf throws IllegalArgumentException for a status name that
						// CacheItem.Status does not define.
						CacheItem.Status status = CacheItem.Status.valueOf(stateText);
						setStatusText(status);

						// Update download availability on menu items
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Sets status text from the given cache status
	 */
	private void setStatusText(CacheItem.Status status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			// STOPPED and READY clear the status line instead of showing a label.
			if (status == CacheItem.Status.STOPPED ||
				status == CacheItem.Status.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getDisplayText(this));
			}
		}

	}

	/**
	 * Sets status text view to the given message
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Sets current time text view to the given string
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Sets total duration text view to the given string
	 */
	private void setTotalTimeText(String timeText)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(timeText);
		}
	}

	/**
	 * Resets the seek bar and current time text to zero
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Updates visibility of the Goto current track menu items
	 */
	private void updateGotoCurrentItem()
	{
		if (gotoCurrentTrackItem != null)
		{
			boolean visible = gotoCurrentTrackItem.isVisible();
			// The item is visible only when the service plays this playlist at a different index
			// than the one shown.
			boolean incomingVisible = (audioService != null &&
										trackIndex != -1 &&
										isPlaylistActive() &&
										(playlist != null && playlist.getCurrentIndex() != trackIndex));

			// The menu is invalidated only on a real change, because this runs on every Playing
			// broadcast.
			if (visible != incomingVisible)
			{
				gotoCurrentTrackItem.setVisible(incomingVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns current file uri
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}

		// The empty result with no playlist or item means isCurrentFile and the receivers' uri
		// checks never match.
		return "";
	}

	/**
	 * Restores stored progress to seekbar and current time text
	 */
	private void restoreCachedProgress(String uri)
	{
		// Load the stored seek position from the cache into the seek bar
		if (audioCacheService != null)
		{
			int seekPos = audioCacheService.getProgress(uri);
			// A stored position of 0 or less leaves the seek bar as it was.
			if (seekPos > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatTime(seekPos));
				}
			}
		}
	}

	/**
	 * Updates visibility of the download options on the options menu
	 */
	private void updateDownloadMenuItems()
	{
		boolean invalidateOptions = false;

		// Without the cache service or a playlist, all three download items are hidden.
		if (audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					invalidateOptions = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					invalidateOptions = true;
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					invalidateOptions = true;
				}
			}
		}
		else
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			// downloadable means the item is remote and not yet in the cache.
			boolean downloadable = item != null && (item.isDownloadable() == true &&
											audioCacheService.hasFile(uri) == false);

			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean incomingVisible = downloadable && isDownloadable(uri);
				if (visible != incomingVisible)
				{
					downloadItem.setVisible(incomingVisible);
					invalidateOptions = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				// Only DOWNLOADING shows cancel here. onPrepareOptionsMenu also shows it for
				// QUEUED.
				boolean incomingVisible = downloadable &&
											audioCacheService.getState(uri) == CacheItem.Status.DOWNLOADING;
				if (visible != incomingVisible)
				{
					cancelDownloadItem.setVisible(incomingVisible);
					invalidateOptions = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean incomingVisible = (item != null && item.isDownloadable() == true && audioCacheService.hasFile(getCurrentUri()) == true);
				if (visible != incomingVisible)
				{
					deleteItem.setVisible(incomingVisible);
					invalidateOptions = true;
				}
			}
		}

		if (invalidateOptions == true)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Returns true if this file can be downloaded; false if it is queued, downloading,
	 * downloaded or playing
	 */
	private boolean isDownloadable(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		// NONE, CANCELLED, ERROR, PAUSED and any other state not listed count as downloadable.
		CacheItem.Status stateInt = audioCacheService.getState(uri);
		return (stateInt != CacheItem.Status.QUEUED &&
				stateInt != CacheItem.Status.DOWNLOADING &&
				stateInt != CacheItem.Status.DOWNLOADED &&
				stateInt != CacheItem.Status.PLAYING);
	}

	/**
	 * Returns true if the given URI is queued or downloading
	 */
	private boolean isDownloadQueued(String uri)
	{
		if (audioCacheService == null)
		{
			return false;
		}

		CacheItem.Status state = audioCacheService.getState(uri);
		return (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING);
	}

	/**
	 * Returns the current progress position of the seek bar
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * Returns true if the active playlist matches the current playlist in this class
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns true if the current track is the one that is loaded in the player
	 */
	private boolean isCurrentTrackActive()
	{
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Shows the given track index on the screen, replacing any content currently there
	 */
	private void showTrack(int index)
	{
		if (playlist == null)
		{
			return;
		}

		AudioItem track = playlist.getItem(index);
		// An index with no item leaves the screen and trackIndex unchanged. trackIndex is set
		// before any view work so that getCurrentUri and the other helpers below see the new
		// track.
		if (track == null)
		{
			return;
		}

		// Update current track index
		trackIndex = index;

		// Construct title, description and date strings
		String title = track.title;
		String description = track.description;
		String tileDateString = "";

		if (track.pubDate != null && track.pubDate.length() > 0)
		{
			Date pubDate = DateParser.parse(track.pubDate);
			Date now = new Date();
			if (pubDate != null)
			{
				// The minimum resolution is 60000 ms, so anything under a minute old is reported
				// as a span of minutes, with abbreviated months and relative units.
				tileDateString = android.text.format.DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
																						now.getTime(),
																						60000,
																						android.text.format.DateUtils.FORMAT_ABBREV_MONTH |
																						android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE
																						)
															.toString();
			}
			else
			{
				// A date DateParser cannot read is shown as the raw feed text.
				tileDateString = track.pubDate;
			}
		}

		// Title
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		if (titleTextView != null)
		{
			titleTextView.setText(title);
		}

		// Track text
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The position is shown 1-based: index 0 in a 12-item playlist passes 1 and 12.
			String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.getCount());
			if (trackTextView != null)
			{
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackTextView != null)
			{
				trackTextView.setVisibility(View.GONE);
			}
		}

		// Date
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (tileDateString != null && tileDateString.length() > 0)
		{
			if (dateTextView != null)
			{
				dateTextView.setText(tileDateString);
				dateTextView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateTextView != null)
			{
				dateTextView.setVisibility(View.GONE);
			}
		}

		// Description text
		TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
		if (descriptionTextView != null)
		{
			descriptionTextView.setText(description != null ? description : getString(R.string.no_description));
		}

		// Artist text (empty, so hidden)
		String artist = "";
		TextView artistLabelTextView = (TextView) findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		TextView artistTextView = (TextView) findViewById(R.id.artist_text);
		// artist is always empty here, so the artist heading, line and text are always hidden.
		if (artist.length() > 0)
		{
			if (artistLabelTextView != null)
			{
				artistLabelTextView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null)
			{
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null)
			{
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}

		}
		else
		{
			if (artistLabelTextView != null)
			{
				artistLabelTextView.setVisibility(View.GONE);
			}
			if (artistLineView != null)
			{
				artistLineView.setVisibility(View.GONE);
			}
			if (artistTextView != null)
			{
				artistTextView.setVisibility(View.GONE);
			}
		}

		// Cache status text
		updateCacheStatus(track.uri);

		// Hide download progress bar unless the file is downloading
		boolean downloading = (audioCacheService != null) &&
								audioCacheService.getState(track.uri) == CacheItem.Status.DOWNLOADING;

		if (downloading == false)
		{
			hideDownloadProgress();
		}

		restoreCachedProgress(track.uri);

		// Total time text (will be updated once audio service is up and playing the file)
		if (track.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatDuration(track.duration));
			if (getSeekBar() != null)
			{
				// The seconds value is scaled to the millisecond range used by the player, for
				// example 300 becomes 300000. updateSeekBar replaces this max with the service's
				// duration once the track is prepared.
				seekBar.setMax(track.duration * 1000);
			}
		}

		// Make Goto Current track menu item visible if active track is another track
		updateGotoCurrentItem();

		// Update download options
		updateDownloadMenuItems();

		// Sync current seekbar, time display and play buttons with player if it's open
		if (audioService != null)
		{
			// This mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a track shown
			// while the player is active gets the same buttons, blink and status.
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlayerState playerState = audioService.getPlayerState();
			if (playerState == AudioService.PlayerState.Playing)
			{
				updateSeekBar();
				startStatusBlink();
				setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.PLAYING));
			}
			else if (playerState == AudioService.PlayerState.Paused)
			{
				stopStatusBlink();
				setStatusText(CacheItem.Status.PAUSED);
			}
			else if (playerState == AudioService.PlayerState.Stopped)
			{
				resetSeekBar();
				startStatusBlink();
				setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.Status.STOPPED));
			}

			// Preparing: item needs a moment to decode and load
			else if (playerState == AudioService.PlayerState.Preparing)
			{
				startStatusBlink();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Show "buffering" unless the file is already in the cache
						if (item.isDownloadable() == true &&
							(audioCacheService == null || audioCacheService.hasFile(item.uri) == false)
							)
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}

			}

		}

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityNames.getName(this, parentIndex)).append(")");
	}

	/**
	 * Loads the playlist and the track to display from the Intent that started this activity
	 */
	private void loadTrackFromIntent()
	{
		Intent intent = getIntent();
		if (intent != null)
		{
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			playlist = Podcast6035_PlaylistManager.getLoadedPlaylist();

			// Update display with meta data from the current track
			showTrack(trackIndex);
		}

	}

	/**
	 * Updates the seek bar to display the correct position in the audio track in this activity
	 */
	private void updateSeekBar()
	{
		// The seek bar is looked up again on every call, so this works after onStop has cleared
		// the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean localPlaylistMatched = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean localTrackIndexMatched = (localPlaylistMatched &&
																audioService.currentTrackIndex == trackIndex);

			// The live duration and position are used only when the service is prepared and on
			// this playlist's displayed track. Otherwise the bar shows the position stored in the
			// cache.
			if (audioService.isPrepared() && localTrackIndexMatched)
			{
				// Set max seekBar progress value to the duration of the current track in the audio service
				int duration = audioService.getDuration();

				seekBar.setMax(duration);
				int seekPosition = audioService.getCurrentPosition();

				// Update current time text view
				String timeText;
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					timeText = TimeFormatter.formatTime(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTimeText(timeText);

				// update total time text view
				duration = audioService.getDuration();
				timeText = (duration > 0) ? TimeFormatter.formatTime(duration) : "0:00";
				setTotalTimeText(timeText);

				// Start seek tasks to update time progress
				if (audioService.isPlaying())
				{
					// This starts a one-second polling loop. progressUpdater reposts itself for as
					// long as the player keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}

			}
			else
			{
				// Otherwise show the position stored in the cache
				String timeText;
				int duration = 0;
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null)
				{
					// duration here holds the stored seek position for the item, not a track
					// length.
					duration = audioCacheService.getProgress(item.uri);
					if (duration > 0)
					{
						seekBar.setProgress(duration);
						timeText = TimeFormatter.formatTime(duration);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}

					setCurrentTimeText(timeText);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Set on progress change listeners
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
												{
													@Override
													public void onProgressChanged(SeekBar seekBar, int progress,
																					boolean fromUser)
													{
														// Only user drags act here. The position broadcasts,
														// progressUpdater and restoreCachedProgress also
														// call setProgress, but with fromUser false, so they
														// never seek the player or rewrite the stored
														// position.
														if (fromUser && audioService != null)
														{
															boolean playlistMatched = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
															boolean trackIndexMatched = (playlistMatched &&
																							audioService.currentTrackIndex == trackIndex);
															// The player seeks only when it has this playlist at
															// the displayed track. Otherwise the drag just moves
															// the bar and stores the position, and startPlayback
															// later sends that bar position as SEEK_TO.
															if (trackIndexMatched)
																audioService.seekTo(progress);

															// Display updated progress time in current
															setCurrentTimeText(TimeFormatter.formatTime(progress));

															// Store the position in the cache
															if (audioCacheService != null)
															{
																audioCacheService.setProgress(getCurrentUri(), progress);
															}

														}

													}

													@Override
													public void onStartTrackingTouch(SeekBar seekBar)
													{}

													@Override
													public void onStopTrackingTouch(SeekBar seekbar)
													{}
												});

			// Update play/pause button state depending on the current track & playlists,
			// and whether audio is being played
			updatePlayPauseButtons(((audioService.isPlaying() && localTrackIndexMatched) == true));
		}
	}

	/**
	 * Runnable handler to update progress while file is playing
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				// A paused player gets one last position update. The loop then ends because it
				// reposts only while playing.
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean localPlaylistMatched = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean trackIndexMatched = (localPlaylistMatched &&
													audioService.currentTrackIndex == trackIndex);
					if (trackIndexMatched)
					{
						int currentPosition = audioService.getCurrentPosition();
						if (currentPosition > 0)
						{
							seekBar.setProgress(currentPosition);
							setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns class names of the parent activities
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);

		return classes;
	}

	/**
	 * Sets the layout used in this activity
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	private static ParentHelper navigationHelper = new ParentHelper();
	int parentIndex = -1;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Return true if this activity is a detail activity
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Return true if this activity's parent is reachable
	 */
	@Override
	protected boolean isParentReachable()
	{
		String mode = "material";

		return navigationHelper.isReachable(this, mode);

	}

	/**
	 * Called on startup to perform initialization
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call base activity
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
		setToolbarTitle(R.string.Podcast6035_activity_title);

		// Set audio controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, the inflated controls keep the id given in their own layout.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Set context menu for the buttons area
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Find the index of the parent activity in the class names array
		if (parentIndex == -1)
		{
			int[] classesIds =
			{
				R.array.activity_000_classes
			};

			// There is a single class array, so this loop runs once. parentIndex is the position
			// of the entry that, prefixed with the package name and a dot, names Podcast6035.
			for (int i = 0; i <= 0; i++)
			{
				int classesId = classesIds[i];

				String[] classes = getResources().getStringArray(classesId);
				String packageName = getPackageName() + ".";

				for (int j = 0; j < classes.length; j++)
				{
					if ("com.dorvarel.quransaadelghamidi.Podcast6035".equals(packageName + classes[j]))
					{
						parentIndex = j;
						break;
					}
				}

				// Exit loop if index found
				if (parentIndex != -1)
					break;
			}
		}

		// Restore the displayed track from the instance state
		if (savedInstanceState != null)
		{
			// getInt returns 0, not -1, when the key is absent.
			trackIndex = savedInstanceState.getInt("Track");

			// Here the track is shown only if a playlist is already set. Otherwise onStart loads
			// the playlist and shows the track.
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}

		}

		// Load the currently-selected track from the intent
		if (playlist != null && trackIndex == -1)
		{
			loadTrackFromIntent();
		}

		// Load the ad layout
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Use the tint from the toolbar theme
		applyToolbarColor(-1);
	}

	/**
	 * Updates the options menu items before the menu is shown
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update go-to-current track item
		if (gotoCurrentTrackItem != null)
		{
			if (playlist == null || audioService == null)
			{
				gotoCurrentTrackItem.setVisible(false);
			}
			else
			{
				boolean localPlaylistMatched = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				// This requires only that the playlists match and that the service's index differs
				// from the displayed one. updateGotoCurrentItem additionally requires a displayed
				// track.
				boolean visible = (localPlaylistMatched &&
									currentTrack != -1 &&
									currentTrack != trackIndex);
				gotoCurrentTrackItem.setVisible(visible);
			}
		}

		// downloadsEnabled is a static flag that no shown code changes.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = item != null && (item.isDownloadable() == true &&
											audioCacheService.hasFile(uri) == false);

			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null)
			{
				// A queued download also gets the cancel item, through isDownloadQueued.
				cancelDownloadItem.setVisible(downloadable && isDownloadQueued(uri));
			}
			if (deleteItem != null)
			{
				boolean incomingVisible = (item != null && item.isDownloadable() == true && audioCacheService.hasFile(getCurrentUri()) == true);
				deleteItem.setVisible(incomingVisible);
			}

		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates the options menu that contains unique items for this activity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The four items are kept in fields so the update methods can toggle them without
		// rebuilding the menu. They stay null until this runs, which is why every user null-checks
		// them.
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Save menu items
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Hide the share menu item if we've disabled it
		if (shareEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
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

	/**
	 * Saves the displayed track index
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Call base activity
		super.onSaveInstanceState(savedInstanceState);

		// Save track index
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Called when Activity is reused with a new intent
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// Store new intent as the current intent
			setIntent(intent);

			// If the manager has no loaded playlist, the current one is kept.
			Playlist cachedPlaylist = Podcast6035_PlaylistManager.getLoadedPlaylist();
			if (cachedPlaylist != null)
			{
				playlist = cachedPlaylist;
			}

			// Now re-load track to display
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			// An intent without TRACK_INDEX leaves the displayed track as it is.
			if (index != -1)
			{
				showTrack(index);
			}

		}
	}

	/**
	 * Returns the activity type this class represents
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Returns the activity title this class represents
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast6035_activity_title);
	}

	/**
	 * Loads the track, binds the services and registers the receivers
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast6035_PlaylistManager.getLoadedPlaylist();
		}

		// Load the currently-selected track
		if (playlist != null)
		{
			// When returning from onStop, the displayed track wins over the intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}

		}

		// Load current player mode from preferences
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service (if not already bound)
		if (audioServiceBound == false && audioServiceBindRequested == false)
		{
			audioServiceBindRequested = true;
			// Binding does not pass this intent to onStartCommand, so the START action starts no
			// playback. The service only sees the intent in onBind.
			Intent intent = new Intent("com.dorvarel.quransaadelghamidi.audio.action.START",
										null,
										getApplicationContext(),
										AudioService.class
										);
			intent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

		}

		// Start and bind to the audio cache service
		if (cacheServiceBound == false && cacheServiceBindRequested == false)
		{
			cacheServiceBindRequested = true;
			Intent intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.START",
										null,
										getApplicationContext(),
										AudioCacheService.class
										);
			// The cache service is started before binding so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises the priority of the service's process while bound.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound == true && audioCacheService != null)
		{
			audioCacheService.select("audio_cache.dat");
			audioCacheService.preload("Podcast6035_cache.dat");
		}

		// Register receivers - playback audio service
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvarel.quransaadelghamidi.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvarel.quransaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvarel.quransaadelghamidi.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvarel.quransaadelghamidi.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvarel.quransaadelghamidi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// onStop nulls the receivers, so they are registered again on each start. The null
			// checks prevent a second registration.
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register receivers - file downloader
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// Register receivers - audio cache service
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.LOADED");
			filter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DELETED");
			filter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();

			if (audioCacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Determine if audio is playing and update seekbar
		updateSeekBar();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Builds the context menu for the player buttons
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, the menu shows only its header.
		if (audioCacheService == null || playlist == null)
		{
			return;
		}

		// Download, stream and playback menu items
		AudioItem item = playlist.getItem(trackIndex);
		boolean downloadable = item != null && (item.isDownloadable() == true &&
										audioCacheService.hasFile(getCurrentUri()) == false);
		// Remote files not yet cached get the download and stream choices. Local or cached items
		// get play, pause and stop.
		if (downloadable == true)
		{
			if (downloadsEnabled && isDownloadable(getCurrentUri()) == true)
			{
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isDownloadQueued(getCurrentUri()) == true)
			{
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			// Get cache status
			CacheItem.Status state = resolveCacheStatus(getCurrentUri(), CacheItem.Status.NONE);

			// Stream is offered only when the track is not already streaming, downloading,
			// downloaded, playing or paused.
			if (state != CacheItem.Status.STREAMING &&
				state != CacheItem.Status.DOWNLOADING &&
				state != CacheItem.Status.DOWNLOADED &&
				state != CacheItem.Status.PLAYING &&
				state != CacheItem.Status.PAUSED
				)
			{
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackActive() == true && audioService.isPlaying() == true)
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackActive() == true &&
				(audioService.isPlaying() == true ||
				audioService.isPaused() == true))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			if (audioService == null)
			{
				if (isCurrentTrackActive() == false || audioService.isPlaying() == false)
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (isCurrentTrackActive() == false || audioService.isPlaying() == false)
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() == true && audioService.isPlaying() == true)
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() == true &&
					(audioService.isPlaying() == true ||
					audioService.isPaused() == true))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// audioCacheService is non-null here because of the early return above.
		if (audioCacheService.hasFile(getCurrentUri()) == true)
		{
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int stringId)
	{
		// Each id is added at most once.
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, stringId);
		}
	}

	/**
	 * Called when a context menu item is clicked
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;

		// Ids 11 to 19 match those added in onCreateContextMenu.
		switch (item.getItemId())
		{
		// Download and play
		case 11:
			if (playlist == null)
				return true;

			AudioItem track = playlist.getItem(trackIndex);
			if (track == null)
				return true;

			// Each pending intent gets a fresh id so that one request does not replace another.
			int uniqueId = IdGenerator.nextId();
			PendingIntent playIntent = Podcast6035.createPlayPendingIntent(this,
																		playlist,
																		trackIndex,
																		track.title,
																		uniqueId
																		);

			if (audioCacheService != null)
			{
				audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
			}
			else
			{
				// Download in background and play when completed
				intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class
									);
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY", true);
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY_INTENT", playIntent);

				startService(intent);
			}

			break;

		// Download only
		case 12:
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentUri(), false);
			}
			else
			{
				intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class
									);
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY", false);

				startService(intent);
			}

			return true;

		// Cancel download
		case 13:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentUri());
			}

			return true;

		case 14:
			PlayMode mode = PlayMode.STREAM;
			startPlayback(mode);

			break;

		case 15:
			// Play uses the preferred mode. Id 14 always streams.
			mode = playerMode;
			startPlayback(mode);

			break;

		case 16:
			// Pause if current track is already active
			if (isCurrentTrackActive())
			{
				pausePlayback();
			}

			return true;

		// Stop
		case 17:
			// Stop is sent only when the service holds this playlist.
			if (isPlaylistActive() == true)
			{
				Intent stopIntent = new Intent("com.dorvarel.quransaadelghamidi.audio.action.STOP",
											null,
											getApplicationContext(),
											AudioService.class
											);
				startService(stopIntent);
			}

			return true;

		// Rewind
		case 18:
			if (isPlaylistActive() == true)
			{
				// The service seeks on whatever track of this playlist is current. The cache is
				// updated for that track, and the bar only if it is the displayed one.
				audioService.seekTo(0);

				// Update cache with current seek position
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				// Update current time display
				if (getSeekBar() != null && isCurrentTrackActive() == true)
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

			}

			return true;

		// Delete
		case 19:
			// Delete files (using service if not available)
			if (audioCacheService != null)
			{
				audioCacheService.deleteFile(getCurrentUri());
			}
			else
			{
				intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", getCurrentUri());

				startService(intent);
			}

			return true;

		default:
			return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Called when an options selected event takes place
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		Intent intent = null;
		switch (menuItem.getItemId())
		{
		// Go to the current track
		case R.id.goto_current_track:
			if (playlist != null)
			{
				// The local variable shadows the field, and showTrack sets the field.
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1)
				{
					// Load track at current index
					showTrack(trackIndex);
					return true;
				}
			}
			Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			return true;

		// Rewind - skip back to 0 seconds
		case R.id.rewind:
			if (isPlaylistActive() == true)
			{
				audioService.seekTo(0);

				// Update cache with current seek position
				if (audioCacheService != null && playlist != null)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
					{
						audioCacheService.setProgress(currentItem.uri, 0);
					}
				}

				// Update current time display
				if (getSeekBar() != null && isCurrentTrackActive() == true)
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		// Downloads
		case R.id.download:
			if (audioCacheService != null)
			{
				audioCacheService.download(getCurrentUri(), false);
			}
			else
			{
				intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class
									);
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY", false);

				startService(intent);
			}
			return true;

		// Cancel downloads
		case R.id.cancel_download:
			if (audioCacheService != null)
			{
				audioCacheService.cancelDownload(getCurrentUri());
			}
			return true;

		// Delete - delete cached file
		case R.id.delete:
			// Delete cached file (using service if not available)
			if (audioCacheService != null)
			{
				audioCacheService.deleteFile(getCurrentUri());
			}
			else
			{
				intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", getCurrentUri());

				startService(intent);
			}
			return true;

		case R.id.share:
			String address = "";

			// Build the shared text from title, details, date and link
			AudioItem item;
			String itemTitle = getTitle().toString();
			if (playlist != null)
			{
				item = playlist.getItem(trackIndex);
				if (item != null)
				{
					String title = item.title;
					String description = item.summary;
					String artist = item.artist;
					String pubDate = item.pubDate;

					boolean descriptionValid = (description != null && description.length() > 0);
					boolean artistValid = (artist != null && artist.length() > 0);
					boolean pubDateValid = (pubDate != null && pubDate.length() > 0);

					// The date is shown with abbreviated month and weekday names.
					final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

					// Append additional information to item title
					if (descriptionValid || artistValid || pubDateValid)
					{
						title = title + " (";

						if (descriptionValid == true)
						{
							title += description;
							if (artistValid == true)
							{
								title += ", " + artist;
							}

							// Append publication date
							if (pubDateValid == true)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
								}
							}

						}
						else if (artistValid == true)
						{
							title += artist;

							// Append publication date
							if (pubDateValid == true)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
								{
									title += ", " + DateUtils.formatDateTime(this, date.getTime(), flags);
								}
							}
						}

						// Date without additional info
						else if (pubDateValid == true)
						{
							Date date = DateParser.parse(pubDate);
							if (date != null)
							{
								title += DateUtils.formatDateTime(this, date.getTime(), flags);
							}
						}

						title += ")";
					}

					// Append link
					address = title + " " + item.uri;
				}

				// With a playlist present, the shared text replaces the activity title.
				itemTitle = address;
			}

			// Create and start intent
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, itemTitle));

			startActivity(intent);
			return true;

		case R.id.preferences:
			// Load the preferences activity
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.stop:
			if (isPlaylistActive() == true)
			{
				Intent stopIntent = new Intent("com.dorvarel.quransaadelghamidi.audio.action.STOP",
											null,
											getApplicationContext(),
											AudioService.class
											);
				startService(stopIntent);
			}

			return true;

		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Called when the user clicks on the back button
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Saves the cache, unbinds the services and unregisters the receivers
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the audio cache
		AudioCacheService.requestSave(this, audioCacheService);

		// Disconnect the audio player service, also when its connection has not arrived
		if (audioServiceBindRequested)
		{
			// Unbinding comes after the save request above, which still receives the live cache
			// service reference.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			// The requested flag is cleared so onStart binds again.
			audioServiceBindRequested = false;
			audioService = null;
		}

		// Disconnect from the cache service, also when its connection has not arrived
		if (cacheServiceBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		// Unregister receivers - playback audio service
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister receivers - file downloaders
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		// Unregister receivers - audio cache service
		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Reset status text and seekbar fields so they are looked up again
		statusText = null;
		// The cached views are cleared so they are looked up again after the next start.
		seekBar = null;
	}

	/**
	 * Reloads the ad layout after a delayed ad load
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the ad layout
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Callback used to make changes after a swatch has been set for this activity
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch color
		if (swatchColor != -1)
		{
			// Only a real swatch colours the backgrounds. The text tint is always applied, and a
			// textColor of -1 uses the theme.
			toolbarColor = swatchColor;

			// Style the player buttons area and header
			LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonsLayout != null)
			{
				buttonsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout toolsLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (toolsLayout != null)
			{
				toolsLayout.setBackgroundColor(toolbarColor);
			}

		}

		// Set play, pause icons, etc color
		applyToolbarColor(textColor);
	}

	private Runnable blinkRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// Each run flips the current time text between visible and invisible.
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	};

	/**
	 * blinkRunnable is declared above this field so that it is already set when BlinkHandler
	 * receives it. Java runs instance field initializers in textual order, so moving this line
	 * above blinkRunnable would pass null.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(blinkRunnable);

	private final class PauseClickListener
		implements View.OnClickListener
	{
		/**
		 * Called when pause button clicked
		 */
		@Override
		public void onClick(View v)
		{
			// Pause currently-selected track
			pausePlayback();
		}
	}

	private final class PlayClickListener
		implements View.OnClickListener
	{
		/**
		 * Called when play button clicked
		 */
		@Override
		public void onClick(View v)
		{
			// Play currently-selected track
			startPlayback(playerMode);
			getActivityTitleForAnalytics();
		}
	}

}
