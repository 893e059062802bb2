/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records its progress
 * through setStatus, which keeps a volatile copy and writes the same value to shared preferences,
 * so other components can poll it through the static readStatus helpers. The active playlist lives
 * in a static field that a successful load or expand replaces and a save reads. Cancel requests
 * are handled on the main thread in onStartCommand, which flags the serializer or expander that
 * the worker thread checks after each long step. An expand can chain straight into a save in the
 * same call.
 */
package com.music.MohammedIrfanSongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio502249_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so the constants below can be appended; the preferences file name is this
     * prefix with that last dot removed.
     */
    protected static final String PREFIX = "com.music.MohammedIrfanSongs.Audio502249.PlaylistManager.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * These extra keys are used both on incoming intents and on outgoing broadcasts, so receivers
     * read the filename, playlist id and status under the same names.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.MohammedIrfanSongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.music.MohammedIrfanSongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.music.MohammedIrfanSongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.music.MohammedIrfanSongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.music.MohammedIrfanSongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.MohammedIrfanSongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.music.MohammedIrfanSongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.music.MohammedIrfanSongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.MohammedIrfanSongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PREF_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives any one service instance and is shared with code that calls
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing in this class sets it back to false, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields rather than locals so a cancel arriving on the main thread can reach the
     * object the worker thread is using.
     */
    private volatile Playlist.Expander expander = null;
    private volatile Playlist.Serializer serializer = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio502249_PlaylistManager() {
        super("Audio502249_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra the handler would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio502249_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from setStatus as enum
     * names, so valueOf finds them, while any other string would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            return status;
        }
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any intent is handled, since every branch of
        // onHandleIntent ends in a broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, because serializer is reused for the save.
        // Only a pending or running load or expand is cancelled.
        if (status != PlaylistStatus.SAVING &&
            serializer != null &&
            (serializer.state == Playlist.Serializer.State.PENDING ||
             serializer.state == Playlist.Serializer.State.RUNNING)) {
            serializer.state = Playlist.Serializer.State.CANCELLED;
        }
        if (expander != null &&
            (expander.state == Playlist.Expander.State.PENDING ||
             expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        long maxAgeMillis;
        String filename;

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so observers see LOADING and
                // then ERROR_LOADING for an empty or missing name.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result; the expander check also counts an expander
                    // left cancelled by an earlier expand in this instance.
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced before sending, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, or still LOADING when the serializer ended FAILED
                        // without an exception.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once so the rest of the branch works on one playlist even if the static
                // field is reassigned meanwhile.
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // All four ids must name string-array resources; a missing extra gives 0,
                    // which is not a valid resource id.
                    int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it and
                    // reports ERROR_SAVING; an empty filename turns the save off here.
                    boolean saveAfterExpanding = !"".equals(filenameAfterExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the long expand so CANCEL or onDestroy
                            // can cancel it mid-run.
                            expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);
                            String[] trackFiles = res.getStringArray(trackFilesResId);
                            String[] trackTitles = res.getStringArray(trackTitlesResId);
                            String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Playback state is copied so the expanded playlist keeps the old
                            // index, repeat, shuffle and position.
                            expander.currentIndex = oldPlaylist.currentIndex;
                            expander.repeat = oldPlaylist.repeat;
                            expander.shuffle = oldPlaylist.shuffle;
                            expander.position = oldPlaylist.position;
                            newPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the old playlist before the static field
                        // points at the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs synchronously on this worker thread, so the status moves
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filenameAfterExpanding);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded or expanded yet, savePlaylist finds null and the
                // status becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing more to do here in the handler
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = Playlist.Serializer.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load finished and the file is fresh; stale, not found,
     * failed, cancelled and I/O error cases all return null with the status set to match.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long currentTimestamp;
        Playlist playlist = null;
        // The serializer field holds both load and save serializers, and onDestroy and CANCEL act
        // on whichever one is current.
        serializer = new Playlist.Serializer();
        try {
            // Taken before loading, so the age is measured from when the request started rather
            // than when reading ended.
            currentTimestamp = System.currentTimeMillis();
            serializer.load(this, filename);
            if (serializer.isCancelled() || serializer.state == Playlist.Serializer.State.FAILED) {
                // cancelled or failed
            } else {
                // With a max age of one day (86,400,000 ms) and a file stamped 90,000,000 ms
                // earlier, the age exceeds the limit and the result is STALE; a negative age,
                // meaning a stamp later than now, is also stale, and a max age of 0 or less skips
                // the check.
                long fileAge = currentTimestamp - serializer.timestamp;
                if (maxAgeMillis > 0 &&
                    (fileAge < 0 ||
                     fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(serializer, this, (byte)0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Success returns early after the saved broadcast; a null playlist, a null or empty filename,
     * or an I/O failure all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        DataOutputStream output;

        if (playlist != null &&
            filename != null &&
            !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load serializer in the field, so a later cancel or onDestroy acts on
            // this save.
            serializer = new Playlist.Serializer(playlist);
            try {
                serializer.state = Playlist.Serializer.State.RUNNING;
                output = null;
                try {
                    // MODE_PRIVATE replaces any existing file of this name in the app's private
                    // storage.
                    output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    serializer.write(output);
                    serializer.state = Playlist.Serializer.State.DONE;
                } catch (IOException e) {
                    serializer.state = Playlist.Serializer.State.FAILED;
                    // Rethrown so the outer catch skips the success broadcast; the finally block
                    // still flushes and closes the stream first.
                    throw e;
                } finally {
                    if (output != null) {
                        // close runs even if flush throws; an exception from either one reaches
                        // the outer catch and gives ERROR_SAVING even though the state was already
                        // DONE.
                        try {
                            output.flush();
                        } finally {
                            output.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for this instance; commit writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set it first; a null filename or id is left out of the
     * broadcast instead of being sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
