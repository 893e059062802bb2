/*
 * Keeps the in-memory cache map for the current cache file and coordinates separate loader, saver,
 * updater and file-downloader services through in-process broadcasts. A static registry holds maps
 * by file name, so a map can outlive this instance and be reached by file name. download() marks
 * an item QUEUED, starts FileDownloader, records the url as pending and keeps the service in the
 * foreground while the active-download count is above zero; FileDownloaderReceiver updates status,
 * progress and that count as events arrive. savingFilename and loadingFilename mark the save or
 * load in flight, and a repeat request for the same name is dropped until the matching receiver
 * clears it. Each status change stamps lastChangeTime, and a save is started when the last
 * download finishes or the service is destroyed if that stamp is newer than the last completed
 * save.
 */
package com.music.MohammedIrfanSongs;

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
 * All state is per instance except the static registry of maps, which every instance and every
 * caller of putCacheMap or getCacheMap shares.
 */
public class AudioCacheService extends Service
        implements CacheManager {


    /**
     * Stays null until the first putCacheMap call, which is why getCacheMap checks for null.
     * ConcurrentHashMap rejects null keys and values, so putCacheMap turns a null map into a
     * removal and ignores an empty or null name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Hands a download that belongs to another cache file over to AudioCacheUpdater.
    private void startUpdater(String audioCacheFilename, String key, String path, Intent sourceIntent) {
        // Any one of the three values missing or empty means the updater is not started and the
        // download event is dropped for the other file.
        if (audioCacheFilename == null || audioCacheFilename.isEmpty() ||
            key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.music.MohammedIrfanSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // Copying the downloader's extras first passes along values such as AUTOPLAY and
        // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads back from the SAVED broadcast;
        // the three puts that follow overwrite any extras of the same name.
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.music.MohammedIrfanSongs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.KEY", key);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.PATH", path);
        // On Android O and later a service started this way must call startForeground soon after
        // it starts, so AudioCacheUpdater has to do that itself.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Passing a null map removes the entry, for example putCacheMap("songs", null) drops "songs"
     * from the registry. The registry is created on the first call even when that call only
     * removes.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMap != null)
            cacheMaps.put(filename, cacheMap);
        else
            cacheMaps.remove(filename);

    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the file name in the
     * "AudioCacheService" preferences. An empty name or a name never marked gives false.
     */
    static boolean wasNotFound(Context ctx, String fileName) {
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String prefKey = "notfound_" + fileName;
                notFound = prefs.getBoolean(prefKey, false);
            }
        }
        return notFound;
    }

    /**
     * Starts empty, so until setCurrentFile runs, every download is stamped with an empty cache
     * file name and no FileDownloader event counts as current.
     */
    String currentFilename = "";
    /**
     * Wall-clock milliseconds. All start at 0, so hasPendingChanges is false until a status change
     * or load stamps lastChangeTime.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    /**
     * savingFilename and loadingFilename are reset to empty in onCreate; while one holds a name,
     * saveFile or load refuses a second request for that same name.
     */
    private String savingFilename, loadingFilename, queuedFilename = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager broadcastManager;
    /**
     * Urls whose finish should count down activeDownloads. Kept null while empty, so isPending and
     * removePending must handle null.
     */
    private Set<String> pendingUrls;
    /**
     * Number of download() calls still holding the foreground notification; onDownloadFinished
     * clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Attached as the statusListener of whichever map is current, so every status change made
     * through that map reaches this listener.
     */
    private CacheManager.StatusListener internalStatusListener = new CacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String thisRemote, CacheItem.Status status) {
            // Stamping the change time is what makes saveIfChanged write the map later; without it
            // status changes would not be saved on destroy or after the last download.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(thisRemote, status);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(thisRemote, status);
            }
        }
    };
    private StatusListener externalStatusListener;

    /**
     * Reports the outcome of deletions the map performs itself: success sends DELETED, failure
     * sends ERROR with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String thisRemote, String path, boolean success) {
            if (success)
                broadcastDeleted(thisRemote, path);
            else
                broadcastErrorMessage(thisRemote, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created when the instance is built with only the delete listener; onCreate attaches the
     * status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Gives null for an empty or null name and before anything has been registered, so callers
     * such as setCurrentFile treat null as "no map in memory".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * apply() writes the preference in the background; an immediate wasNotFound call still sees
     * the new value through the in-memory preferences object.
     */
    private static void markNotFound(Context ctx, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String prefKey = "notfound_" + fileName;
                editor.putBoolean(prefKey, true);
                editor.apply();
            }
        }

    }

    /**
     * Example: a status change at 1000 after a save that started at 900 and completed leaves
     * lastSaveTime at 900, so 1000 > 900 and a save is pending.
     */
    private boolean hasPendingChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFilename; if that is still empty, saveFile returns without doing
     * anything.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            saveFile(currentFilename, cacheMap);
        }
    }

    /**
     * Returns without starting anything when the same file is already being saved. A save for a
     * different name can start while another is in flight, and savingFilename then holds only the
     * newer name, so the saver receiver ignores completion of the older one.
     */
    private void saveFile(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null)
            return;
        if (filename.equals(savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the file name, so the map is registered under that name first;
        // this also replaces whatever map was registered under that name before.
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FILENAME", filename);
        savingFilename = filename;
        // The start time, not the finish time, becomes lastSaveTime once SAVED arrives, so changes
        // made during the write stay pending.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Always saves the current map, so saving under a name other than currentFilename also
     * registers the current map under that name.
     */
    void save(String filename) {
        saveFile(filename, cacheMap);
    }

    /**
     * With no map registered for the name, a fresh empty map becomes current and a load is started
     * to fill it; entries of the previous map are not carried over. With a registered map, that
     * map takes over the listeners and, when merge is true, first receives the entries of the map
     * that was current.
     */
    void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(filename, cacheMap);
            load(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so later downloads are stamped with the new name even while its
        // load is still running.
        currentFilename = filename;
    }

    /**
     * Returns false for an empty name, for the current file, or when no map is registered under
     * the name; otherwise the other map absorbs the current one, takes its place under
     * currentFilename, and the other file is deleted from disk and marked not found.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
            return false;
        AudioCacheMap otherMap = getCacheMap(filename);
        if (otherMap == null)
            return false;
        otherMap.deleteListener = deleteListener;
        otherMap.statusListener = internalStatusListener;
        // mergeFrom is called on the other map with the current map as its argument, and only when
        // they are distinct objects.
        if (otherMap != cacheMap && cacheMap != null) {
            otherMap.mergeFrom(cacheMap);
        }
        cacheMap = otherMap;
        // Registering under currentFilename keeps getCacheMap and later saves pointing at the
        // merged map.
        putCacheMap(currentFilename, cacheMap);

        // The cache file lives in the app's private files directory, which is where
        // getFileStreamPath resolves the name.
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            // The result of deleting the merged file is ignored.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean success) {
                }
            });
            deleteTask.execute(path);
        }
        // Marked not found even when no file existed, so wasNotFound reports true for this name
        // afterwards.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Returns true when the url is already pending, already cached with its file present, or a
     * download was started; false when there is no map, the url is empty or CacheSettings reports
     * the cache unavailable.
     */
    public boolean download(String url, boolean overwrite, boolean startMediaPlayer,
                            PendingIntent playMediaIntent) {
        // Checked before the counter and foreground call, so a repeated request for a url in
        // progress neither counts twice nor rebuilds the notification.
        if (isPending(url))
            return true;
        // The builder is shared with progress updates, so the text left by the last file name is
        // cleared before this notification is built.
        NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
        Notification notification = builder.build();
        // Each call that gets past the pending check adds one active download and puts the service
        // in the foreground under the download notification id. onDownloadFinished subtracts one
        // and leaves the foreground at zero; a call that starts no download ends its own at once.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        // The foreground state was already taken above, so each early exit calls
        // onDownloadFinished to give back its count.
        if (cacheMap == null || url == null || url.length() <= 0) {
            onDownloadFinished();
            return false;
        }
        // A cached entry whose file is missing falls through and is downloaded again to a newly
        // named file.
        if (!overwrite && cacheMap.isCached(url)) {
            String path = cacheMap.getPath(url);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyExists(url, path);
                onDownloadFinished();
                return true;
            }
        }
        // Nothing is marked QUEUED or pending when the cache is unavailable.
        if (CacheSettings.isAvailable()) {
            cacheMap.setStatus(url, CacheItem.Status.QUEUED);
            // The result of mkdirs is not checked; an existing directory is fine.
            new File(cacheMap.getDirectory()).mkdirs();
            // The new file name is stored before the intent is built, so getPath(url) below
            // returns the path of the file about to be written.
            String fileName = cacheMap.newFileName(url);
            cacheMap.setFileName(url, fileName);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.music.MohammedIrfanSongs.extra.FROM_URI", url);
            intent.putExtra("com.music.MohammedIrfanSongs.extra.TO_PATH", cacheMap.getPath(url));
            intent.putExtra("com.music.MohammedIrfanSongs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.music.MohammedIrfanSongs.extra.AUTOPLAY", startMediaPlayer);
            // FileDownloaderReceiver compares this name with currentFilename to tell whether the
            // result belongs to the map still in use or must go to AudioCacheUpdater.
            intent.putExtra("com.music.MohammedIrfanSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.music.MohammedIrfanSongs.extra.TIMESTAMP", System.currentTimeMillis());
            if (playMediaIntent != null) {
                intent.putExtra("com.music.MohammedIrfanSongs.extra.AUTOPLAY_INTENT", playMediaIntent);
            }
            intent.putExtra("com.music.MohammedIrfanSongs.extra.OVERWRITE", false);
            // Responses typed as text/html are listed as unacceptable, so the downloader is told
            // not to accept an HTML page in place of audio.
            ArrayList<String> unacceptables = new ArrayList<>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("com.music.MohammedIrfanSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            startService(intent);
            // The url becomes pending only after the downloader was started; the count taken above
            // stays until a receiver reports the end of this url.
            addPending(url);
            return true;
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Queues a download without overwrite, autoplay or a play intent, with the same return values
     * as download.
     */
    public boolean enqueue(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns false for missing input, an unavailable cache or an uncached item. Returns true when
     * the item has no path, when its file is already gone, or when a background delete was started
     * whose outcome arrives later as DELETED or ERROR.
     */
    public boolean delete(String thisRemote) {
        if (cacheMap == null || thisRemote == null ||
            thisRemote.length() <= 0 || !CacheSettings.isAvailable())
            return false;

        boolean cached = cacheMap.isCached(thisRemote);
        if (cached) {
            final String path = cacheMap.getPath(thisRemote);
            // An empty path leaves the entry untouched and sends no broadcast.
            if (path == null || path.length() <= 0) {
                return true;
            }

            File file = new File(path);
            // A missing file resets the entry at once without a DELETED broadcast.
            if (!file.exists()) {
                cacheMap.setCached(thisRemote, false);
                cacheMap.setStatus(thisRemote, CacheItem.Status.READY);
                return true;
            }

            // The callback reads the cacheMap field when it runs, so it updates whichever map is
            // current at that time, not necessarily the one checked above.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean success) {
                    if (success) {
                        cacheMap.setCached(thisRemote, false);
                        cacheMap.setStatus(thisRemote, CacheItem.Status.READY);
                        broadcastDeleted(thisRemote, path);
                    } else {
                        broadcastErrorMessage(thisRemote, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleteTask.execute(path);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process see it;
     * ALREADY_IN_CACHE carries the same FROM_URI and TO_PATH pair as DOWNLOADED.
     */
    private void broadcastAlreadyExists(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FROM_URI", url);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so a receiver can turn it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.STATUS", status.name());
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for saver and loader failures, which have no url; FILE is empty and no ERROR_MESSAGE
     * extra is set.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError; receivers tell the two apart by a non-empty
     * FILE and the presence of ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FROM_URI", url);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FROM_URI", url);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILENAME here is a cache file name, not a url as in the download broadcasts.
     */
    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both a cancelled save and a cancelled load, with no extra telling which.
     */
    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * false when there is no map, for example after onDestroy cleared it.
     */
    public boolean isCached(String thisRemote) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(thisRemote);
        }
        return result;
    }

    /**
     * A second request for the file already loading is dropped until AudioCacheLoaderReceiver
     * clears loadingFilename. Starting a load also clears queuedFilename when it names the same
     * file, so it is not loaded twice.
     */
    void load(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id "audio_cache" must match the one
        // used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // AudioCacheMap.EMPTY is replaced by a fresh map so the listener set below is attached to
        // a map of this instance's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;

        // The null checks mean each receiver is registered once per instance. savingFilename and
        // loadingFilename are reset together with their receivers so no stale name blocks the
        // first save or load.
        if (downloaderReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.music.MohammedIrfanSongs.FileDownloader.broadcast.DOWNLOADED");
            messageFilter.addAction("com.music.MohammedIrfanSongs.FileDownloader.broadcast.DOWNLOADING");
            messageFilter.addAction("com.music.MohammedIrfanSongs.FileDownloader.broadcast.PROGRESS");
            messageFilter.addAction("com.music.MohammedIrfanSongs.FileDownloader.broadcast.CANCELLED");
            messageFilter.addAction("com.music.MohammedIrfanSongs.FileDownloader.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, messageFilter);
        }
        if (saverReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.music.MohammedIrfanSongs.AudioCacheSaver.broadcast.SAVED");
            messageFilter.addAction("com.music.MohammedIrfanSongs.AudioCacheSaver.broadcast.CANCELLED");
            messageFilter.addAction("com.music.MohammedIrfanSongs.AudioCacheSaver.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, messageFilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.music.MohammedIrfanSongs.AudioCacheLoader.broadcast.LOADED");
            messageFilter.addAction("com.music.MohammedIrfanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            messageFilter.addAction("com.music.MohammedIrfanSongs.AudioCacheLoader.broadcast.CANCELLED");
            messageFilter.addAction("com.music.MohammedIrfanSongs.AudioCacheLoader.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, messageFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.music.MohammedIrfanSongs.AudioCacheUpdater.broadcast.SAVED");
            messageFilter.addAction("com.music.MohammedIrfanSongs.AudioCacheUpdater.broadcast.CANCELLED");
            messageFilter.addAction("com.music.MohammedIrfanSongs.AudioCacheUpdater.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, messageFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save is started, so that save's completion is
     * not handled here. The map stays in the static registry, and clearing its listeners stops it
     * calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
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
        // Runs before cacheMap is cleared, since saveFile needs the map and currentFilename.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every action, known or not, returns START_NOT_STICKY, so the system does not recreate the
     * service with a null intent after killing it. START itself only gets the service running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.music.MohammedIrfanSongs.AudioCache.action.START")) {
            if (action.equals("com.music.MohammedIrfanSongs.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
                // An empty FILENAME falls back to currentFilename; if both are empty, save and
                // load return without doing anything.
                if ((filename == null || filename.length() == 0) && currentFilename != null  && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.music.MohammedIrfanSongs.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, nothing is saved unless a change came after the start
                // of the last completed save.
                if (!onlyIfChanged || hasPendingChanges())
                    save(filename);
            } else if (action.equals("com.music.MohammedIrfanSongs.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null  && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                load(filename);
            } else if (action.equals("com.music.MohammedIrfanSongs.AudioCache.action.SET_ITEM")) {
            } else if (action.equals("com.music.MohammedIrfanSongs.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.music.MohammedIrfanSongs.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.music.MohammedIrfanSongs.extra.AUTOPLAY", false);
                // A missing AUTOPLAY_INTENT comes back null, which download accepts.
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.MohammedIrfanSongs.extra.AUTOPLAY_INTENT");
                download(url, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.music.MohammedIrfanSongs.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FROM_URI");
                delete(url);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    /**
     * Created once and reused, so the title, icon and ongoing flag set here persist while
     * download() and progress updates change only the text and progress bar.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A null url or no pending set counts as not pending.
     */
    final boolean isPending(String thisRemote) {
        return pendingUrls != null && thisRemote != null && pendingUrls.contains(thisRemote);
    }

    /**
     * The set is dropped once empty, so an idle service holds no set.
     */
    private void removePending(String thisRemote) {
        if (pendingUrls != null) {
            pendingUrls.remove(thisRemote);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * The set is created lazily on the first add.
     */
    private void addPending(String thisRemote) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(thisRemote);
    }

    /**
     * Example: two downloads raise the count to 2; the first finish lowers it to 1 and keeps the
     * notification, the second reaches 0, starts a save if there are changes and leaves the
     * foreground, removing the notification.
     */
    private void onDownloadFinished() {
        --activeDownloads;

        // Clamping to zero absorbs finishes for downloads that never raised the count, such as
        // current-file events for urls download() did not start.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Reports whether the map holds an entry at all, which can differ from isCached, the entry's
     * cached flag.
     */
    public final boolean isLoaded(String remote) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.contains(remote);
        }
        return result;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, so callers need not check for null.
     */
    public final CacheItem getItem(String remote) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(remote);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * Gives an empty string, not null, when there is no map.
     */
    public final String getItemPath(String remote) {
        String result;
        if (cacheMap != null) {
            result = cacheMap.getPath(remote);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Each of these setters silently does nothing when there is no map.
     */
    public final void setItemFlag(String remote, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(remote, cached);
        }
    }

    public final void setItemState(String remote, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(remote, status);
        }
    }

    public final void setProgress(String remote, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(remote, progress);
        }
    }

    /**
     * Example: "/music/a/song.mp3" gives "song.mp3" and "C:\a\song.mp3" gives "song.mp3"; a
     * backslash is looked for only when there is no forward slash, and a name with no separator
     * comes back unchanged.
     */
    private static String fileName(String path) {
        if (path == null) {
            return "";
        }
        int p = path.lastIndexOf('/');
        if (p < 0) {
            p = path.lastIndexOf('\\');
        }
        if (p >= 0) {
            path = path.substring(p + 1);
        }
        return path;
    }

    /**
     * Handles the updater's outcome for downloads that finished under another cache file name.
     * Only urls still pending count down the active downloads; SAVED also sends DOWNLOADED whether
     * or not the url was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.MohammedIrfanSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String remote = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.KEY");
                if (remote == null || remote.length() <= 0)
                    return;
                String path = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.PATH");
                boolean playFile = intent.getBooleanExtra("com.music.MohammedIrfanSongs.extra.AUTOPLAY", false);
                // A cancelled PendingIntent is ignored, so autoplay failing does not stop the
                // bookkeeping below.
                if (playFile) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.music.MohammedIrfanSongs.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (isPending(remote)) {
                    removePending(remote);
                    broadcastDownloaded(remote, path);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(remote, path);
                }
            } else if ("com.music.MohammedIrfanSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String remote = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.KEY");
                if (remote != null && remote.length() > 0 && isPending(remote)) {
                    removePending(remote);
                    onDownloadFinished();
                }
            } else if ("com.music.MohammedIrfanSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String remote = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.KEY");
                if (remote != null && remote.length() > 0 && isPending(remote)) {
                    removePending(remote);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Broadcasts naming a file other than savingFilename are ignored as stale. Each outcome clears
     * savingFilename so the next save of that name can start and then loads any queued file, but
     * only SAVED moves lastSaveTime, so after a cancel or error the changes stay pending.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.MohammedIrfanSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFilename))
                    return;
                // A change made while the saver was writing may not be in the file, so the save
                // counts from when it was started.
                lastSaveTime = saveStartTime;
                broadcastSaved(fileName);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    load(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.music.MohammedIrfanSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFilename))
                    return;
                broadcastCancelled(fileName);
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    load(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.music.MohammedIrfanSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFilename))
                    return;
                broadcastError();
                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    load(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    private void broadcastSaved(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.music.MohammedIrfanSongs.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles the loader's results. MERGE_AND_DELETE results fold another file into the current
     * map; ordinary results apply only to the current file or just release loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.MohammedIrfanSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0)
                    return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.MohammedIrfanSongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // lastChangeTime is stamped only when the merge took place, so the merged map
                    // is saved later.
                    if (mergeAndDelete(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFilename)) {
                    setCurrentFile(fileName, true);
                    if (fileName.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFilename = "";
                } else if (fileName.equals(loadingFilename)) {
                    loadingFilename = "";
                }
            } else if ("com.music.MohammedIrfanSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFilename))
                    return;
                broadcastCancelled(fileName);
                loadingFilename = "";
            } else if ("com.music.MohammedIrfanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.MohammedIrfanSongs.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing file found during a merge is recorded so wasNotFound reports it;
                    // no error is sent.
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.music.MohammedIrfanSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.music.MohammedIrfanSongs.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without a broadcast.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Events whose AUDIO_CACHE_FILENAME matches currentFilename are current; other events are
     * handled here only when the current map already holds the url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));
            if ("com.music.MohammedIrfanSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String thisRemote = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FROM_URI");
                // The url is added to pendingUrls even if download() did not add it, so the later
                // finish event also counts it off.
                if (thisRemote == null || thisRemote.length() <= 0 || (!isCurrent && !cacheMap.contains(thisRemote))) {
                    return;
                }
                final String path = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.TO_PATH");
                cacheMap.setStatus(thisRemote, CacheItem.Status.DOWNLOADING);
                addPending(thisRemote);
                broadcastDownloading(thisRemote, path);
            }
            // Starts a new if-chain; the actions are distinct strings, so at most one branch of
            // either chain runs per event.
            if ("com.music.MohammedIrfanSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String thisRemote = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FROM_URI");
                if (thisRemote != null && thisRemote.length() > 0) {
                    if (isCurrent || cacheMap.contains(thisRemote)) {
                        final String path = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.TO_PATH");
                        cacheMap.setCached(thisRemote, true);
                        cacheMap.setStatus(thisRemote, CacheItem.Status.DOWNLOADED);
                        boolean playFile = intent.getBooleanExtra("com.music.MohammedIrfanSongs.extra.AUTOPLAY", false);
                        if (playFile) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.music.MohammedIrfanSongs.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before removePending, since removing would make isPending false; a
                        // current-file download counts down even when it was not pending.
                        boolean pending = isCurrent || isPending(thisRemote);
                        removePending(thisRemote);
                        broadcastDownloaded(thisRemote, path);
                        if (pending) {
                            onDownloadFinished();
                        }

                    }
                    // A download stamped for another cache file is also passed to
                    // AudioCacheUpdater to be recorded there, even when the current map has no
                    // entry for it.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.TO_PATH");
                        startUpdater(audioCacheFilename, thisRemote, path, intent);

                    }
                }
            } else if ("com.music.MohammedIrfanSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String thisRemote = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FROM_URI");
                if (thisRemote == null || thisRemote.length() <= 0 || (!isCurrent && !cacheMap.contains(thisRemote))) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.music.MohammedIrfanSongs.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.music.MohammedIrfanSongs.extra.TOTAL_BYTES", 0);
                final String path = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.TO_PATH");
                final String filename = (path != null) ? fileName(path) : "";
                NotificationCompat.Builder builder = getNotificationBuilder();
                // Progress is shown as determinate; the notification keeps the foreground id, so
                // this update replaces the foreground notification's text and bar.
                builder.setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false);
                Notification notification = builder.build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.music.MohammedIrfanSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String thisRemote = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FROM_URI");
                if (thisRemote == null || thisRemote.length() <= 0 || (!isCurrent && !cacheMap.contains(thisRemote))) {
                    return;
                }
                // The entry ends CANCELLED and the count is given back, but no CANCELLED broadcast
                // is sent for a download.
                cacheMap.setStatus(thisRemote, CacheItem.Status.CANCELLED);
                if (isCurrent || isPending(thisRemote)) {
                    removePending(thisRemote);
                    onDownloadFinished();
                }
            } else if ("com.music.MohammedIrfanSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String thisRemote = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.FROM_URI");
                if (thisRemote == null || thisRemote.length() <= 0 || (!isCurrent && !cacheMap.contains(thisRemote))) {
                    return;
                }
                cacheMap.setStatus(thisRemote, CacheItem.Status.ERROR);
                String error = intent.getStringExtra("com.music.MohammedIrfanSongs.extra.ERROR_MESSAGE");
                // An empty or missing message falls back to the generic error broadcast without
                // the url.
                if (error != null && error.length() > 0) {
                    broadcastErrorMessage(thisRemote, error);
                } else {
                    broadcastError();
                }
                if (isCurrent || isPending(thisRemote)) {
                    removePending(thisRemote);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Sent only when the downloader reports it has started writing, unlike the QUEUED status set
     * by download().
     */
    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.music.MohammedIrfanSongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.FROM_URI", url);
        intent.putExtra("com.music.MohammedIrfanSongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

}
