package com.dorvarel.quransaadelghamidi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player of the three screens: a bound and started service that plays the tracks of its
 * playlist with MediaPlayer, from the cache's file when the track is downloaded, from the assets
 * for asset tracks and from the network otherwise. It answers the PLAY, PAUSE, STOP, PREV and NEXT
 * actions, moves on at the end of a track by the playlist's repeat and shuffle modes, and reports
 * through local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR).
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.dorvarel.quransaadelghamidi.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "broadcast.";

	/** The running instance, which the playlist managers' hooks reach from their worker thread. */
	private static volatile AudioService instance;

	/** The screen that plays: 2 for the podcast screens, 3 for the radio screen. */
	public int playerType;
	/** The playlist index of the track in the player, -1 for none. */
	public int currentTrackIndex = -1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	/** The track in the player; AudioItem.empty() before the first. */
	private AudioItem currentItem = AudioItem.empty();
	private String nowPlayingText = "";
	private PlayerState state = PlayerState.Stopped;
	private boolean prepared;
	private boolean streaming;
	private boolean playlistChanged;
	private int seekOnPrepared;
	/** A PLAY waiting for its playlist, which the manager's load hands over to onPlaylistLoaded. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private int pendingSeek;
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceWeakReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * The manager could not load the playlist a PLAY waits for.
	 */
	private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (pendingPlaylistId != null) {
				pendingPlaylistId = null;
				sendError(getString(R.string.error_no_playlist));
			}
		}
	};

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if (state == PlayerState.Playing) {
				sendPosition(getCurrentPosition());
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Called by a playlist manager's worker after a load: a PLAY waiting for this playlist plays
	 * now; a running service holding the same playlist takes it up on its next PLAY.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service == null || loaded == null) {
					return;
				}
				if (loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex, service.pendingSeek);
				} else if (loaded.isSamePlaylist(service.playlist)) {
					service.playlistChanged = true;
				}
			}
		});
	}

	/**
	 * Called by a playlist manager's worker when it has expanded this playlist: the service's copy
	 * of it is outdated, and the next PLAY prepares its track afresh.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && expanded != null && expanded.isSamePlaylist(service.playlist)) {
					service.playlistChanged = true;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		release();
		broadcastManager.unregisterReceiver(loadFailedReceiver);
		unbindService(cacheConnection);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlayIntent(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREV.equals(action) && playlist != null) {
			int index = playlist.previous();
			if (index != -1) {
				start(index, 0);
			}
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			int index = playlist.next(Playlist.Trigger.MANUAL);
			if (index != -1) {
				start(index, 0);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * PLAY with TRACK_INDEX, SEEK_TO and PLAYER_TYPE. When it names a playlist (PLAYLIST_ID) the
	 * service does not hold, as a PLAY sent after a download does, the track waits while
	 * PLAYLIST_LOAD_INTENT has the manager load it; TITLE shows meanwhile, and the manager's
	 * failure broadcasts (under PLAYLIST_MANAGER_PREFIX) drop the request.
	 */
	private void onPlayIntent(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		// With no track chosen (-1), the first plays
		int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
		int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		if (playlistId == null || loadIntent == null || (playlist != null && playlistId.equals(playlist.playlistId))) {
			play(index, seek);
			return;
		}
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingSeek = seek;
		String title = intent.getStringExtra(EXTRA + "TITLE");
		setNowPlayingText(title != null ? title : "");
		String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		if (managerPrefix != null) {
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.unregisterReceiver(loadFailedReceiver);
			broadcastManager.registerReceiver(loadFailedReceiver, filter);
		}
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			pendingPlaylistId = null;
			sendError(getString(R.string.error_no_playlist));
		}
	}

	/**
	 * Plays the track at index. The track already in the player goes on (a paused one resumes, at
	 * seek when it is 0 or more) unless the playlist was changed since.
	 */
	private void play(int index, int seek) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item != null && !playlistChanged && state != PlayerState.Stopped && index == currentTrackIndex && item.isSameAs(currentItem)) {
			if (seek >= 0 && prepared) {
				seekTo(seek);
			}
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		start(index, seek);
	}

	/**
	 * Prepares the track at index afresh and plays it once prepared, from seek when it is above 0.
	 */
	private void start(int index, int seek) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			sendError(getString(R.string.error_no_playlist));
			return;
		}
		release();
		playlistChanged = false;
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		currentItem = item;
		seekOnPrepared = seek;
		Intent trackChanged = newBroadcast("TRACK_CHANGED");
		trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
		broadcastManager.sendBroadcast(trackChanged);
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String cachedPath = getCachedPath(item);
			streaming = cachedPath == null && item.isWebLink();
			if (item.isAsset()) {
				String folder = playlist.assetFolder;
				AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else if (item.isContent()) {
				player.setDataSource(this, Uri.parse(item.uri));
			} else {
				player.setDataSource(cachedPath != null ? cachedPath : item.uri);
			}
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	/**
	 * The cache's file of a downloaded track, or null.
	 */
	private String getCachedPath(AudioItem item) {
		if (cacheService == null || !item.isDownloadable() || !cacheService.hasFile(item.uri)) {
			return null;
		}
		String path = cacheService.getFilePath(item.uri);
		return new File(path).exists() ? path : null;
	}

	private void pause() {
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
		stopSelf();
	}

	private void fail() {
		AudioItem item = currentItem;
		release();
		setState(PlayerState.Stopped);
		sendError(getString(R.string.error_message, item.title != null && item.title.length() > 0 ? item.title : item.uri));
	}

	private void release() {
		handler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (seekOnPrepared > 0) {
			mediaPlayer.seekTo(seekOnPrepared);
		}
		mediaPlayer.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		int index = playlist != null ? playlist.next(Playlist.Trigger.COMPLETION) : -1;
		if (index != -1) {
			start(index, 0);
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// The cache keeps the play state of the current track, which the screens show as its status.
		if (cacheService != null && hasTrack() && newState != PlayerState.Preparing) {
			cacheService.setState(currentItem.uri, newState == PlayerState.Paused ? CacheItem.Status.PAUSED
					: newState == PlayerState.Stopped ? CacheItem.Status.STOPPED
					: streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
		}
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		broadcastManager.sendBroadcast(intent);
		handler.removeCallbacks(positionTicker);
		if (newState == PlayerState.Playing) {
			handler.post(positionTicker);
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPosition(int position) {
		Intent intent = newBroadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA + "FILE", currentItem.uri);
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands a playlist over; the track in the player goes on, at its index in the new list (-1
	 * when it is not there).
	 */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		currentTrackIndex = newPlaylist != null ? newPlaylist.indexOf(currentItem) : -1;
	}

	/**
	 * Marks the playlist as changed (handed over anew, or its files cached since), so the next
	 * PLAY prepares its track afresh instead of resuming it.
	 */
	public void setPlaylistChanged(boolean changed) {
		playlistChanged = changed;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	/**
	 * AudioItem.empty() (the same as no track) before the first track.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != AudioItem.empty();
	}

	/**
	 * The title of the track in the player, "" when there is none.
	 */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * The track plays from the network, not from the cache, the assets or a local file.
	 */
	public boolean isStreaming() {
		return streaming && state != PlayerState.Stopped;
	}

	/**
	 * In ms, -1 before the track is prepared.
	 */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms, -1 before the track is prepared.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			sendPosition(position);
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
