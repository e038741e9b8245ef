/*
 * Runs playlist load, save and expand requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Callers start it with an action intent.
 * onHandleIntent dispatches on the action, loadPlaylist and savePlaylist wrap the helper objects'
 * I/O, and a successful result becomes the static current playlist that later service instances
 * share. Every step goes through setStatus, which writes the status to shared preferences so
 * readStatus and the is* checks can see it from other components. A CANCEL is caught early in
 * onStartCommand and flags the running loader or expander, and onHandleIntent checks those flags
 * once the work returns.
 */
package com.dormevel.com;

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

/**
 * An {@link IntentService} subclass for loading, saving, and expanding playlists in a background
 * thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Default staleness limit for loads: 24 hours, i.e. 86,400,000 ms. A load intent without
     * EXTRA_MAX_AGE_MILLISECS uses it.
     */
    private static final long LOAD_MAX_AGE_DEFAULT_MILLISECS = 24L* DateUtils.HOUR_IN_MILLIS;

    /**
     * Returned by getActionPrefix. The ACTION_ constants below spell the prefix out in full rather
     * than being built from it, so a change here alone leaves their values as they are.
     */
    private static final String ACTION_PREFIX = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.";

    /**
     * Command actions, matched with equals in onStartCommand and onHandleIntent. An intent whose
     * action matches none of them is ignored.
     */
    private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.action.CANCEL";

    /**
     * Extra names used both on command intents and on result broadcasts. FILENAME and PLAYLIST_ID
     * travel in both directions.
     */
    private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra. When it is absent the 24-hour default applies, and a value of 0 or
     * less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays for an expand. Each defaults to 0 when absent and is
     * passed straight to getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not empty; see saveAfterExpanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Put on LOADED and EXPANDED broadcasts and on expand errors; load and save errors carry the
     * filename instead.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Holds the name() of a PlaylistStatus constant, on NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions, sent through the local broadcaster with CATEGORY_DEFAULT. A load request
     * always ends in exactly one of LOADED, NOT_LOADED or ERROR.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * SAVED comes only from broadcastSaved. An expand that also saves sends EXPANDED first, then
     * SAVED or ERROR.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Every failure and every cancellation goes out under this one action; the STATUS extra tells
     * them apart.
     */
    private static final String ACTION_ERROR = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file shared by the instance method persistStatus and the static readStatus. The
     * status lives under the single STATUS key.
     */
    private static final String SHARED_PREF_FILE_NAME = "com.example.audioplayer.Audioplayer_1604927662_205f25e1dd.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";

    // Hold a reference to this Service's broadcaster
    private LocalBroadcastManager broadcaster;

    // Status of this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded playlist outlives this service instance. The IntentService stops itself
     * once its queue is empty, and a later intent gets a new instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Helpers for the current or latest job. They are volatile because onStartCommand and
     * onDestroy read and flag them on the main thread while onHandleIntent uses them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Checked before an expand starts and after a load returns.
     */
    private volatile boolean cancelled;

    /*
     * Set and get current playlist.
     */
    static void setCurrentPlaylist(Playlist list) {
        // Static and unsynchronized. It is written from the worker thread after a successful load
        // or expand and read through getCurrentPlaylist.
        currentPlaylist = list;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * IntentService needs a no-argument constructor here; the name passed to super is used for the
     * worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a broadcast LocalBroadcastManager instance
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a running load, or a save while status is not
        // SAVING, is marked cancelled.
        if (status!=PlaylistStatus.SAVING) {
            if (playlistLoader!=null) {
                if (playlistLoader.state == Playlist.PlaylistLoader.State.LOADING
                        || playlistLoader.state == Playlist.PlaylistLoader.State.SAVING) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        // An expander that is still preparing or expanding is always flagged, whatever the status,
        // unlike the loader above.
        if (playlistExpander!=null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.State.PREPARING
                    || playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING) {
                playlistExpander.setCancelled();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread, unlike onHandleIntent. A CANCEL therefore takes effect at once
     * instead of waiting behind the running load or expand. The cancelled flag then stays set for
     * the rest of this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before the helpers are flagged, so onHandleIntent still sees the
                // cancellation when no helper exists yet.
                cancelled = true;
                if (playlistLoader!=null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander!=null) {
                    playlistExpander.setCancelled();
                }
                // Asks the service to stop, which leads to onDestroy. The job on the worker thread
                // is not interrupted by this call, so its outcome rests on the flags set above.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted as LOADING before any validation, so isLoading is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default, while createLoadIntent always puts 0
                // and so disables the check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_DEFAULT_MILLISECS);

                // A missing or empty filename fails at once with ERROR_LOADING. broadcastError
                // leaves the filename extra out when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still at
                // LOADING when the loader reports cancellation.
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // The load counts as cancelled if a CANCEL arrived or either helper reports
                // cancellation. In that case it is reported as an error even if a playlist was
                // read.
                if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (newPlaylist!=null) {
                    if (newPlaylist!=null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Installed only on this path, so a stale, missing, failed or cancelled
                        // load keeps the previous current playlist.
                        setCurrentPlaylist(newPlaylist);
                        // Add the filename and playlistId to the broadcast intent
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                        // Send the intent
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    Intent resultIntent = new Intent();
                    // Puts the status into the Intent
                    resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, e.g. STALE or NOT_FOUND, so
                    // receivers can tell why nothing was loaded.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(resultIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. With a null playlist or
                // filename it moves straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Saves whichever playlist is current when this intent's turn comes. Intents are
                // handled one at a time, so any load or expand queued earlier has finished by
                // then.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field. It is the source of the expand, and its id
                // is used in error broadcasts.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding so that error and cancel broadcasts carry the id of
                // the source playlist, not the result's.
                String currentPlaylistId = currentPlaylist.playlistId;

                Playlist newPlaylist = null;

                int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expanding. A null filename gets past
                // this check, but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL handled before this intent stops the expand before any resources are
                // read or an expander is made.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.playlistId);
                    return;
                }
                else if(currentPlaylist==null) {
                    // Should never come here!!!
                }
                else {
                    Resources res = getResources();
                    if (res!=null) {

                        // Each request makes a new expander and stores it in the field, so
                        // onStartCommand and onDestroy always flag the most recent one.
                        playlistExpander  = new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.library);

                        if (playlistExpander!=null) {
                            String[] files = res.getStringArray(fileNamesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copies the cover art, library path, album arts and track types of
                            // the current playlist into the expander before expanding.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.coverAlbumArt = currentPlaylist.coverAlbumArt;
                            expander.libraryPath = currentPlaylist.libraryPath;
                            expander.albumArts = currentPlaylist.albumArts;
                            expander.trackTypes = currentPlaylist.trackTypes;

                            newPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .getNewPlaylist();
                        }
                    }
                }

                // Checked first, so a cancellation during the expand wins over a non-null result.
                // That result is then dropped and never becomes current.
                if ((playlistExpander!=null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else if (newPlaylist!=null) {
                    // EXPANDED is persisted before AudioService hears of the new playlist and
                    // before it becomes current.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist, which becomes the current one below.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist!=null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(newPlaylist);
                        // Add the playlistId to the broadcast intent
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
                        // Send the intent
                        broadcaster.sendBroadcast(resultIntent);
                    }
                    // Saves only after the expanded playlist is installed and broadcast, so a
                    // failed save still leaves the expansion in place.
                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED is not the final status when saving follows.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Reached when the expander produced no playlist or getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Helper method to load the Playlist.  Encapsulates try-catch.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        // Stored in the field before loading so that a CANCEL or onDestroy arriving mid-load can
        // flag this loader.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader!=null) {
            try {
                long readDateTime = System.currentTimeMillis();
                // A FileNotFoundException from the load becomes NOT_FOUND and any other
                // IOException becomes ERROR_LOADING. Otherwise the outcome is read from the
                // loader's state below.
                playlistLoader.load(this, filename);

                // A cancelled or FAILED load returns null. A cancelled one leaves the status for the
                // caller to report; a FAILED one is an ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
                    if (playlistLoader.state == Playlist.PlaylistLoader.State.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // Age is measured from the time just before reading. A saved time later than
                    // that gives a negative age, which counts as stale.
                    long loadDateAge = readDateTime - playlistLoader.savedDateTime;
                    // A maxAgeMillisecs of 0 or less turns the age check off. For example, read at
                    // 100,000,000 and saved at 10,000,000 gives an age of 90,000,000. That is
                    // above the 86,400,000 default, so the result is STALE and null is returned.
                    if (maxAgeMillisecs > 0L && (loadDateAge < 0L || loadDateAge > maxAgeMillisecs)) {
                        // Loaded file is stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Built from the loader's data only after the file has passed the age
                        // check.
                        newPlaylist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller installs the playlist as current
                        // or broadcasts LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on every path except FRESH.
        return newPlaylist;
    }

    /**
     * Helper method to save the Playlist.  Encapsulates try-catch.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING. Only success returns early.
        if (playlistToSave!=null && filename!=null && !"".equals(filename)) {
            // Set again because an expand followed by a save reaches here with the status at
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field with a loader built from the playlist. While the status is
            // SAVING, onDestroy leaves it alone.
            playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
            if (playlistLoader!=null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for invalid input and for a failed write. The error carries the filename,
        // which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the Service's status and persists it to SharedPreferences, so any Activity
     * can read it at any time.
     *
     * @param newStatus the new status
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The volatile field is updated first, so broadcastError, which reads it, reports this
        // value.
        status = newStatus;
        // Persist status
        persistStatus(SHARED_PREF_STATUS, status);
    }
    private void persistStatus(final String preferenceName, final PlaylistStatus newStatus) {
        // Opened on every call. MODE_PRIVATE limits the file to this app.
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPref!=null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor!=null) {
                editor.putString(preferenceName, newStatus.name());
                // commit writes synchronously, so readStatus from another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Static, so it works from any ContextWrapper such as an Activity. Returns UNKNOWN when no
     * status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPref!=null) {
            if (sharedPref.contains(SHARED_PREF_STATUS)) {
                String statusName = sharedPref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                persistedStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return persistedStatus;
    }

    /**
     * These checks read the persisted value, so they report the last status written even after the
     * service has stopped. For example, a process that ended mid-load leaves LOADING stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING covers both explicit saves and the save that may follow an expand.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent that makes this service load the given file, whatever its age.
     *
     * @see IntentService
     */
     static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 makes the load skip the staleness check.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast the intent to send the filename, after successfully saving a playlist to disk
     */
    private void broadcastSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the filename to the broadcast intent
        resultIntent.putExtra(EXTRA_FILENAME, filename);

        // Send the intent
        broadcaster.sendBroadcast(resultIntent);
    }
    /**
     * The status extra is whatever status holds when this is called, so callers set the status
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the status to the broadcast intent
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        // Add the filename to the broadcast intent
        if (filename!=null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        // Add the playlistId to the broadcast intent
        if (playlistId!=null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Send the intent
        broadcaster.sendBroadcast(resultIntent);
    }

    /**
     * All action strings, both commands and broadcasts, start with this prefix. Extra names do
     * not.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
