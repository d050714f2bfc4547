/*
 * Runs playlist work on a background worker thread. LOAD reads a playlist file and checks its age.
 * EXPAND builds a new playlist from the current one plus track lists taken from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in the instance and in private shared preferences, so other components can poll it through
 * the static helpers, and outcomes are announced by local broadcasts. The loaded or expanded
 * playlist is kept in a static field shared with the rest of the process, and a CANCEL intent is
 * caught in onStartCommand before it is queued, so the worker can stop and report a cancelled
 * status.
 */
package net.melderio.djsoda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.melderio.djsoda.Playlist.PlaylistExpander;
import net.melderio.djsoda.Playlist.PlaylistExpander.ExpandState;
import net.melderio.djsoda.Playlist.PlaylistFile;
import net.melderio.djsoda.Playlist.PlaylistFile.FileState;

/**
 * As an IntentService, it handles intents one at a time on a single worker thread in arrival
 * order, while onStartCommand and the lifecycle callbacks run on the main thread.
 */
public class Audio477333_PlaylistManager extends IntentService
{
    /**
     * The worker sets this for each load or save, and the main thread reads it on cancel or
     * destroy; volatile makes the main thread see the latest object.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * A CANCEL intent writes this on the main thread, and the worker reads it between steps.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus. Broadcasts read it for their STATUS extra, and
     * onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Shared across service instances and with other components in the process. It is replaced
     * only after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio477333_PlaylistManager()
    {
        // IntentService uses this name for the worker thread it creates.
        super ("Audio477333_PlaylistManager");
    }

    static Intent createLoadIntent (Context context, String filename)
    {
        // An explicit intent aimed at this service, with no data URI. The max age is set to 0, so
        // loads started this way skip the staleness check instead of using the handler's default.
        Intent intent = new Intent (
                "net.melderio.djsoda.Audio477333.PlaylistManager.action.LOAD",
                null,
                context, Audio477333_PlaylistManager.class);
        intent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return (intent);
    }

    public static String getActionPrefix()
    {
        // Every action and broadcast string in this class starts with this prefix, followed by
        // "action." or "broadcast."; the extra keys do not share it.
        return ("net.melderio.djsoda.Audio477333.PlaylistManager.");
    }

    /**
     * Returns null when the load is cancelled, the file ends in FAILED, the playlist is stale, or
     * an exception occurs. FAILED and the exception paths set an error status here. After a
     * cancel the status stays LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs)
    {
        // Stays UNKNOWN unless a catch block below replaces it; it is only used after an
        // exception.
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                playlistFile.load (this, filename);
                if ((!playlistFile.isCancelled())
                    && (playlistFile.state != FileState.FAILED))
                {
                    // Example: now 5000 and a file timestamp of 2000 give an age of 3000, which
                    // passes a max age of 86400000. A timestamp later than now gives a negative
                    // age, which counts as stale unless the max age is zero or less.
                    long playlistAgeMillisecs = nowMillisecs - playlistFile.timestampMillisecs;
                    // A maximum age of zero or less accepts a playlist of any age.
                    if ((maxAgeMillisecs <= 0L)
                        || ((playlistAgeMillisecs >= 0L)
                            && (playlistAgeMillisecs <= maxAgeMillisecs)))
                    {
                        playlist = new Playlist (playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before the caller publishes it
                        // as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded (playlist);
                    }
                    else {setStatus(PlaylistStatus.STALE);}
                }
                else if (!playlistFile.isCancelled()) {setStatus (PlaylistStatus.ERROR_LOADING);}
                // Every path without an exception returns here, so the status-setting below runs
                // only after an exception.
                return (playlist);
            }
            catch (FileNotFoundException e) {errorStatus = PlaylistStatus.NOT_FOUND;}
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Example: a missing file throws FileNotFoundException, which is caught before its
            // IOException supertype and records NOT_FOUND; any other IOException records
            // ERROR_LOADING.
            setStatus(errorStatus);
        }
        return (playlist);
    }

    static PlaylistStatus readStatus (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same private preferences file that setStatus writes, so any component with a
        // Context can see the worker's progress. valueOf throws IllegalArgumentException if the
        // stored string is not a constant name.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences ("net.melderio.djsoda.Audio477333.PlaylistManager", MODE_PRIVATE);
        if ((sharedPreferences != null)
            && sharedPreferences.contains ("STATUS"))
        {status = PlaylistStatus.valueOf (sharedPreferences.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));}
        return (status);
    }

    private void broadcastPlaylistSaved (String filename)
    {
        // Sent only after save returns without an exception.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast (broadcastIntent);
    }

    private void broadcastError (String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
        // The STATUS extra comes from the status field, so each caller sets the status first. The
        // filename and playlist ID are added only when known.
        broadcastIntent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {broadcastIntent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.FILENAME", filename);}
        if (playlistId != null)
        {broadcastIntent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.PLAYLIST_ID", playlistId);}
        broadcastManager.sendBroadcast (broadcastIntent);
    }

    private void saveStatus (String key, PlaylistStatus status)
    {
        // commit writes synchronously on the worker thread, so the stored status is persisted
        // before the next step begins.
        SharedPreferences sharedPreferences = getSharedPreferences ("net.melderio.djsoda.Audio477333.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString (key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist (Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist (Playlist playlist, String filename)
    {
        // A null playlist (for SAVE, no current playlist) or a null or empty filename fails at
        // once without touching any file.
        if ((playlist == null) || (filename == null) || ("" .equals (filename)))
        {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError (filename, null);
        }
        else
        {
            setStatus (PlaylistStatus.SAVING);
            // Replaces any PlaylistFile left from a load, so onDestroy and CANCEL now act on this
            // save object.
            playlistFile = new PlaylistFile (playlist);
            if (playlistFile != null)
            {
                try {playlistFile.save (this, filename); setStatus (PlaylistStatus.SAVED); broadcastPlaylistSaved (filename);}
                catch (IOException e) {e.printStackTrace(); setStatus (PlaylistStatus.ERROR_SAVING); broadcastError (filename, null);}
            }
        }
    }

    /**
     * Keeps the in-memory status and the stored copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus (PlaylistStatus status) {this.status = status; saveStatus ("STATUS", status);}

    static Playlist getCurrentPlaylist() {return (currentPlaylist);}

    /**
     * These checks read the stored status, not the field, so they work from any component without
     * a service instance.
     */
    static boolean isExpanding (ContextWrapper contextWrapper) {return (readStatus (contextWrapper) == PlaylistStatus.EXPANDING);}

    static boolean isLoadingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus (contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding (ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus (contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because broadcasts are sent from onHandleIntent, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public void onDestroy()
    {
        // A load that is still pending or running is marked cancelled. A file is left alone while
        // the status is SAVING, so a write in progress is not cut off.
        if ((status != PlaylistStatus.SAVING)
            && (playlistFile != null)
            && ((playlistFile.state == FileState.PENDING)
                || (playlistFile.state == FileState.RUNNING)))
        {playlistFile.state = FileState.CANCELLED;}
        // An expansion still pending or running is asked to stop as well.
        if ((playlistExpander != null)
            && ((playlistExpander.state == ExpandState.PENDING)
                || (playlistExpander.state == ExpandState.RUNNING)))
        {playlistExpander.cancel();}
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        Playlist playlist;
        Intent broadcastIntent;
        // IntentService can pass a null intent here; it is ignored.
        if (intent == null) {return;}
        String action = intent.getAction();
        if ("net.melderio.djsoda.Audio477333.PlaylistManager.action.LOAD" .equals (action))
        {
            setStatus (PlaylistStatus.LOADING);
            String filename = intent.getStringExtra ("net.melderio.djsoda.PlaylistManager.extra.FILENAME");
            // The default applies only when the extra is absent; createLoadIntent always supplies
            // 0.
            long maxAgeMillisecs = intent.getLongExtra ("net.melderio.djsoda.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((filename == null) || ("" .equals (filename)))
            {
                setStatus (PlaylistStatus.ERROR_LOADING);
                broadcastError (filename, null);
                return;
            }
            // On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
            // after a cancel.
            playlist = loadPlaylist (filename, maxAgeMillisecs);
            // Any of the three cancel signals turns the result into CANCELLED_LOADING, even if a
            // playlist was built.
            if (cancelled
                || ((playlistFile != null) && playlistFile.isCancelled())
                || ((playlistExpander != null) && playlistExpander.isCancelled()))
            {
                setStatus (PlaylistStatus.CANCELLED_LOADING);
                broadcastError (filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast, so receivers that call getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast (broadcastIntent);
                }
            }
            else
            {
                broadcastIntent = new Intent();
                broadcastIntent.setAction ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                // Carries why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast (broadcastIntent);
            }
        }
        else if ("net.melderio.djsoda.Audio477333.PlaylistManager.action.EXPAND" .equals (action))
        {
            setStatus (PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist last loaded, expanded or set, not from anything
            // in the intent.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null)
            {
                setStatus (PlaylistStatus.ERROR_EXPANDING);
                broadcastError (null, null);
                return;
            }
            String currentPlaylistId = sourcePlaylist.id;
            String[] filesStringArray;
            String[] titlesStringArray;
            String[] descriptionsStringArray;
            String[] trackTypesStringArray;
            Resources resources;
            // A missing resource extra yields 0, which is not a valid resource ID, so
            // getStringArray throws Resources.NotFoundException for it.
            int filesStringArrayId = intent.getIntExtra ("net.melderio.djsoda.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesStringArrayId = intent.getIntExtra ("net.melderio.djsoda.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsStringArrayId = intent.getIntExtra ("net.melderio.djsoda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesStringArrayId = intent.getIntExtra ("net.melderio.djsoda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String playlistFilename = intent.getStringExtra ("net.melderio.djsoda.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename leaves the choice to the extra,
            // and savePlaylist then records ERROR_SAVING.
            boolean saveAfterExpanding =
                ("" .equals (playlistFilename))
                ? (false)
                : (intent.getBooleanExtra ("net.melderio.djsoda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            // Checked once before the expander is built, so a cancel that arrives earlier skips
            // the resource reads.
            if (cancelled)
            {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, sourcePlaylist.id);
                playlist = null;
                return;
            }
            else if ((sourcePlaylist != null)
                     && ((resources = getResources()) != null))
            {
                // The new playlist keeps the source's ID and name and copies its title,
                // description, subtitle and cover image; its tracks come from the four string
                // arrays.
                playlistExpander = new PlaylistExpander (sourcePlaylist.id, sourcePlaylist.name);
                if (playlistExpander != null)
                {
                    filesStringArray = resources.getStringArray (filesStringArrayId);
                    titlesStringArray = resources.getStringArray (titlesStringArrayId);
                    descriptionsStringArray = resources.getStringArray (descriptionsStringArrayId);
                    trackTypesStringArray = resources.getStringArray (trackTypesStringArrayId);
                    playlistExpander.title = sourcePlaylist.title;
                    playlistExpander.description = sourcePlaylist.description;
                    playlistExpander.subtitle = sourcePlaylist.subtitle;
                    playlistExpander.coverImage = sourcePlaylist.coverImage;
                    playlist = playlistExpander.addTracks (filesStringArray, titlesStringArray, descriptionsStringArray, trackTypesStringArray).build();
                }
                else {playlist = null;}
            }
            else {playlist = null;}
            // A cancel during addTracks or build is seen only here, after that work returns. The
            // result is dropped and currentPlaylist is left unchanged.
            if ((playlistExpander != null)
                 && playlistExpander.isCancelled())
            {
                setStatus (PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError (null, currentPlaylistId);
                return;
            }
            if (playlist != null)
            {
                setStatus (PlaylistStatus.EXPANDED);
                // The listener receives the expanded playlist. currentPlaylist is replaced by it
                // only afterwards.
                AudioService.onPlaylistExpanded (playlist);
                if (playlist != null)
                {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers see the expanded playlist through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra ("net.melderio.djsoda.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast (broadcastIntent);
                }
                // Saving runs in the same worker call, after the expanded broadcast, and sends its
                // own saved or error broadcast.
                if (saveAfterExpanding) {savePlaylist (playlist, playlistFilename);}
            }
            else {setStatus (PlaylistStatus.ERROR_EXPANDING); broadcastError (null, currentPlaylistId);}
        }
        else if ("net.melderio.djsoda.Audio477333.PlaylistManager.action.SAVE" .equals (action))
        {
            // savePlaylist sets SAVING again or replaces it with ERROR_SAVING, so this first call
            // only marks the request as started.
            setStatus (PlaylistStatus.SAVING);
            String filename = intent.getStringExtra ("net.melderio.djsoda.PlaylistManager.extra.FILENAME");
            savePlaylist (currentPlaylist, filename);
        }
        else if ("net.melderio.djsoda.Audio477333.PlaylistManager.action.CANCEL" .equals (action)) {return;}
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because in onHandleIntent it would wait
            // behind the work it should stop; the queued copy then does nothing.
            if ("net.melderio.djsoda.Audio477333.PlaylistManager.action.CANCEL" .equals (action))
            {
                cancelled = true;
                if (playlistFile != null)
                {playlistFile.state = FileState.CANCELLED;} // Signal that we want to cancel.
                if (playlistExpander != null)
                {playlistExpander.cancel();} // Signal that we want to cancel.
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancel checks.
                stopSelf();
            }
        }
        // The intent still goes to the superclass, which queues it for onHandleIntent.
        return (super.onStartCommand (intent, flags, startId));
    }
}
