/*
 * Lists the current playlist's songs, each row with a second line for its cache status, and starts
 * playback, downloads, deletions and track-info reads from taps and each row's context menu.
 * onCreate registers one local receiver for playlist and cache broadcasts, binds AudioCacheService
 * and starts a playlist load. Every broadcast and the service connection end in refresh, which
 * rebuilds the adapter from the manager's current playlist. Track info shows progress dialog 3
 * while tags are read. One of the nested callbacks then fills the six trackInfo fields, composes
 * the text and opens dialog 2.
 */
package com.music.MohammedIrfanSongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The main screen: lists the playlist's songs with their cache status, plays a tapped song, and
 * offers Download, Delete and Track info in a row's menu.
 */
public class Audio502249 extends ListActivity {
    /**
     * The app file the playlist is loaded from; expand passes the same name, so an expanded
     * playlist is saved where the next start looks for it.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The cache file the bound service is pointed at; AudioService looks up the cache map by this
     * same name, so both work on one map.
     */
    static final String CACHE_FILENAME = "audio_cache";
    private static final String PLAYLIST_ID = "songs";
    /**
     * Actions for the cache service are built as prefix + "action." + name and its broadcasts as
     * prefix + "broadcast." + name.
     */
    private static final String AUDIO_CACHE_PREFIX = "com.music.MohammedIrfanSongs.AudioCache.";
    private static final String STATE_TRACK_INFO = "trackInfo";
    private static final int MENU_DOWNLOAD = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_TRACK_INFO = 3;

    /**
     * The last HTML page that a stream answered with instead of audio.
     */
    String lastBadHtml;
    /**
     * composeTrackInfo reads these six in this order and pairs each with the label at the same
     * index of track_info_labels.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Decides whether onSaveInstanceState keeps trackInfoText; the nested callbacks set it when
     * they open dialog 2.
     */
    boolean showingTrackInfo;
    /**
     * Starts empty so dialog 2 always has a non-null message; after recreation it holds the text
     * saved under STATE_TRACK_INFO.
     */
    private String trackInfoText = "";
    /**
     * Null until onServiceConnected and again after a disconnect; cacheStatus and readTrackInfo
     * test it and fall back to no status or the tag-less path.
     */
    private AudioCacheService cache;
    private ArrayAdapter<AudioItem> adapter;
    private TextView nowPlaying;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist: an empty one is made and expanded from the song arrays.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // expand installs an empty playlist, so the refresh below shows an empty list
                // until the filled playlist arrives with another broadcast.
                expand();
            }
            // Any playlist or cache event rebuilds the rows, which also redraws every row's cache
            // status.
            refresh();
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on the service's binder being a LocalBinder of AudioCacheService.
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            cache.setCurrentFile(CACHE_FILENAME, true);
            // Rows drawn before the connection showed no status because cache was null; this
            // redraws them.
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The default matches the field's initial value, so a bundle without the key changes
            // nothing.
            trackInfoText = savedInstanceState.getString(STATE_TRACK_INFO, "");
        }
        setContentView(R.layout.main);
        nowPlaying = findViewById(R.id.now_playing);
        // The two-line row layout: text1 is set to the title and text2 to the cache status,
        // instead of the single toString text that ArrayAdapter would show.
        adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                AudioItem item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(cacheStatus(item));
                return row;
            }
        };
        setListAdapter(adapter);
        registerForContextMenu(getListView());

        IntentFilter filter = new IntentFilter();
        // AudioCacheSaver.answer adds CATEGORY_DEFAULT to every broadcast, and an intent matches a
        // filter only if the filter holds all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Three playlist-manager events and four cache events share one receiver, each as
        // "<prefix>broadcast.<ACTION>".
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(Audio502249_PlaylistManager.getPrefix() + "broadcast." + action);
        }
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED"}) {
            filter.addAction(AUDIO_CACHE_PREFIX + "broadcast." + action);
        }
        // The receiver is registered before the bind and the load start, so no answer to them can
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(Audio502249_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate's registration and binding before the activity goes away.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The text is saved only once track info has been shown, so a fresh screen restores to an
        // empty text.
        if (showingTrackInfo) {
            outState.putString(STATE_TRACK_INFO, trackInfoText);
        }
    }

    private void expand() {
        // An empty playlist made from PLAYLIST_ID and the app name becomes current before the
        // expand request is sent.
        Audio502249_PlaylistManager.setCurrentPlaylist(new Playlist.Expander(PLAYLIST_ID, getString(R.string.app_name)).build());
        // The four song arrays go by resource id; EXTRA_SAVE_AFTER_EXPANDING with
        // PLAYLIST_FILENAME asks for the result to be saved to the file onCreate loads from.
        startService(new Intent(Audio502249_PlaylistManager.getPrefix() + "action.EXPAND", null, this, Audio502249_PlaylistManager.class)
                .putExtra(Audio502249_PlaylistManager.EXTRA_FILES_RES_ID, R.array.song_files)
                .putExtra(Audio502249_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.song_titles)
                .putExtra(Audio502249_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.song_descriptions)
                .putExtra(Audio502249_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.song_types)
                .putExtra(Audio502249_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audio502249_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME));
    }

    private void refresh() {
        Playlist playlist = Audio502249_PlaylistManager.getCurrentPlaylist();
        // A null playlist leaves the list empty rather than showing stale rows.
        adapter.clear();
        if (playlist != null) {
            adapter.addAll(playlist.items);
        }
    }

    /**
     * Streams and an unbound cache show "", and a cached song shows the cached string. Any other
     * song shows the entry of cache_statuses at its status's ordinal.
     */
    private String cacheStatus(AudioItem item) {
        if (cache == null || item.isStream()) {
            return "";
        }
        if (cache.isCached(item.file)) {
            return getString(R.string.cached);
        }
        // For example, a song whose status is DOWNLOADING (ordinal 2) shows the third entry, so
        // cache_statuses must follow the order of CacheItem.Status.
        return getResources().getStringArray(R.array.cache_statuses)[cache.getItem(item.file).status.ordinal()];
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = adapter.getItem(position);
        // The row position doubles as the playlist index, since refresh fills the adapter with
        // playlist.items in order.
        startService(AudioService.createPlayIntent(this, position));
        if (item.isStream()) {
            // Only streams fetch metadata; its result reaches the now-playing line through
            // NowPlayingListener.
            new StreamMetadataTask(new NowPlayingListener(this, item)).execute(item.file);
        }
    }

    private void showNowPlaying(AudioItem item, ShoutcastInfo trackInfo) {
        nowPlaying.setText(item.title + ": " + trackInfo.title);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // A stream never ends, so it is not downloaded.
        if (!adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position).isStream()) {
            // Both cache actions go to AudioCacheService keyed by the song's URL.
            menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
            menu.add(0, MENU_DELETE, 0, R.string.delete);
        }
        menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu info gives the long-pressed row, which maps to the song in the same way as a
        // tap.
        AudioItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            case MENU_DOWNLOAD:
                startCacheAction("DOWNLOAD", item);
                return true;
            case MENU_DELETE:
                startCacheAction("DELETE", item);
                return true;
            case MENU_TRACK_INFO:
                readTrackInfo(item);
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    private void startCacheAction(String action, AudioItem item) {
        // The song URL travels as FROM_URI; the service answers with cache broadcasts that trigger
        // refresh.
        startService(new Intent(AUDIO_CACHE_PREFIX + "action." + action, null, this, AudioCacheService.class)
                .putExtra("com.music.MohammedIrfanSongs.extra.FROM_URI", item.file));
    }

    /**
     * Shows the progress dialog while the tags of the song's cached file are read.
     */
    private void readTrackInfo(AudioItem item) {
        // Each outcome below removes dialog 3 before doing anything else.
        showDialog(3);
        if (cache != null && cache.isCached(item.file)) {
            // Only a cached song has a local file with tags to read. Success goes to
            // TrackInfoFromTags and failure to TrackInfoError.
            new TrackInfoTask(new TrackInfoFromTags(this, item), new TrackInfoError(this)).execute(cache.getItemPath(item.file));
        } else {
            // Runs at once on the main thread, so dialog 3 is shown and removed in the same pass.
            new TrackInfoWithoutTags(this, item).run();
        }
    }

    /**
     * Drops the dialog of an earlier track, so that dialog 2 is built anew.
     */
    private void closeTrackInfo() {
        removeDialog(2);
    }

    /**
     * Null or empty values are skipped, so a song with only a title and description yields two
     * "label: value" lines. trim drops the final newline.
     */
    private void composeTrackInfo() {
        String[] labels = getResources().getStringArray(R.array.track_info_labels);
        String[] values = {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        trackInfoText = text.toString().trim();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is read only when the dialog is first built, which is why closeTrackInfo
            // removes dialog 2 before every showDialog(2).
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // An indeterminate spinner, since reading tags reports no progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the activity and the tapped stream so that the metadata can be shown against that
     * stream's title.
     */
    static final class NowPlayingListener implements StreamMetadataTask.PlaybackListener {
        final Audio502249 activity;
        final AudioItem item;

        NowPlayingListener(final Audio502249 audio, final AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackResult(final ShoutcastInfo trackInfo) {
            // The now-playing line reads "<song title>: <stream track title>".
            this.activity.showNowPlaying(this.item, trackInfo);
        }

        @Override
        public final void onError(final String html, final int code) {
            // Only codes -3 and ERROR_HTML keep the returned HTML in lastBadHtml; every other error
            // code is ignored.
            switch (code) {
                case -3:
                case StreamMetadataTask.ERROR_HTML:
                    this.activity.lastBadHtml = html;
                    break;
            }
        }
    }

    /**
     * Receives the tags read from a cached song's file.
     */
    static final class TrackInfoFromTags implements TrackInfoCallback {
        final Audio502249 activity;
        final AudioItem item;

        TrackInfoFromTags(final Audio502249 audio, final AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // All six track-info fields are rewritten before dialog 2 opens, so none keeps a previous
            // track's value.
            this.activity.removeDialog(3);
            this.activity.closeTrackInfo();
            this.activity.trackInfoTitle = item.title;

            // A null result still opens the dialog, with artist, album and year left blank.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }

            // Tags give no stream information, so this part stays blank.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.composeTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.refresh();
            this.activity.showDialog(2);
        }
    }

    /**
     * Used for streams and uncached songs, which have no local file to read; only the title and
     * the description are filled in.
     */
    static final class TrackInfoWithoutTags implements Runnable {
        final Audio502249 activity;
        final AudioItem item;

        TrackInfoWithoutTags(final Audio502249 audio, final AudioItem audioItem) {
            this.activity = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.closeTrackInfo();
            this.activity.refresh();
            this.activity.trackInfoTitle = item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = item.description;
            this.activity.composeTrackInfo();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Only dismisses the spinner and shows a toast; the earlier track-info text and dialog 2 stay
     * as they were.
     */
    static final class TrackInfoError implements Runnable {
        final Audio502249 activity;

        TrackInfoError(final Audio502249 audio) {
            this.activity = audio;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
