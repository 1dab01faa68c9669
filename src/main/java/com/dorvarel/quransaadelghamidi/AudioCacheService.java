/*
 * Keeps a map of cached audio items for the selected cache file, and drives downloads, deletions
 * and map loads and saves through helper services. It talks to those services and to the rest of
 * the app by local broadcasts. Commands come in through the public methods of a bound instance or
 * as start intents, and they start the downloader, loader, saver or updater. The result broadcasts
 * of those services reach four inner receivers, which update the current map, the download count
 * and the in-flight markers, then rebroadcast under AudioCache actions. Maps pass between the
 * service, loader and saver by name through a static registry, and a change time set against a
 * save time acts as the dirty flag that triggers saves.
 */
package com.dorvarel.quransaadelghamidi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl over the current map. While cache is null, as after onDestroy, each
 * query returns a neutral default (-1, NONE, an empty item, false or "") and each setter does
 * nothing.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static registry from cache file name to map, shared by every instance. registerCache creates
     * it lazily, so findCache returns null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Downloads holding the foreground notification. It rises when startDownload hands a key to
     * the downloader and when a DOWNLOADING broadcast names an untracked key, and it falls when a
     * counted download ends. Each decrease clamps at zero, and reaching zero saves a changed map
     * and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates change the text
     * and bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time of the last status change or load. The map counts as changed while this is later than
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only from savingStartTime, when a save of the current file is confirmed. Example: a
     * change at 1000 and a save started at 1200 and confirmed gives 1000 > 1200, false, so the map
     * is clean. A change at 1300 during that save keeps it dirty, as 1300 > 1200.
     */
    private long lastSaveTime;
    /**
     * Name of the file the map in cache belongs to. It is empty until the first select, and every
     * download is tagged with it.
     */
    private String currentFilename = "";
    /**
     * Name whose save is in flight, or empty when there is none. startSaver refuses a second save
     * of the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * When the save in flight started. Its SAVED broadcast marks only earlier changes as saved.
     */
    private long savingStartTime;
    /**
     * Name whose plain load is in flight. startLoader refuses a second load of it, and cancel,
     * not-found and error broadcasts are handled only for it. Preloads do not set it.
     */
    private String loadingFilename;
    /**
     * A file to load once the save in flight ends. Each saver result starts the loader for a
     * non-empty value and then clears it, and startLoader clears it when it loads that name
     * itself.
     */
    private String nextFilename = "";
    /**
     * Keys of the downloads this instance counts in activeDownloads. It is null whenever empty and
     * is recreated by trackDownload; being a set, a repeated key adds nothing.
     */
    private Set<String> queuedDownloads;
    /**
     * Set in onCreate. Every broadcast sent or received here goes through it, so all of them stay
     * inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * With a live instance, saves through it, and that instance saves only if its map changed.
     * Otherwise it starts the service with SAVE_CACHE and ONLY_IF_CHANGED, so the running instance
     * saves its current file only when dirty. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context == null) return;
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent("com.dorvarel.quransaadelghamidi.AudioCache.action.SAVE_CACHE",
                null, context.getApplicationContext(), AudioCacheService.class);
        // Makes onStartCommand skip the save while the map is clean.
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    /**
     * A null map removes the entry for the name, and null or empty names are ignored. A put
     * replaces any map already registered under the name.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null) cacheMaps.put(filename, map);
        else cacheMaps.remove(filename);
    }

    /**
     * Does nothing while clean. Otherwise it saves the map under currentFilename, which startSaver
     * skips when the name is empty or a save of it is already running.
     */
    private void saveIfChanged() {
        if (!hasChangedSinceSave()) return;
        long now = System.currentTimeMillis();
        startSaver(currentFilename, cache);
    }

    /**
     * Records in private preferences, under notfound_ plus the name, that the file could not be
     * loaded. preload reads the same key and will not load that file again. apply writes in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Starts the saver for a map and passes it only the file name. A null or empty name, a null
     * map or a save of the same name already in flight ends the call early.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registered before the saver starts, so the saver can find the map by the name it
        // receives.
        this.registerCache(filename, cache);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME", filename);
        this.savingFilename = filename;
        // Taken before the saver runs, so any change made during the save stays later than this
        // time and keeps the map dirty after SAVED.
        this.savingStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on Android O and later, and plain startService
        // on earlier versions.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map registered for filename current. If none is registered, an empty map is
     * registered in its place and the loader is started; its LOADED broadcast later calls this
     * again with merge set. If a map is registered, this service's listeners are attached to it,
     * and when merge is set the map in use is merged into it first.
     */
    private void applyCache(String filename, boolean merge) {
        AudioCacheMap newCache = this.findCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusCallback = internalStatusCallback;
            registerCache(filename, cache);
            this.startLoader(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusCallback = internalStatusCallback;
            // The identity check avoids merging a map into itself when the registered map is
            // already the current one.
            if (merge && cache != null && newCache != cache) newCache.merge(cache);
            cache = newCache;
        }
        // Set in both branches, so downloads started while a load runs are already tagged with the
        // new name.
        this.currentFilename = filename;
    }

    /**
     * The comparison is strictly later, so a change in the same millisecond as the save start
     * counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Posts to the audio_cache channel created in onCreate. Only-alert-once keeps repeated
     * progress updates silent, and ongoing keeps the notification from being dismissed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder != null) return notificationBuilder;
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Only adds the key; callers change activeDownloads themselves where needed.
     */
    private void trackDownload(String key) {
        if (queuedDownloads == null) queuedDownloads = new ArraySet<>();
        queuedDownloads.add(key);
    }

    /**
     * Returns -1 when no map is present.
     */
    @Override
    public final int getProgress(String key) {
        if (cache != null) return cache.getProgress(key);
        return -1;
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures that come with no text.
     */
    final void broadcastGenericError() {
        final Intent intent = new Intent();
        intent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes through to the current map and does nothing while it is null, as do the other setters
     * below.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    public final void setProgressAndState(String key, int progress,
                                          CacheItem.Status cacheStatus) {
        if (cache != null) cache.setProgressAndState(key, progress, cacheStatus);
    }

    public final void setState(String key, CacheItem.Status cacheStatus) {
        if (cache != null) cache.setState(key, cacheStatus);
    }

    /**
     * Tells listeners that a key's file is now at toPath; fromPath carries the key itself.
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", fromPath);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a download that keeps any existing file and carries no autoplay intent.
     */
    public final boolean download(String key, boolean autoplay) {
        return this.startDownload(key, false, autoplay, null);
    }

    /**
     * Returns true when the key is already queued, already has its file on disk, or was handed to
     * the downloader. Returns false when there is no map, the key is null or empty, or the network
     * is down. A key whose recorded file is missing from disk is downloaded again under a new file
     * name.
     */
    public final boolean startDownload(String key, boolean overwrite,
                                       boolean autoplay, PendingIntent pending) {
        if (isQueued(key)) return true;
        // Built before the checks, so it is ready for startForeground below.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache != null && key != null && key.length() > 0) {
            // Example: overwrite is false and the map has a path whose file exists. The state
            // becomes READY, ALREADY_IN_CACHE is sent with the key and path, and neither the count
            // nor the foreground changes.
            if (!overwrite && cache.hasFile(key)) {
                String filePath = cache.getFilePath(key);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setState(key, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", key);
                    intent.putExtra("com.dorvarel.quransaadelghamidi.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already cancel
                // the key.
                cache.setState(key, CacheItem.Status.QUEUED);
                File directory = new File(cache.getDirectory());
                // The result of mkdirs is not checked; a directory that already exists is fine.
                directory.mkdirs();
                // A new file name is stored in the map first, so TO_PATH below is read back from
                // the map.
                String filename = cache.createFilename(key);
                cache.setFilePath(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", key);
                intent.putExtra("com.dorvarel.quransaadelghamidi.extra.TO_PATH", cache.getFilePath(key));
                intent.putExtra("com.dorvarel.quransaadelghamidi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file. The receiver compares this tag
                // with currentFilename to tell whether a result belongs to another map.
                intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.dorvarel.quransaadelghamidi.extra.TIMESTAMP", System.currentTimeMillis());
                if (pending != null) intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY_INTENT", pending);
                intent.putExtra("com.dorvarel.quransaadelghamidi.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimetypes = new ArrayList<String>();
                unacceptableMimetypes.add("text/html");
                intent.putStringArrayListExtra("com.dorvarel.quransaadelghamidi.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimetypes);
                // The count and the foreground notification are taken only for a download handed
                // to the downloader, whose end lowers the count again.
                activeDownloads++;
                // Uses the same notification id as the progress updates, so those updates replace
                // this notification in place.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Tracked right after the count rises, and both are undone together when the
                // download ends.
                this.trackDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns NONE when no map is present.
     */
    @Override
    public final CacheItem.Status getState(String key) {
        if (cache != null) return cache.getState(key);
        return CacheItem.Status.NONE;
    }

    /**
     * Reports a removed file with its key and its former path.
     */
    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", key);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) this.cache.setDownloaded(key, downloaded);
    }

    /**
     * Starts the loader for a plain load. Null or empty names, and a load of the same name already
     * in flight, are ignored. loadingFilename is set so that only this load's failures are
     * reported.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Clears a pending next load of the same name so it is not started twice.
        if (filename.equals(nextFilename)) nextFilename = "";
    }

    /**
     * Sends ERROR with a message. Its FILE extra carries the name it is given, which deleteFile
     * and the delete listener fill with a key.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file to fold into the current one, marked MERGE_AND_DELETE. Files marked
     * not found, and the current file, are skipped. On LOADED, the current map is merged into the
     * loaded one, which becomes current and is registered under the current name. The other file
     * is then deleted and marked not found, so later preloads of it are skipped.
     */
    public final void preload(String filename) {
        if (filename.length() <= 0) return;
        boolean notLoadable = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) notLoadable = prefs.getBoolean("notfound_" + filename, false);
        }
        if (notLoadable || filename.equals(currentFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME", filename);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Switches to another cache file, and the same name does nothing. With no current name yet,
     * the new map is adopted with merge, so items gathered before any selection carry over.
     * Otherwise the current map is registered and saved under its own name, and the new map is
     * adopted without merge. With no map at all, the new one is simply applied.
     */
    public final void select(String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                this.applyCache(filename, true);
                return;
            }
            this.registerCache(currentFilename, cache);
            this.saveFile(currentFilename);
        }
        this.applyCache(filename, false);
    }

    /**
     * True only for a non-null key this instance is counting.
     */
    final boolean isQueued(String key) {
        return queuedDownloads != null && key != null && queuedDownloads.contains(key);
    }

    /**
     * Asks the downloader to cancel a key that is QUEUED or DOWNLOADING; any other state, a
     * missing map or an empty key does nothing. The state and count change only when the CANCELLED
     * broadcast comes back.
     */
    public final void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0) return;
        CacheItem.Status cacheStatus = cache.getState(key);
        if (cacheStatus != CacheItem.Status.QUEUED &&
                cacheStatus != CacheItem.Status.DOWNLOADING) return;
        final Intent intent = new Intent("com.dorvarel.quransaadelghamidi.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", key);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    /**
     * Returns false when there is no map, the key is empty, the network is down, or the map holds
     * no file for the key. In every other case it returns true, even when the delete later fails.
     * An empty path returns true with nothing changed, and a path whose file is already gone
     * resets the item at once.
     */
    public final boolean deleteFile(String key) {
        if (cache == null || key == null || key.length() <= 0 ||
                !ConnectivityChecker.isAvailable() || !cache.hasFile(key)) return false;
        final String path = cache.getFilePath(key);
        if (path == null || path.length() <= 0) return true;
        File file = new File(path);
        if (!file.exists()) {
            cache.setDownloaded(key, false);
            cache.setState(key, CacheItem.Status.READY);
            return true;
        }
        // State is reset only after a successful delete. On failure an error broadcast names the
        // key. The map is held here, as onDestroy clears cache before the delete may end.
        final AudioCacheMap map = cache;
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    map.setDownloaded(key, false);
                    map.setState(key, CacheItem.Status.READY);
                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key,
                            getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        // The delete runs in the task and reports back through the callback above.
        task.execute(path);
        return true;
    }

    /**
     * Returns CacheItem.empty() when no map is present.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) return cache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Answers from the current map, or false with no map. The receivers also use isCached to
     * accept events tagged with other files.
     */
    public final boolean isCached(String key) {
        if (cache != null) return cache.isCached(key);
        return false;
    }

    public final boolean hasFile(String key) {
        if (cache != null) return cache.hasFile(key);
        return false;
    }

    /**
     * Returns an empty string when no map is present.
     */
    public final String getFilePath(String key) {
        if (cache != null) return cache.getFilePath(key);
        return "";
    }

    /**
     * Announces that a cache file's map was loaded, for both a plain load and a preload.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by saver and loader cancellations; FILENAME names the cache file involved.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialized before any download, because startDownload and deleteFile query it.
        ConnectivityChecker.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later, and they must be created before a
        // notification is posted to them. Low importance keeps the download notification silent,
        // and it stays hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }
        // The field initializer already made a map. A missing or EMPTY map is replaced so the
        // setters have a real map to change.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Attaches the callback that marks changes and broadcasts status. Without it, changes to
        // this map would never make it dirty.
        cache.statusCallback = internalStatusCallback;
        // Each receiver is registered once; the null checks keep a repeated call from registering
        // it again.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvarel.quransaadelghamidi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvarel.quransaadelghamidi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quransaadelghamidi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a newly registered receiver, so the marker starts
                // empty.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvarel.quransaadelghamidi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvarel.quransaadelghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvarel.quransaadelghamidi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvarel.quransaadelghamidi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dorvarel.quransaadelghamidi.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvarel.quransaadelghamidi.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late broadcast touches the map while it is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This save runs after the saver receiver is gone, so its result no longer updates
        // lastSaveTime here.
        saveIfChanged();
        // Detaching the listeners keeps the map, which may remain in the registry, from calling
        // into this destroyed instance. Clearing cache makes every getter return its default.
        if (cache != null) {
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; unknown actions are ignored.
        String action = intent.getAction();
        if (action.equals("com.dorvarel.quransaadelghamidi.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        } else if (action.equals("com.dorvarel.quransaadelghamidi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
            // With no FILENAME extra, falls back to the current file. If both are empty, saveFile
            // does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED, the save runs even when the map is clean.
            if (!intent.getBooleanExtra("com.dorvarel.quransaadelghamidi.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.dorvarel.quransaadelghamidi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.dorvarel.quransaadelghamidi.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.dorvarel.quransaadelghamidi.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvarel.quransaadelghamidi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.dorvarel.quransaadelghamidi.extra.AUTOPLAY_INTENT");
            // startDownload's own checks still apply: a queued key is not downloaded again, and
            // neither is a cached one unless overwrite is set.
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dorvarel.quransaadelghamidi.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
            deleteFile(key);
        }
        // START_NOT_STICKY means that after the process is killed, the system does not restart the
        // service until a new start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called by the map when it deletes a file itself; the result becomes a DELETED or an ERROR
     * broadcast.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map in use. Field initializers run in the order written, so deleteListener above is
     * already set when this map is built. Moving this line above it would give the map a null
     * listener.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    private AudioCacheControl.StatusListener statusCallback;
    /**
     * Each status change in the map marks the map changed and broadcasts STATUS_CHANGE, with the
     * status name and the key under FILE. It then forwards the change to statusCallback when that
     * is set.
     */
    private AudioCacheControl.StatusListener internalStatusCallback =
            new AudioCacheControl.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();
                    final Intent intent = new Intent();
                    intent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorvarel.quransaadelghamidi.extra.STATUS", status.name());
                    intent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);
                    if (statusCallback != null) statusCallback.onStatusChanged(key, status);
                }
            };

    /**
     * Turns downloader broadcasts into map updates, count changes and AudioCache broadcasts. An
     * event is handled for the current map if it was tagged with the current file name, or if the
     * current map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.AUDIO_CACHE_FILENAME");
            boolean sameFile = filename != null && filename.equals(currentFilename);
            if ("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.isCached(key))) {
                    final String path = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.TO_PATH");
                    cache.setState(key, CacheItem.Status.DOWNLOADING);
                    // A download reported by the downloader is tracked even when this instance did
                    // not start it. It is then counted too, as its end lowers the count.
                    if (!isQueued(key)) activeDownloads++;
                    trackDownload(key);
                    final Intent notifyIntent = new Intent();
                    notifyIntent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.DOWNLOADING");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notifyIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI", key);
                    notifyIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(notifyIntent);
                }
            }
            // Marks the key downloaded, fires any autoplay intent, ends its count and broadcasts
            // DOWNLOADED. A result tagged with another file is also sent to the updater, even when
            // the key was updated here as well.
            if ("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || cache.isCached(key)) {
                        final String path = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.TO_PATH");
                        cache.setDownloaded(key, true); // marks downloaded = true
                        cache.setState(key, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay =
                                intent.getBooleanExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = (PendingIntent) intent.getParcelableExtra(
                                    "com.dorvarel.quransaadelghamidi.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    // A cancelled pending intent is ignored, and the download
                                    // still counts as done.
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the key leaves the set, since isQueued is false
                        // afterwards. A result tagged with the current file lowers the count even
                        // if the key was not tracked.
                        boolean removedQ = sameFile || isQueued(key);
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (removedQ) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Saving when the last download ends stores the states the
                                // downloads changed; the foreground notification is removed at the
                                // same time.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!sameFile) {
                        // The download belongs to another cache file, so let the updater record it there.
                        final String path = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.TO_PATH");
                        // The cache file name, key and path must all be non-empty; if any is
                        // missing, nothing is sent.
                        if ((filename != null && !filename.isEmpty()) &&
                                (key != null && !key.isEmpty()) &&
                                (path != null && !path.isEmpty())) {
                            final Intent audioIntent = new Intent(
                                    "com.dorvarel.quransaadelghamidi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // Copies the downloader's extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before KEY and PATH are added.
                            if (intent != null) audioIntent.putExtras(intent.getExtras());
                            audioIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.AUDIO_CACHE_FILENAME", filename);
                            audioIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.KEY", key);
                            audioIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, audioIntent);
                        }
                    }
                }
                return;
            }
            // Updates the foreground notification with the file name and byte counts. It changes
            // neither the map nor the count and sends no broadcast.
            if ("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.isCached(key))) {
                    final long progress =
                            intent.getLongExtra("com.dorvarel.quransaadelghamidi.extra.PROGRESS_BYTES", 0);
                    final long total =
                            intent.getLongExtra("com.dorvarel.quransaadelghamidi.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.TO_PATH");
                    // Keeps the last path segment, split at a slash or, if there is none, at a
                    // backslash. Example: /data/audio/001.mp3 gives 001.mp3, and a path with
                    // neither character stays whole.
                    String name = "";
                    if (path != null) {
                        name = path;
                        int pos = name.lastIndexOf('/');
                        if (pos < 0) pos = name.lastIndexOf('\\');
                        if (pos >= 0) name = name.substring(pos + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Marks the key CANCELLED and, if it was counted, ends its count. No DOWNLOADED or
            // CANCELLED broadcast is sent here.
            if ("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.isCached(key))) {
                    cache.setState(key, CacheItem.Status.CANCELLED);
                    boolean removedQ = sameFile || isQueued(key);
                    if (removedQ) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Marks the key ERROR and broadcasts the downloader's message, or a generic error when
            // there is none. It then ends the count the same way a cancel does.
            if ("com.dorvarel.quransaadelghamidi.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FROM_URI");
                if (key != null && key.length() > 0 && (sameFile || cache.isCached(key))) {
                    cache.setState(key, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        final Intent errIntent = new Intent();
                        errIntent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.ERROR");
                        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.ERROR_MESSAGE", error);
                        broadcastManager.sendBroadcast(errIntent);
                    } else {
                        broadcastGenericError();
                    }
                    boolean removedQ = sameFile || isQueued(key);
                    if (removedQ) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the save started by startSaver; results for any name other than savingFilename are
     * dropped. All three outcomes free the save slot and start a pending next load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvarel.quransaadelghamidi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The dirty flag clears only on confirmed success, for the file still current
                    // and the changes made before its save started. Cancel and error leave the
                    // cache marked as changed.
                    if (filename.equals(currentFilename)) lastSaveTime = savingStartTime;
                    final Intent storeIntent = new Intent();
                    storeIntent.setAction("com.dorvarel.quransaadelghamidi.AudioCache.broadcast.SAVED");
                    storeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    storeIntent.putExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(storeIntent);
                    // Freed after SAVED is broadcast, so a new save of this name can start.
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        AudioCacheService.this.startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
                return;
            }
            // Broadcasts CANCELLED for the file. The map stays dirty, so a later save writes it
            // again.
            if ("com.dorvarel.quransaadelghamidi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        AudioCacheService.this.startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
                return;
            }
            // The error broadcast carries no file name, and the map stays dirty.
            if ("com.dorvarel.quransaadelghamidi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastGenericError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        AudioCacheService.this.startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by MERGE_AND_DELETE. A preload folds another
     * file into the current map, while a plain load completes a select.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvarel.quransaadelghamidi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.dorvarel.quransaadelghamidi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry under its own name.
                            AudioCacheMap newCache = AudioCacheService.findCache(filename);
                            if (newCache != null) {
                                newCache.deleteListener = deleteListener;
                                newCache.statusCallback = internalStatusCallback;
                                // Merging the current map into the loaded one and then making it
                                // current combines both sets of items.
                                if (newCache != cache && cache != null)
                                    newCache.merge(cache);
                                cache = newCache;
                                // Registered under the current name, so the next save writes the
                                // merged map there.
                                AudioCacheService.this.registerCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. That file is deleted, and the result of the
                                // delete is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                }
                                            });
                                    task.execute(path);
                                }
                                // The folded file is marked not found and removed from the
                                // registry, so it is not preloaded again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) cacheMaps.remove(filename);
                                // Marks the map changed so the merged result gets saved.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // Ignored if another file was selected while this one loaded. applyCache
                        // adopts the registered map and merges in the map in use when they differ,
                        // so items changed during the load are kept.
                        if (filename.equals(currentFilename)) {
                            applyCache(filename, true);
                            if (filename.equals(nextFilename)) nextFilename = "";
                            // A load counts as a change, so the next save writes the map back even
                            // with no later status change.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.dorvarel.quransaadelghamidi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            // For a preload, the file is marked not found so preload skips it later, and no error
            // is broadcast. For a plain load, a generic error is sent, but only for the load in
            // flight.
            if ("com.dorvarel.quransaadelghamidi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.dorvarel.quransaadelghamidi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
                return;
            }
            // Preload errors are dropped without marking the file, so a later preload tries it
            // again.
            if ("com.dorvarel.quransaadelghamidi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.dorvarel.quransaadelghamidi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) return;
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastGenericError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Follows the updater, which records downloads that finished tagged with another cache file.
     * For a counted key, each outcome ends its count. SAVED also fires any autoplay intent and
     * broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvarel.quransaadelghamidi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.PATH");
                    final boolean autoplay =
                            intent.getBooleanExtra("com.dorvarel.quransaadelghamidi.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = (PendingIntent) intent.getParcelableExtra(
                                "com.dorvarel.quransaadelghamidi.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isQueued(key)) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key this instance does not count is still reported as downloaded.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // Cancel and error send no broadcast; they only release a counted key.
            if ("com.dorvarel.quransaadelghamidi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.dorvarel.quransaadelghamidi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dorvarel.quransaadelghamidi.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (queuedDownloads != null) {
                            queuedDownloads.remove(key);
                            if (queuedDownloads.isEmpty()) queuedDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
}
