/*
 * Shows a podcast's episodes in a list and drives their playback, downloading, sharing and use as
 * device sounds. onStart binds an audio playback service and an audio cache service and registers
 * four local broadcast receivers, and onStop undoes all of it, so the service fields are normally
 * set only between those two calls. The episode list is either built at once from resource arrays
 * or loaded and expanded by a playlist manager service, whose broadcasts lead to onPlaylistLoaded
 * or onPlaylistExpanded. These hand the new list to the adapter and the audio service. A
 * background CacheStatusTask matches each item's cache state to the files on disk and to what the
 * player is doing.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, item-click and long-click listener: refreshAdapter passes it to
 * the EpisodeAdapter three times, so row taps and context menus for the rows come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Podcast6035 extends AndromoActivity implements View.OnClickListener, ClickListenerHost.ItemClickListener, ClickListenerHost.ItemLongClickListener {
    /**
     * Static switch that controls whether the context menu offers the download and
     * download-and-play entries for items not yet cached.
     */
    private static boolean cacheEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether a parent screen can be reached for up
     * navigation.
     */
    private static AndromoActivity.ParentHelper navigationHelper = new AndromoActivity.ParentHelper();
    /**
     * Stays -1 until onCreate fills it from StationHelper; both share paths use it for the
     * station-name text when there is nothing better to share.
     */
    int stationId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1 for
     * none; it is also the request code given to requestPermissions.
     */
    private int pendingPermissionType = -1;
    /**
     * Row index of the track waiting to become a device sound, or -1; set together with
     * pendingPermissionType and reset with it after every outcome.
     */
    private int pendingTrackIndex = -1;
    /**
     * When true, the next refreshAdapter or audio-service connection plays track 0; onCreate
     * resets it to false.
     */
    private boolean startPlaybackPending;
    private Playlist playlist;
    /**
     * Replaced in onStart with the preferred mode from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * A single toast reused by setRepeatMode, so fast repeated taps change the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;
    private int defaultColor = -536870913;
    private int defaultTextColor = -536870913;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean configurationRetained;

    /**
     * These three flags allow the ringtone, notification and alarm actions (context menu groups 1,
     * 2 and 3). While a flag is false, its group reaches the break and the selection is still
     * reported as handled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Adds the share entry (group 4) to each row's context menu and allows that group's handler to
     * run.
     */
    private boolean shareEnabled = true;
    /**
     * Keeps the toolbar share action and pins it as an always-shown icon; when false the item is
     * removed from the menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Set from the binder's weak reference when the connection is made and cleared only in
     * onDestroy, so code that uses it checks for null first.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * True from the bindService call until onStop; it stops onStart from binding a second time
     * while the first connection is still pending.
     */
    private boolean audioServiceBinding = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread once the audio service binds. It syncs this screen's list with
        // the service, refreshes cache states, and starts any playback that was waiting for the
        // service.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds only a weak reference, so get() may give null if the service is
            // gone; the block below checks for that.
            audioService = (AudioService) binder.serviceWeakReference.get();
            audioServiceBound = true;

            // Nothing is synced until both a list and a live service exist; a list that loads
            // later reaches the service through updateServicePlaylist or playTrack.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list, it may be this same list still
                // playing from an earlier visit, so the service's copy is kept instead of being
                // overwritten.
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    // Playlist already loaded into the audio service; use its copy if it is the same list
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's instance is adopted so that the current index and player
                        // state shown here are the ones the service changes.
                        playlist = servicePlaylist;
                        // Player type 2 is the same value this class puts in every PLAYER_TYPE
                        // extra it sends to the service.
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            // The adapter is pointed at the adopted instance too, so the rows
                            // reflect the service's current-track marks.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so this screen's list becomes the
                    // service's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                }

                // Re-checks cache states now that the current item and player state can be read
                // from the service.
                startCacheStatusTask();

                // A track requested through the AutoPlayTrack extra wins over the generic start
                // request. Both markers are cleared so playback starts only once, even if
                // refreshAdapter runs later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can recompute whether "go to
            // current track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs when the cache service binds. It chooses the cache files, lets the audio service
        // reload cache info, gives the adapter the cache control, and re-checks cache states.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceWeakReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file and preloads this list's own file. onStart repeats the
            // same pair when already bound, and the LOADED broadcast handler reacts to either file
            // name.
            audioCacheService.select("audio_cache.dat");
            audioCacheService.preload("Podcast6035_cache.dat");

            // Tell the audio service to reload the playlist so it picks up the cache info
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // Marked only when the service is playing this same list; a different list in the
                // service is left alone.
                audioService.setPlaylistChanged(true);
            }

            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                // With the cache control the adapter can show download and progress status for
                // each row.
                adapter.setCacheControl(audioCacheService);
            }

            // States are re-checked now because isCached, getItem and file paths can only be read
            // once the service is bound.
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // audioCacheService itself is not cleared here; onStop clears it when it unbinds.
            cacheIndex = null;
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheControl(null);
            }
        }
    };

    /**
     * The latest status task; onStop cancels the one held here, and startCacheStatusTask replaces
     * it each time it runs.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioCacheControl cacheIndex;

    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreate from R.id.recycler; many handlers read its adapter without a null check,
     * so the layout must contain that view.
     */
    protected RecyclerView recyclerView;
    /**
     * Set in onCreateOptionsMenu only when refreshNeeded is true, otherwise null. The show and
     * hide progress methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu acts on it, and it is kept in the saved state.
     */
    private boolean refreshProgressActive;
    /**
     * Keeps the refresh action in the options menu; set when the list can be expanded and kept in
     * the saved state.
     */
    private boolean refreshNeeded;
    /**
     * True when Playlist.isExpandable reports that the resource arrays describe a list to expand.
     * It controls the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while track-info dialog 2 is showing; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These trackInfo strings are the dialog's content. showTrackInfo fills them, onPrepareDialog
     * shows them, and they are carried across restarts in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, saved in onSaveInstanceState and restored after
     * the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * A stream uri that isNewHtml treats as already seen: a matching stream shows its info without
     * a fetch. It is volatile so any thread reads the latest value, and it survives restarts under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is non-null while progress dialog 3 is up, is saved
     * as a parcelable so a restart can resume the fetch, and is cleared when the result arrives or
     * the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * The last text given to setTrackTitle, kept so onCreate can restore it from the saved state.
     */
    private String statusText;
    /**
     * These receivers are non-null only between onStart and onStop, which register and unregister
     * them with the local broadcast manager.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1; cleared once it
     * has been acted on.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Screen rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Toggles the current-time view each time it runs: when blinkVisible is false the view becomes
     * invisible and the flag turns true, and the next run shows it again, so alternate runs hide
     * and show the time.
     */
    private BlinkHandler timeBlinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there;
     * showTrackInfo uses it to move results from the fetch callbacks onto the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the service's position, moves the seek bar and the time text, and posts itself again
     * one second later while the service is playing, so the updates stop on their own when
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();

                // A position of -1 means there is none yet, so the time text shows "0:00" instead
                // of a formatted value.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting on the seek bar keeps the repeat on the UI thread and tied to that
                    // view; once seekBar is null the repeat ends at the check above.
                    seekBar.postDelayed(Podcast6035.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Updated from onToolbarSwatchReady with any swatch color other than -1.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds a PendingIntent that later starts the audio service with PLAY for one track. It also
     * carries the player type, the list id, the manager's action prefix, an optional title and a
     * nested PendingIntent that reloads the list file, so the service can fetch the list itself.
     * Callers pass a fresh IdGenerator id as requestCode so each call gets its own PendingIntent.
     * With flags 0, a call matching an earlier PendingIntent would reuse it and keep its old
     * extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String playlistItemTitle, int requestCode) {
        Intent startIntent = new Intent("com.dorvarel.quransaadelghamidi.audio.action.PLAY", null, context, AudioService.class);

        startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX", trackIndex);
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // With no list the id extra is left out, and the service has only the nested load
            // intent to find the list.
            startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYLIST_ID", playlist.playlistId);
        }
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYLIST_MANAGER_PREFIX", Podcast6035_PlaylistManager.getActionPrefix());
        // A null or empty title is left out instead of being sent as an empty extra.
        if (playlistItemTitle != null && !playlistItemTitle.isEmpty()) {
            startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.TITLE", playlistItemTitle);
        }
        Intent loadIntent = Podcast6035_PlaylistManager.createLoadIntent(context, "Podcast6035_playlist.json");
        // The nested load intent gets its own IdGenerator id so it does not match the outer
        // PendingIntent or earlier load intents.
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

        return PendingIntent.getService(context, requestCode, startIntent, 0);
    }

    /**
     * Builds the share text as "title (album, artist, date) uri", leaving out empty parts, then
     * wraps it in the listening_to string. For example, title "Ep 1", no album, artist "A" and a
     * year value give "Ep 1 (A, formatted date) uri". An item with no title shares only its uri.
     * The wrapper is applied even when the inner text is empty.
     */
    private String buildShareText(AudioItem playlistItem) {
        String result = "";
        if (playlistItem != null) {
            String title = playlistItem.title;
            if (title != null && title.length() > 0) {
                String album = playlistItem.album;
                String artist = playlistItem.artist;
                String year = playlistItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of album, artist or year is
                // present; otherwise the title is used alone.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            // The year string goes through DateParser and is then shown as an
                            // abbreviated date by DateUtils in the device's locale.
                            Date d = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date d = DateParser.parse(year);
                        details = details + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // Here the title is non-empty, so the uri always follows it after a single space.
                result = (title.length() > 0 ? title + " " : title) + playlistItem.uri;
            } else {
                String url = playlistItem.uri;
                if (url != null && url.length() > 0) {
                    result = playlistItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a track as ringtone, notification or alarm once storage write permission is granted.
     * permissionType 1, 2 or 3 is saved with the track so that a later permission result can
     * finish the job. If the permission is already granted it acts at once. If the system advises
     * a rationale, it asks in a dialog first. Otherwise it requests the permission directly.
     */
    private void setSoundWithPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog leads to the system request only from the OK button;
                // cancel, any other button and dismissal clear the pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the sound type, so
                                    // onRequestPermissionsResult can map codes 1 to 3 back to
                                    // ringtone, notification and alarm.
                                    ActivityCompat.requestPermissions(Podcast6035.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    return;
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns with the pending values still set; the dialog or the permission callback
                // resets them later.
                return;
            }
            // No rationale is needed, so the system prompt is shown straight away with the sound
            // type as request code.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            return;
        }
        // Permission types 1, 2 and 3 stand for ringtone, notification and alarm
        switch (permissionType) {
        case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // The job ran at once, so the pending values are reset here; the permission callback has
        // nothing left to do.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list. maxAgeMillis goes with the
     * request: onCreate and onRestart pass 86400000 (24 × 60 × 60 × 1000, one day), and onCreate
     * passes 0 when it is restoring track info. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent startIntent = new Intent("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.action.LOAD", null, this, Podcast6035_PlaylistManager.class);

        startIntent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILENAME", "Podcast6035_playlist.json");
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(startIntent);
    }

    /**
     * Finishes an info fetch. It clears the task and the pending item, then on the main thread
     * removes progress dialog 3, fills the trackInfo fields from the item and the stream result,
     * and shows info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final PlaybackResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A null result, or the object PlaybackResult.empty() returns, means there are
                    // no stream stats; then only the item title is shown and the stats section
                    // stays hidden.
                    if (result != null && result != PlaybackResult.empty()) {
                        String ls = System.getProperty("line.separator");

                        // A non-empty stream title is added under the item title after a blank
                        // line, for example "Ep 1", blank line, "Now playing".
                        trackInfoTitle = (result.getStreamTitle().length() > 0) ? item.title + ls + ls + result.getStreamTitle() : item.title;
                        // A status other than zero reads as online. The listener counts and
                        // bitrate follow, each on its own line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + ls +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + ls +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + ls +
                                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so those sections of the
                    // dialog stay hidden for every item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Showing dialog 2 calls onPrepareDialog, which copies the fields set above
                    // into the dialog's views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to this list, stores its enum name under
     * REPEAT_MODE in a private preferences file, and shows a toast only when a message is given.
     * The options menu passes null to stay silent; the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvarel.quransaadelghamidi.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name, so the value read back must be one of Playlist.RepeatMode's
                // constant names.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created empty once and its text is changed for later messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickHandler)
        .setNegativeButton(android.R.string.cancel, clickHandler)
        .setOnCancelListener(cancelHandler)
        .create().show();
    }

    /**
     * Static so CacheStatusTask can call it from its background thread with the activity. It is
     * true only when the cache service is bound, the uri is non-empty, and the path the service
     * gives for it exists on disk.
     */
    static boolean canAccessCacheFile(Podcast6035 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * On Android 6.0 and later, changing system sounds needs the write-settings grant, which only
     * the system settings screen can give. OK opens that screen with request code 50;
     * onActivityResult then checks again and moves on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            // The package uri makes the settings screen open for this app instead
                            // of showing a list of apps.
                            intent.setData(Uri.parse("package:com.dorvarel.quransaadelghamidi"));
                            startActivityForResult(intent, 50);
                            return;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Brings the service's playlist position and state over to the newly loaded playlist
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded list to the service, carrying over the service's position and state
        // first. Nothing is done without a service or a list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.hasPendingChanges();
                // If the service's list equals this screen's current list, no index is moved and
                // only the player state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other list is left untouched; the new list is not
                    // pushed to it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current. Otherwise that item is found in the new list,
                    // first as an item and then by its uri. For example, if the playing item moved
                    // from index 3 to index 5 in the new list, the new list's current index
                    // becomes 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range is never applied, so the new list keeps
                    // whatever current index it had.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's playing, paused or stopped state, so rows and
                // menus match what is heard.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Reached also when the service had no list, in which case the new list simply becomes
            // the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for the saved state and shows it in the track title view when the layout has
     * one.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        // The view is looked up lazily and the reference dropped in onStop and playTrack; it stays
        // null if the layout has no such view.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the track at trackIndex through the service. It sets the list's current index, gets
     * the item from the adapter's list, and sends a play intent with the index and any saved
     * resume point. It binds the service if that has not happened yet. Nothing is sent when there
     * is no item or no service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            // The item comes from the adapter's own list, which refreshAdapter and the service
            // connection keep the same as this.playlist.
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A saved progress of 0 or more is sent as SEEK_TO so playback resumes there. For
                // example, 42000 resumes at that point, and a negative value starts from the
                // beginning with no extra.
                int savedProgress = audioCacheService.getProgress(item.uri);
                if (savedProgress >= 0) {
                    startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.SEEK_TO", savedProgress);
                }
            }
            startService(startIntent);
            // Dropping the cached view makes setTrackTitle look it up again on next use.
            trackTitleView = null;
            // Binding with the same intent lets the connection callback run even when the service
            // was started before any bind.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService after a chain of checks: external storage mounted, a
     * list, a valid index, not a live stream, and for ringtones a device with telephony. Each
     * failed check shows its own toast instead.
     */
    private void setAsSound(int trackIndex, int soundType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A phone type of PHONE_TYPE_NONE means the device has no telephony, such
                        // as a Wi-Fi-only tablet, and only ringtones are refused for that reason.
                        boolean isPhone = (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                        if (!isPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the list's asset folder and the sound
                            // type. Its RINGTONE_SET or ERROR result comes back to
                            // SetRingtoneReceiver.
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.dorvarel.quransaadelghamidi.SetRingtoneService.AUDIO_ITEM", item);
                            startIntent.putExtra("com.dorvarel.quransaadelghamidi.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            startIntent.putExtra("com.dorvarel.quransaadelghamidi.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(startIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager's alarm, notification and ringtone types to display names. Any other
     * value throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;

        switch (soundType) {
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Lower-cases "Podcast" and adds "_event", which gives "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save the result
     * to the JSON file. Before that, it places a generated list in the manager's static slot,
     * built with the path, order and modes but without fromResources, unlike onCreate's. The
     * refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast6035_PlaylistManager.class);
        Playlist.PlaylistGenerator generator = new Playlist.PlaylistGenerator(this);

        generator.path = "Podcast6035/podcast_playlist_284533_137436_6035";
        generator.order = Playlist.SortOrder.MANUAL;
        // The current shuffle mode is carried into the rebuilt list, while repeat is always reset
        // to OFF.
        generator.shuffleMode = getShuffleMode();
        generator.repeatMode = Playlist.RepeatMode.OFF;
        generator.ownerClassName = "com.dorvarel.quransaadelghamidi.Podcast6035_Episode";
        // setLoadedPlaylist is a static handoff slot that savePlaylist and onItemClick also write,
        // so the last writer decides what the manager reads.
        Podcast6035_PlaylistManager.setLoadedPlaylist(generator.build());
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast6035_track_files);
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast6035_track_titles);
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast6035_track_descriptions);
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast6035_track_types);
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILENAME", "Podcast6035_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager saves the expanded list itself, which is why
        // onPlaylistExpanded does not call savePlaylist.
        startIntent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        showRefreshProgress();
    }

    /**
     * Connects the list to the RecyclerView, restores the saved scroll position, and starts any
     * playback waiting for the list. It returns early when the view is missing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap in the new list and, when bound, the
        // cache control, so row views are reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheControl(audioCacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // The position saved by saveListPosition; 0 when none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean sameList;

            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A track requested through the intent plays only if the service is stopped, or
                // paused on a different list, so a paused session of this same list is not
                // restarted. For example, paused on this list means no new playback. autoPlayTrack
                // is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start there is nothing more to do, so the method returns
                // before the flag is reset.
                if (!startPlaybackPending) {
                    return;
                }
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Picks the shuffle mode in this order: this list's mode, then the service's mode, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the list scroll position and, when a list exists, its player state name and current
     * track in the activity's private preferences. onPause and the refresh action call it so the
     * position survives rebuilding the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible (for example an empty list), is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();

                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState", playlist.playerState.name());
                        preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service holds this same list; used to decide whether
     * controls go to the service or only move the local index.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Android 6.0 and later need the write-settings grant checked at run time; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before onCreateOptionsMenu has
     * run, it only sets a flag so the progress is shown once the item is available.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            // Shown once the menu item is available in onCreateOptionsMenu
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred flag, so a later menu
     * rebuild does not show the progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * A new task is built on every call because an AsyncTask instance can run only once.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * Publishes the current list through the static slot and asks the manager to write it to the
     * JSON file; the PLAYLIST_SAVED broadcast that follows causes no action here.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.action.SAVE", null, this, Podcast6035_PlaylistManager.class);

        startIntent.putExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.FILENAME", "Podcast6035_playlist.json");
        Podcast6035_PlaylistManager.setLoadedPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * A row tap opens the episode screen for that index after the ad manager's interstitial step.
     * A negative tag does nothing. CLEAR_TOP brings back an episode screen already in the back
     * stack instead of stacking another.
     */
    @Override
    public final void onItemClick(int tag) {
        if (tag < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast6035_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", tag);
        // The list goes through the manager's static slot before the episode screen starts,
        // because the intent carries only the index.
        Podcast6035_PlaylistManager.setLoadedPlaylist(playlist);

        AdManager.runAfterAd(this, new StartActivityAction(this, intent));
    }

    /**
     * Builds a row's context menu. Each group id matches a case in onContextItemSelected, and the
     * item id is the row index. Items not yet cached that are downloadable and not local files get
     * download and stream actions; every other row gets play, pause, stop, rewind and delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int tag) {
        if (playlist == null || !playlist.isValidIndex(tag)) {
            return;
        }
        AudioItem item = playlist.getItem(tag);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            boolean isCurrentItem;

            if (item != null && item.isDownloadable() && !item.isFile() && !audioCacheService.hasFile(item.uri)) {
                if (cacheEnabled) {
                    CacheItem.Status status;
                    // Download is offered unless the item is already queued, downloading,
                    // downloaded or playing; download-and-play is also hidden while the item
                    // streams.
                    boolean canDownload = audioCacheService != null
                            && (status = audioCacheService.getState(item.uri)) != CacheItem.Status.QUEUED
                            && status != CacheItem.Status.DOWNLOADING
                            && status != CacheItem.Status.DOWNLOADED
                            && status != CacheItem.Status.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getState(item.uri) != CacheItem.Status.STREAMING) {
                            menu.add(11, tag, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, tag, 0, R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only while a download is running.
                if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, tag, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.Status streamStatus;
                // Streaming is offered unless the item is streaming, downloading, downloaded or
                // playing.
                boolean canStream = audioCacheService != null
                        && (streamStatus = audioCacheService.getState(item.uri)) != CacheItem.Status.STREAMING
                        && streamStatus != CacheItem.Status.DOWNLOADING
                        && streamStatus != CacheItem.Status.DOWNLOADED
                        && streamStatus != CacheItem.Status.PLAYING;
                if (canStream) {
                    menu.add(14, tag, 0, R.string.audio_context_menu_stream);
                }
                // An item is current only when the service holds this same list and this row is
                // that list's current index.
                isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(tag);
                if (isCurrentItem && audioService.isPlaying()) {
                    menu.add(16, tag, 0, R.string.audio_context_menu_pause);
                }
                // A current item that is playing or paused gets stop, plus rewind once its
                // position is past 0. Any other item gets rewind only if it has saved progress
                // above 0.
                if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, tag, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, tag, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, tag, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                isCurrentItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(tag);
                // This branch uses the list's stored player state rather than asking the service,
                // because onServiceConnected made the list and the service share one instance.
                AudioService.PlayerState playState = playlist.playerState;
                // Play is offered on every row except the current one while it is playing.
                if (!isCurrentItem || playState != AudioService.PlayerState.Playing) {
                    menu.add(15, tag, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentItem) {
                    if (playState == AudioService.PlayerState.Playing || playState == AudioService.PlayerState.Preparing) {
                        menu.add(16, tag, 0, R.string.audio_context_menu_pause);
                    }
                    if (playState != AudioService.PlayerState.Stopped) {
                        menu.add(17, tag, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, tag, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, tag, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache service holds a file for the item.
                if (item != null && audioCacheService.hasFile(item.uri)) {
                    menu.add(19, tag, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added for every valid row, whether or not the cache service is bound.
        if (shareEnabled) {
            menu.add(4, tag, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast6035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. If the grant is now there
     * and a track is still waiting, the flow moves on to the storage permission step; otherwise
     * the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Before playing, the service is given this list, so the play button always
                    // plays this screen's list at its current index, or index 0 when there is no
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // If the service is playing this list, previous goes to the service. Otherwise
                // only the local list's index moves and the rows are redrawn to show the new
                // current row.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;
                String message;
                // Toggles shuffle using the mode getShuffleMode reports. Only the local list's
                // mode is changed.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. With no list
                // it is treated as OFF, so the first tap sets ONE_TRACK on the service.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The group id selects the action listed in onCreateItemContextMenu. Group 6 opens track details,
     * and unknown groups go to super. An item id of -1 is not a track and also goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int tag = item.getItemId();

        if (tag == -1) {
            return super.onContextItemSelected(item);
        }
        int menuGroupId = item.getGroupId();
        AudioItem playlistItem;

        if (menuGroupId != 6) {
            Intent intent;

            switch (menuGroupId) {
            case 1:
                // The ringtone action checks the write-settings grant first; once that is in
                // place, setSoundWithPermission checks storage permission.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, tag);
                    } else {
                        requestWriteSettingsPermission(1, tag);
                    }
                    return true;
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, tag);
                    } else {
                        requestWriteSettingsPermission(2, tag);
                    }
                    return true;
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, tag);
                    } else {
                        requestWriteSettingsPermission(3, tag);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        playlistItem = playlist.getItem(tag);
                        if (playlistItem != null) {
                            String shareText = buildShareText(playlistItem);

                            // A zero-length text falls back to "listening to" plus the station
                            // name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationHelper.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download-and-play. The PendingIntent built here is fired when the download finishes,
            // so the track starts playing then. If the cache service is not bound, the same
            // request is sent as a DOWNLOAD intent with the AUTOPLAY extras instead.
            case 11:
                if (playlist != null) {
                    playlistItem = playlist.getItem(tag);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isStream()) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, tag, playlistItem.title, requestCode);

                        // Without a PendingIntent nothing is downloaded; the user sees an error
                        // and the selection counts as handled.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY", true);
                            intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only. It goes to the bound service directly, or as a DOWNLOAD intent with
            // AUTOPLAY false when the service is not bound.
            case 12:
                if (playlist != null) {
                    playlistItem = playlist.getItem(tag);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(playlistItem.uri, false);
                        } else {
                            intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    playlistItem = playlist.getItem(tag);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            // Stream and play use the same path; playTrack sends the saved resume position when
            // there is one.
            case 14:
            case 15:
                playTrack(tag);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the current row of the list the service is playing;
                // for any other row the selection is still reported as handled but does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(tag)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(tag)) {
                    audioService.playerType = 2;
                    audioService.setPlaylistChanged(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;

                    // For the current item, rewinding seeks the player to 0 and clears its saved
                    // progress. For any other row only the saved progress is cleared, and that
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(tag)) {
                        audioService.playerType = 2;
                        audioService.setPlaylistChanged(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(tag), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(tag), 0);
                        rewound = true;
                    }
                    // Rows are redrawn only after a rewind actually happened, so progress marks
                    // disappear at once.
                    if (rewound) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete goes to the bound service, or as a DELETE intent when the service is not
                // bound; the DELETED broadcast then shows a toast.
                if (playlist != null) {
                    playlistItem = playlist.getItem(tag);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(playlistItem.uri);
                        } else {
                            intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else if (playlist != null) {
            // Track details
            playlistItem = playlist.getItem(tag);
            if (playlistItem != null) {
                playlistItem.trackType.isStream();
                // Only the item is recorded here; showing dialog 3 calls onPrepareDialog, which
                // starts the fetch that fits the item's type.
                pendingTrackInfoItem = playlistItem;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Sets up the list view, restores track-info and menu state from a saved bundle, reads the
     * autoplay request, and picks where the list comes from. If the manager is busy, its result is
     * awaited. An expandable list is loaded through the manager. Any other list is built at once
     * from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast6035_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view's size does not change with its contents, so updating rows does not
        // trigger a full re-layout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationHelper.getStationId(this);
        }

        // Whether track info was being shown or fetched before the restart
        boolean hasTrackInfoState;
        if (savedInstanceState != null) {
            hasTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfoState;
            // The key must match onSaveInstanceState exactly, including the 7.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was cut off, and onPrepareDialog starts it
            // again when dialog 3 is restored.
            if (pendingTrackInfoItem != null) {
                hasTrackInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags bring back the menu state so the refresh action and its progress
            // reappear after a restart.
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfoState = false;
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            // -1 when the extra is absent; refreshAdapter or the service connection later plays
            // this track once.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // While the manager is still loading or expanding, no new request is sent and the result
        // arrives by broadcast. The expandable check runs only on a fresh start, since a restart
        // restores the flags.
        if (Podcast6035_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // The chained assignment sets both refreshNeeded and playlistExpandable to the
                // same result.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6035_track_types, R.array.Podcast6035_track_files);
            }
            if (Podcast6035_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast6035_track_types, R.array.Podcast6035_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally asks for a saved list no older than 86400000 ms (one day). When track
                // info is showing or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !hasTrackInfoState ? 86400000L : 0L);
            } else {
                Playlist.PlaylistGenerator listGenerator = new Playlist.PlaylistGenerator(this);

                listGenerator.path = "Podcast6035/podcast_playlist_284533_137436_6035";
                // fromResources joins the files, titles, descriptions and track-type arrays into
                // tracks; the list is built at once and the adapter filled without waiting for a
                // broadcast.
                Playlist.PlaylistGenerator trackGenerator = listGenerator.fromResources(this, R.array.Podcast6035_track_files, R.array.Podcast6035_track_titles, R.array.Podcast6035_track_descriptions, R.array.Podcast6035_track_types);
                trackGenerator.order = Playlist.SortOrder.MANUAL;
                trackGenerator.shuffleMode = getShuffleMode();
                trackGenerator.repeatMode = Playlist.RepeatMode.OFF;
                trackGenerator.ownerClassName = "com.dorvarel.quransaadelghamidi.Podcast6035_Episode";
                playlist = trackGenerator.build();
                refreshAdapter();
            }
        }

        // Volume keys modify STREAM_MUSIC stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the content ad area; onDelayedAdLoad calls this again for a later ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Read once at creation; a rotation recreates the activity, which reads it again.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs. Id 2 is track info and id 3 is the "getting track info"
     * progress dialog. Each is created once until removeDialog, while onPrepareDialog runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Either way of closing clears showingTrackInfo, so a restart does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels a running fetch and removes the dialog, so
            // the next showDialog(3) builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Inflates the options menu, shows or removes share, keeps refresh only for expandable lists,
     * and shows any refresh progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without shareMenuEnabled the share item is removed entirely rather than hidden.
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A deferred showRefreshProgress takes effect here because refreshMenuItem has just
            // been set.
            if (refreshProgressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Items not handled here, including the shuffle items, are passed on
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
        // Opens the episode screen on the current track only when the service holds this list and
        // it has a current index; otherwise it shows "no current track".
        case R.id.goto_current_track:
            handled = true;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && trackIndex != -1) {
                    intent = new Intent(this, Podcast6035_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast6035_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first so refreshAdapter can restore it once the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                // Menu choices pass a null message, so no toast is shown.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            String text = "";
            // Sharing prefers the service's now-playing text plus the current item's uri. Without
            // a track in the service, it uses the list's current item. With neither, it falls back
            // to the station name.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();

                // The service's "no track" placeholder is not shared as if it were a title.
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildShareText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationHelper.getStationName(this, stationId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        // Both shuffle items change only this list's mode and leave handled false, so the base
        // class also receives them.
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();

        configurationRetained = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3. Each
     * section of dialog 2 (artist, album, year, stream stats, description) is shown with its
     * heading and divider only when its text is non-empty; otherwise all three views are set to
     * GONE.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // The dialog may be restored by the system after it was closed, so nothing is filled
            // unless showingTrackInfo says it is meant to be open.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleTextView != null) {
                // A missing or empty title shows the "track has no title" text.
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog is laid out; scrolling
                        // before layout would have no content height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.trackType.isStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        Handler resultHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // A message whose obj is not a PlaybackResult is treated as an
                                // empty result, so only the title and description are shown.
                                PlaybackResult result = msg.obj instanceof PlaybackResult ? (PlaybackResult) msg.obj : PlaybackResult.empty();
                                showTrackInfo(item, result);
                            }
                        };
                        PlayerController streamInfoTask = new PlayerController(resultHandler);

                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A stream whose uri matches lastBadHtml skips the fetch and shows its info at
                    // once without stats.
                    showTrackInfo(item, PlaybackResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;

                // The asset and remote fetches only signal completion; the handler ignores the
                // message and always passes an empty result.
                Handler infoHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        showTrackInfo(item, PlaybackResult.empty());
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.assetFolder;
                        // Assets live under the list's asset folder. For example, folder "ep" and
                        // uri "a.mp3" give "ep/a.mp3", and a null or empty folder uses the uri
                        // alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the APK.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, PlaybackResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoHandler);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is just
            // removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * "Go to current track" is visible only when the service holds this list and that list has a
     * current index; menu rebuilds after service connection and list loads recompute it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                if (isPlayingThisPlaylist && trackIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types from setSoundWithPermission; a grant sets the
     * pending track as that sound. The pending values are cleared after every result, including
     * denials and codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When an expandable list's screen returns from the background, the manager's status decides
     * what happens. EXPANDED runs the expansion again, SAVED reloads a file up to a day old, and
     * any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.preload();
            PlaylistStatus status = Podcast6035_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info, menu and status state that onCreate reads back, using the same keys.
     * The dialog's scroll position is read from the view only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is saved only while a fetch is running, so its absence means there is
        // nothing to resume.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers. Each step is guarded so running onStart again without an onStop in between does
     * not repeat it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Guarding on both flags prevents a second bind while the first connection callback is
        // still pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.dorvarel.quransaadelghamidi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarted) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            cacheServiceStarted = true;

            Intent intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // activity while bound.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.select("audio_cache.dat");
            audioCacheService.preload("Podcast6035_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so there is one registration per visible period.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvarel.quransaadelghamidi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvarel.quransaadelghamidi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then stops the
     * status task, unbinds both services, detaches the cache control from the adapter, unregisters
     * the receivers, drops view references and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast6035_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            // Both binding flags are reset so the next onStart binds again.
            audioServiceBinding = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            // The adapter loses the cache control before the service is unbound, so rows do not
            // query an unbound service.
            adapter.setCacheControl(null);
        }

        // The save request is made before unbinding, while the service reference is still set.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles PLAYLIST_LOADED by taking the manager's list. Whether the service was on the old
     * list, or had none, is checked before the swap. The loaded list gets repeat OFF and the
     * current shuffle mode, is synced to the service, shown in the list view and saved again.
     */
    private void onPlaylistLoaded() {
        boolean isCurrentPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist tempPlaylist = Podcast6035_PlaylistManager.getLoadedPlaylist();

        if (tempPlaylist != null) {
            playlist = tempPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            updateServicePlaylist(playlist);
            refreshAdapter();
            savePlaylist();
            // If the service was on the old list or had none, it is pointed at the new instance so
            // its index and state are shared with the rows.
            if (isCurrentPlaylistPlaying) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Handles PLAYLIST_EXPANDED the same way as a load but without saving, since the expand
     * request already asked the manager to save. The refresh progress is hidden even when no list
     * arrived.
     */
    private void onPlaylistExpanded() {
        boolean isCurrentPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist tempPlaylist = Podcast6035_PlaylistManager.getLoadedPlaylist();

        if (tempPlaylist != null) {
            playlist = tempPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            updateServicePlaylist(playlist);
            refreshAdapter();
            if (isCurrentPlaylistPlaying) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
            supportInvalidateOptionsMenu();
        }
        hideRefreshProgress();
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dorvarel.quransaadelghamidi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvarel.quransaadelghamidi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Sends the playlist manager's broadcasts to this activity: loaded goes to onPlaylistLoaded,
     * not loaded starts an expansion from the resource arrays, expanded goes to
     * onPlaylistExpanded, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                onPlaylistLoaded();
            } else if ("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                onPlaylistExpanded();
            } else if (!"com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvarel.quransaadelghamidi.Podcast6035.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dorvarel.quransaadelghamidi.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    // Only an expansion error changes the screen, because only expansion shows
                    // progress that must be stopped.
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Redraws rows on cache status changes, shows a toast when one of this list's files is
     * deleted, re-checks cache states when either cache file finishes loading, and shows the cache
     * service's error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOf(uri);
                }
            } else if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");

                // The toast appears only if the deleted uri belongs to this list, since the cache
                // service is shared with other screens.
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
                    Toast.makeText(Podcast6035.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");

                // Only the shared cache file and this list's own file trigger a re-check; loads
                // for other screens' files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast6035_cache.dat"))) {
                    startCacheStatusTask();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.dorvarel.quransaadelghamidi.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast6035.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to the audio service only while it is playing this list, so broadcasts from another
     * screen's playback are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvarel.quransaadelghamidi.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.STATE");
                intent.getIntExtra("com.dorvarel.quransaadelghamidi.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.dorvarel.quransaadelghamidi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and the time text, but only when the seek
                // bar view has been found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dorvarel.quransaadelghamidi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.dorvarel.quransaadelghamidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.dorvarel.quransaadelghamidi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvarel.quransaadelghamidi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs off the main thread and returns true if any cache state changed. With an audio
         * service, it also moves play states: streaming and playing marks on items that are not
         * current become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED. Without
         * a service, it only matches the downloaded flags to the files on disk.
         */
        @Override
        protected final Boolean doInBackground(Void... data) {
            // The services are held here, as onStop and onDestroy clear the fields on the main
            // thread while this runs.
            AudioCacheService audioCacheService = Podcast6035.this.audioCacheService;
            AudioService audioService = Podcast6035.this.audioService;
            // A true result makes onPostExecute redraw the rows; false leaves them as they are.
            boolean result = false;

            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = ConnectivityChecker.isStorageAvailable();
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on a different list, AudioItem.empty() is used as the
                    // current item to compare each item against.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemTotal = playlist.getCount();

                    // The loop checks isCancelled on every item, so onStop's cancel ends the pass
                    // between items.
                    for (int index = 0; index < itemTotal && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // An item marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses the mark. An item in state DOWNLOADED
                                // without the mark gains it if its file exists, and otherwise goes
                                // back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && canAccessCacheFile(Podcast6035.this, cacheItem.fileUri))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && canAccessCacheFile(Podcast6035.this, cacheItem.fileUri)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // When downloads are allowed, queued items are started now, except
                                // streams and items that cannot be downloaded.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setState(uri, CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's state comes from the service: playing a stream
                            // gives STREAMING, playing a file gives PLAYING, paused gives PAUSED,
                            // and a stopped player leaves the state unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService targetService;
                                CacheItem.Status status;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        targetService = audioCacheService;
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        targetService = audioCacheService;
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    targetService = audioCacheService;
                                    status = CacheItem.Status.PAUSED;
                                }
                                targetService.setState(uri, status);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, play states are left alone and only the downloaded
                    // marks are checked against the disk.
                    int itemTotal = playlist.getCount();

                    for (int index = 0; index < itemTotal && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    if (storageAvailable && canAccessCacheFile(Podcast6035.this, cacheItem.fileUri)) {
                                        // A marked item whose file is still there needs no change,
                                        // so result is not set for it.
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && canAccessCacheFile(Podcast6035.this, cacheItem.fileUri)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task finished uncancelled and changed something; a
         * cancelled task also gets onCancelled instead of this call.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
