/*
 * Shows one playlist in a RecyclerView under a control bar, and drives playback by sending intents
 * to AudioService while reading its state through a binding. The playlist is built from
 * string-array resources or, when expandable, is loaded, expanded and saved by
 * Audio477333_PlaylistManager. That manager returns the playlist through a static slot and a local
 * broadcast. A binding to AudioCacheService lets CacheSyncTask match each track's cache status
 * against the files on storage and against the player. onStart binds both services and registers
 * three receivers, and onStop saves, cancels, unbinds and unregisters. Ringtone-type requests pass
 * a write-settings check and a storage permission request before SetRingtoneService starts.
 */
package net.melderio.djsoda;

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
import android.content.res.Resources;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

public class Audio477333 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnCreateTrackMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Position of this class in the activity_000_classes array, found in onCreate by comparing
     * full class names; it stays -1 if no entry matches. The share fallbacks pass it to
     * ActivityTitles.getTitle.
     */
    int activityIndex = -1;
    // TRACK CONTEXT MENU
    private static final int TRACK_RINGTONE_GROUP = 1;
    /**
     * Context-menu group ids name the action, while each item's id carries the track index.
     * onCreateTrackMenu adds only the info, ringtone, notification, alarm and share groups.
     * onContextItemSelected also dispatches on the play, stream, cache, queue, stop-queue, pause,
     * stop, rewind and delete groups.
     */
    private static final int TRACK_NOTIFICATION_GROUP = 2;
    private static final int TRACK_ALARM_GROUP = 3;
    private static final int TRACK_SHARE_GROUP = 4;
    private static final int TRACK_INFO_TASK_GROUP = 6;
    private static final int TRACK_PLAY_GROUP = 14;
    private static final int TRACK_STREAM_GROUP = 15;
    private static final int TRACK_CACHE_GROUP = 11;
    private static final int TRACK_CACHE_QUEUE_GROUP = 12;
    private static final int TRACK_CACHE_QUEUE_STOP = 13;
    private static final int TRACK_CACHE_DELETE_GROUP = 19;
    private static final int TRACK_PAUSE_GROUP = 16;
    private static final int TRACK_STOP_GROUP = 17;
    private static final int TRACK_REWIND_GROUP = 18;
    // PERMISSIONS
    private static final int REQUEST_WRITE_SETTINGS_RINGTONE_PERMISSION = 1;
    /**
     * Codes 1 to 3 serve as the runtime permission request code and as pendingPermissionCode.
     * handleStoragePermission and onRequestPermissionsResult both map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_WRITE_SETTINGS_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_SETTINGS_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone-type request.
     */
    private static final int REQUEST_WRITE_SETTINGS_CHANGE = 50;
    /**
     * Carry one ringtone-type request across the explanation dialog, the settings screen and the
     * permission prompt. A value of -1 means nothing is pending, and every cancel, denial or
     * completion path resets both fields to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    // DIALOGS
    private static final int DIALOG_TRACK_INFO_SHOW = 2;
    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once and onPrepareDialog
     * fills it on every showDialog call.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // PLAYER
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast, so quick repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting ARGB colors for the control icons; applyColors replaces both from the theme or from
     * the toolbar swatch.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. Several checks
     * compare it with the no_track string to decide whether a new title may overwrite it, and it
     * is saved with the instance state.
     */
    private String statusText;
    // SERVICE BINDING
    private boolean serviceBound = false;
    /**
     * True once bindService has been called for the player, before the connection callback
     * arrives. It keeps onStart from binding twice and lets onStop unbind a binding that has not
     * connected yet.
     */
    private boolean bindRequested = false;
    // MENU
    private boolean ringtoneMenuEnabled = true;
    /**
     * Switches for the per-track context menu entries; onCreateTrackMenu and onContextItemSelected
     * both check them.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share action in the options menu, separately from shareMenuEnabled, which
     * covers the per-track share entry.
     */
    private boolean shareOptionEnabled = true;
    // TRACK INFO
    boolean showingTrackInfo;
    /**
     * Text shown in the track info dialog, written by showTrackInfo and read in onPrepareDialog.
     * It is saved with the instance state so the dialog can be rebuilt after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while the progress dialog is in use.
     * Saved as a parcelable so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Stream URL whose last metadata fetch returned null or empty metadata. isNewFailedUrl
     * compares against it so the same stream shows empty info at once instead of fetching again.
     */
    volatile String lastFailedUrl;

    /**
     * Player binding. On connect it refreshes the controls, starts the blink if this playlist is
     * paused, reconciles the playlists, then plays any requested track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // If already playing this playlist and we're paused, start blinking.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            // If the service holds no playlist, it receives ours. If it holds an equal one, we
            // adopt the service's instance so the current index and state match what is playing.
            // Otherwise the service keeps playing its other playlist untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // Update adapter.
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    // The adapter must show the adopted instance too, or its rows would reflect
                    // the replaced copy.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An autoplay index from the launching intent wins over playFirstOnConnect. Both
                // are cleared so the track is started only once, even if setupPlaylistAdapter runs
                // later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            // Icons are refreshed here because a shuffle or repeat mode saved before the service
            // connected must now also match the bound service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // PLAYLIST
    private AudioService audioService;
    /**
     * Set only to false in the shown code; when false, setupPlaylistAdapter returns early unless
     * an autoplay index is pending.
     */
    private boolean playFirstOnConnect;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private Playlist playlist;

    // CACHE SERVICE
    private boolean cacheServiceBound;
    /**
     * Cache service reference, valid between onServiceConnected and onServiceDisconnected of
     * cacheConnection. Several methods fall back to startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi loader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Local broadcasts from the audio service and the playlist manager.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recent sync task; onStop cancels it so it doesn't report results to a stopped
     * activity.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cache binding. On connect it switches the service to this activity's cache file, asks
     * AudioCacheLoader to merge an older per-activity file, and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            // If using new filename, switch over.
            String newFilename = "audio_cache.dat";
            // When a cache is already open under another non-empty name, that cache is registered
            // and saved under its old name before switching. If the open cache has no name, the
            // switch passes true instead. If no cache is open, it switches with false.
            if (newFilename.length() > 0) {
                if (audioCacheService.currentCache != null) {
                    if (!newFilename.equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null
                                || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.setCurrentFile(newFilename, true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentFileName,
                                    audioCacheService.currentCache);
                            audioCacheService.save(
                                    audioCacheService.currentFileName);
                            audioCacheService.setCurrentFile(newFilename, false);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(newFilename, false);
                }
            }

            // If using an old cache file, merge that into our new one and delete the old file.
            // Older cache file for this activity. AudioCacheLoader merges it into the current file
            // and deletes it, unless it does not exist or is already the current file.
            String oldFileName = "Audio477333_cache.dat";
            // The merge only runs when the old file exists and is not already the current file;
            // otherwise nothing is started.
            if (oldFileName.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, oldFileName)
                    && !oldFileName.equals(audioCacheService.currentFileName)) {
                // Merge.
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("net.melderio.djsoda.extra.FILENAME", oldFileName);
                intent.putExtra("net.melderio.djsoda.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }
            // The sync needs both the cache service and the playlist, so it is also started from
            // PlaylistManagerReceiver; whichever arrives last starts a sync that can do work.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader is dropped with the connection because it belongs to the cache service
            // session.
            loader = null;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink while playback is paused. startBlink posts it through the timer's handler and
     * resetBlink stops it and shows the label again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });
    // Updates the seek bar and time every second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Posts itself again one second later only while the service reports playing, so the
            // loop ends by itself on pause or stop; refreshPlayerUi restarts it.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 means the player has none. ProgressBar clamps the -1 to its
                    // minimum, and the label shows "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeUtils.formatTime(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Next visibility state the blink runnable applies: true shows the label, false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the main thread with the activity, so task callbacks post dialog work through it
     * onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private View trackInfoView;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none.
     * onServiceConnected or setupPlaylistAdapter consumes it, whichever first has both a playlist
     * and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Lowercases the type and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null or empty messages are ignored. The Toast is created lazily with empty text and then
     * reused for every message.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio477333.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; if the layout lacks it, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the saved state and later no_track checks
     * see the newest title even without a view. playTrack and onStop clear trackTitleView to force
     * a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // The adapter may report a negative index for a row without a position; such selections
        // are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        // Analytics.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // With no playlist or an out-of-range index, the menu stays empty. Each item is added with
        // the track index as its id, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // Track info.
        AudioItem item = playlist.getItem(trackIndex);
        // The info entry and the item title as header appear only when the item exists; otherwise
        // a generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_TASK_GROUP, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone.
        if (ringtoneMenuEnabled && hasTelephony()) {
            // Ringtone is offered only on devices with a phone type, since startSetRingtone
            // refuses TYPE_RINGTONE without telephony anyway.
            menu.add(TRACK_RINGTONE_GROUP, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        // Notification.
        if (notificationMenuEnabled) {
            menu.add(TRACK_NOTIFICATION_GROUP, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        // Alarm.
        if (alarmMenuEnabled) {
            menu.add(TRACK_ALARM_GROUP, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        // Share.
        if (shareMenuEnabled) {
            menu.add(TRACK_SHARE_GROUP, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio477333_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is scanned in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only for a writable mount; CacheSyncTask also accepts a read-only mount because it only
     * checks that files exist.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Settings.System.canWrite exists only from API 23; before that the permission is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * If the options menu is not built yet, no menu item exists to hold the spinner. The request
     * is then remembered in startProgressWhenReady, and onCreateOptionsMenu calls this method
     * again.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build won't start a
     * spinner for finished work.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The running guard keeps a second copy of the blink runnable from being posted, which would
     * double the toggling.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    // All ringtone and tone functions also check for permission.

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the pending request, then asks the user. OK opens the system write-settings
        // screen for this package with REQUEST_WRITE_SETTINGS_CHANGE, and onActivityResult
        // continues with handleStoragePermission. Cancel, back or any other button clears the
        // pending values.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.melderio.djsoda"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CHANGE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts, e.g. TYPE_ALARM gives the
     * alarm_sound string. Any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, returns false. A
     * missing TelephonyManager returns true so a later step reports the failure.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true; // Let something else fail.
        }
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second gate after write settings. It records the pending request; if storage permission is
     * already granted, it maps the code to a sound type and starts at once. Otherwise it requests
     * the permission, first through an explanation dialog when the platform asks for a rationale,
     * and the grant arrives in onRequestPermissionsResult.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                // Show an explanation first; the permission is requested from the dialog.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionCode is read here rather than the
                                        // requestCode parameter; both hold the same value unless
                                        // another request replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                                Audio477333.this,
                                                new String[]{Manifest.
                                                        permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: code 2 with the permission granted starts TYPE_NOTIFICATION for trackIndex.
            // An unknown code starts nothing but still clears the pending values.
            switch (requestCode) {
                case REQUEST_WRITE_SETTINGS_RINGTONE_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_SETTINGS_NOTIFICATION_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_SETTINGS_ALARM_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in this order, that storage is mounted, the playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is wanted only on a phone. The first failure shows
     * a toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
     * reports through SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Get from server and set.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.melderio.djsoda.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.melderio.djsoda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.melderio.djsoda.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Core gate for the UI: service broadcasts, seeking and the play/pause display act only when
     * the service's playlist equals the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Resolves a cache-relative path through the service and checks the file. Returns false
     * without a bound service or with a null or empty path. CacheSyncTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Fixed-name preferences file holding REPEAT_MODE and PLAYLIST_MODE. saveListPosition uses
     * getPreferences instead, which is a file per activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.melderio.djsoda.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, using 0 when none qualifies (RecyclerView.NO_POSITION),
     * plus the playlist's player state and current index. commit writes synchronously before
     * onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);
                    // Also save the player state and current track.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 if none was saved; called each time setupPlaylistAdapter
     * installs a playlist.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * The saved preference wins. Because a missing key yields OFF, the playlist, service and OFF
     * fallbacks below are used only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved value, which defaults to SEQUENTIAL, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Gets the saved repeat mode, or null if there are no preferences.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Gets the saved shuffle mode, or null if there are no preferences.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Pushes the mode to the service, the local playlist, the icon and the preferences, so every
     * later getRepeatMode returns it. A null or empty message, as from the options menu, shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the local playlist first, then gives the service playlist the same mode and order.
     * This keeps the list on screen and the playback sequence in step when both playlists hold the
     * same tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy shuffle order if sizes match.
                boolean copied = false;
                // The order is copied when the service playlist is empty or has the same count.
                // Example: 10 local tracks and 10 in the service copies the order; 12 in the
                // service makes it shuffle on its own.
                if (playlist != null) {
                    if (playlist.shuffleOrder != null) {
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
                            // A new list is created so the two playlists never share one mutable
                            // order.
                            servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                            copied = true;
                        }
                    }
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds an empty playlist skeleton with the fixed id, modes and activity class and hands it
     * to the manager through its static slot before starting it. The intent passes the resource
     * array ids, the JSON file name and a save-after flag. The spinner stops when
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.melderio.djsoda.Audio477333.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio477333_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio477333/playlist_908086_591227_477333";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist p = expander.build();
        Audio477333_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("net.melderio.djsoda.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio477333_track_files);
        intent.putExtra("net.melderio.djsoda.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio477333_track_titles);
        intent.putExtra("net.melderio.djsoda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio477333_track_descriptions);
        intent.putExtra("net.melderio.djsoda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio477333_track_types);
        intent.putExtra("net.melderio.djsoda.PlaylistManager.extra.FILENAME", "Audio477333_playlist.json");
        intent.putExtra("net.melderio.djsoda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Icon.
        startRefreshAnimation();
    }

    /**
     * The manager decides from maxAgeMillis whether the saved JSON file is usable. It answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.melderio.djsoda.Audio477333.PlaylistManager.action.LOAD",
                null, this, Audio477333_PlaylistManager.class);
        intent.putExtra("net.melderio.djsoda.PlaylistManager.extra.FILENAME",
                "Audio477333_playlist.json");
        intent.putExtra("net.melderio.djsoda.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.melderio.djsoda.Audio477333.PlaylistManager.action.SAVE",
                null, this, Audio477333_PlaylistManager.class);
        intent.putExtra("net.melderio.djsoda.PlaylistManager.extra.FILENAME", "Audio477333_playlist.json");
        // Save current playlist.
        Audio477333_PlaylistManager.setCurrentPlaylist(playlist);
        // The playlist must be placed in the manager's static slot before the service starts,
        // since the save action reads it from there.
        startService(intent);
    }

    /**
     * Creates the adapter on first use or swaps in the new playlist, restores the scroll position,
     * then decides whether to start playback for a pending autoplay index or playFirstOnConnect.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Nothing starts until both the playlist and the service exist; the pending index then
        // waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist). Example: the service is
                // paused on this same playlist, so nothing restarts, yet autoPlayTrack is still
                // cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending index or playFirstOnConnect, the method returns here and
                // leaves both flags as they are.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * The current index is moved even when nothing plays, so the list highlights the choice.
     * Playback needs an adapter item at that index and a service. recyclerView must be set.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null
                && audioService != null) {
            // The service gets this playlist before the play intent, so the index in the intent
            // refers to these tracks.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("net.melderio.djsoda.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi treat the title as unset and
            // fetch the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind. The UI
            // refresh then comes from onServiceConnected instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * The drawable shows repeat-one or repeat, and the tint shows whether repeat is active: OFF
     * ends with indicatorColor, while ONE_TRACK and ALL_TRACKS end with defaultIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = defaultIconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the dimmer indicatorColor. SHUFFLE keeps the
     * drawable and only switches to defaultIconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = defaultIconColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The seek bar is looked up again each time because onStop clears it. When the service isn't
     * playing this playlist, every control is reset to an idle state and the list is redrawn so no
     * row appears active.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Play status.
            if (audioService.hasTrack()) {
                // Duration and position share one unit, so the bar's max and progress line up
                // directly.
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when none is set or it still shows
                // no_track, so a title from a broadcast is not replaced by an older one.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeUtils.formatTime(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeUtils.formatTime(totalTime));
                } else {
                    setTotalTimeText("0:00");
                }
                // Restart progress updates if it's supposed to be playing.
                if (audioService.isPlaying()) {
                    // Restarts the one-second progress loop, which stops by itself once playback
                    // ends.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each refresh. Only user drags seek the player, and
            // only while this playlist is playing; the label follows the thumb in any case.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeUtils.formatTime(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True for a non-null URL other than the last failed one. A null URL gives false, so the info
     * dialog shows empty metadata without fetching.
     */
    private boolean isNewFailedUrl(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * status counts only when this playlist is the one playing. When both buttons exist, exactly
     * one is visible: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean status) {
        boolean playing = isPlayingThisPlaylist();
        if (status && playing) {
            status = true;
        } else {
            status = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (status) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (status) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs the label to be known. Stops the timer and makes the label visible, since the blink
     * may have left it hidden.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // LISTENERS
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index given in onCreateTrackMenu; -1 marks an item that
        // belongs to the superclass. The group id selects the action.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Ringtone, notification and alarm share one chain: write-settings permission, then
            // storage permission, then startSetRingtone. Each step saves its pending state for the
            // asynchronous return.
            case TRACK_RINGTONE_GROUP:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_SETTINGS_RINGTONE_PERMISSION,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_SETTINGS_RINGTONE_PERMISSION, trackIndex);
                    }
                }
                return true;
            case TRACK_NOTIFICATION_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_SETTINGS_NOTIFICATION_PERMISSION,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_SETTINGS_NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                return true;
            case TRACK_ALARM_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_SETTINGS_ALARM_PERMISSION,
                                trackIndex);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_WRITE_SETTINGS_ALARM_PERMISSION, trackIndex);
                    }
                }
                return true;
            case TRACK_SHARE_GROUP:
                if (shareMenuEnabled) {
                    int stringId = 0;
                    Intent i = null;
                    // Builds the share text from the item's details. If that text is empty, it
                    // falls back to "listening to" plus the activity title. A missing playlist or
                    // item shows an error toast instead.
                    if (this.playlist != null) {
                        AudioItem ai = this.playlist.getItem(trackIndex);
                        if (ai != null) {
                            String message = buildListeningText(ai);
                            // Prepare intent.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, activityIndex));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            stringId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        stringId = R.string.error_no_playlist;
                    }
                    if (i != null) {
                        // Start sharing activity.
                        startActivity(i);
                    } else {
                        // Error.
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // fetch.
            case TRACK_INFO_TASK_GROUP: {
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(trackIndex);
                    if (ai != null) {
                        this.pendingItem = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            return true;
            // Queues a download that starts playback when it finishes. The play intent carries the
            // track index, player type 0, playlist id, manager action prefix and title. It also
            // carries a PendingIntent that reloads the playlist file, so the service can rebuild
            // the playlist.
            case TRACK_CACHE_GROUP:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // PendingIntents that differ only in extras would otherwise resolve to the
                        // same one, carrying stale extras.
                        int requestCode = RequestCodes.next();
                        String trackName = ai.title;

                        Intent playIntent =
                                new Intent("net.melderio.djsoda.audio.action.PLAY",
                                        null, this, AudioService.class);
                        playIntent.putExtra("net.melderio.djsoda.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.melderio.djsoda.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null) {
                            playIntent.putExtra("net.melderio.djsoda.extra.PLAYLIST_ID",
                                    this.playlist.id);
                        }
                        playIntent.putExtra("net.melderio.djsoda.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio477333_PlaylistManager.getActionPrefix());
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("net.melderio.djsoda.extra.TITLE", trackName);
                        }
                        // Intent to load the playlist.
                        Intent intent = Audio477333_PlaylistManager.createLoadIntent(
                                this, "Audio477333_playlist.json");
                        playIntent.putExtra("net.melderio.djsoda.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise a
                            // DOWNLOAD intent carries the URI and the autoplay intent to the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(ai.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("net.melderio.djsoda.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.melderio.djsoda.extra.FROM_URI",
                                        ai.uri);
                                downloadIntent.putExtra("net.melderio.djsoda.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.melderio.djsoda.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            // Analytics.
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Same eligibility as the cache group, a downloadable non-stream item, but queued
            // without autoplay.
            case TRACK_CACHE_QUEUE_GROUP:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(trackIndex);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri);
                        } else {
                            Intent intent = new Intent("net.melderio.djsoda.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.melderio.djsoda.extra.FROM_URI", ai.uri);
                            intent.putExtra("net.melderio.djsoda.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            // Cancels only a track whose cache status is QUEUED or DOWNLOADING. FileDownloader
            // receives the URI, a timestamp and the cache file name. It needs the cache service
            // bound.
            case TRACK_CACHE_QUEUE_STOP:
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem ai = this.playlist.getItem(trackIndex);
                    if (ai != null) {
                        String fromUri = ai.uri;
                        if (audioCacheService.currentCache != null && fromUri != null && fromUri.length() > 0) {
                            CacheItem.Status status = audioCacheService.currentCache.getStatus(fromUri);
                            if (status == CacheItem.Status.QUEUED
                                    || status == CacheItem.Status.DOWNLOADING) {
                                Intent intent = new Intent("net.melderio.djsoda.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("net.melderio.djsoda.extra.FROM_URI", fromUri);
                                intent.putExtra("net.melderio.djsoda.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("net.melderio.djsoda.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(intent);
                            }
                        }
                    }
                }
                return true;
            // Both groups go through playTrack.
            case TRACK_PLAY_GROUP:
            case TRACK_STREAM_GROUP:
                playTrack(trackIndex);
                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Acts only on the track that is current in the service's playlist, when that playlist
            // equals ours; for any other row nothing happens.
            case TRACK_PAUSE_GROUP:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSame(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case TRACK_STOP_GROUP:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSame(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // The current track seeks to 0 and also has its saved position reset. Any other track
            // only has its saved position reset, which needs the cache service. The list is
            // redrawn only when something changed.
            case TRACK_REWIND_GROUP:
                if (audioService != null && this.playlist != null) {
                    boolean success = false;
                    if (this.playlist.isSame(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(this.playlist.getUri(trackIndex), 0);
                        }
                        success = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(this.playlist.getUri(trackIndex), 0);
                        success = true;
                    }
                    if (success) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case TRACK_CACHE_DELETE_GROUP:
                if (this.playlist != null) {
                    AudioItem ai = this.playlist.getItem(trackIndex);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(ai.uri);
                        } else {
                            Intent intent = new Intent("net.melderio.djsoda.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.melderio.djsoda.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if writing is now allowed and both
        // pending values are set, the storage permission step follows. Otherwise the request is
        // dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_CHANGE:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the control bar. Play, pause and stop need the bound service. Previous and next
        // go to the service only while it plays this playlist; otherwise they just move the local
        // cursor and redraw the list.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands our playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null)
                            ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.melderio.djsoda.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.melderio.djsoda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Analytics.
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.MoveReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and confirms the new mode with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates and wires the controls, sets up the list, finds activityIndex, restores saved
        // state and reads the autoplay extra. It then builds the playlist from resources, asks the
        // manager to load it, or waits for a manager job already running.
        Intent intent;
        boolean showingTrackInfoTask = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Toolbar title.
        setToolbarTitle(R.string.Audio477333_activity_title);
        // Control buttons.
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. NO_ID keeps the inflated layout's own
        // id, which onToolbarSwatchReady looks up as R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons are looked up once.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; later code dereferences recyclerView without null
        // checks.
        recyclerView = findViewById(R.id.recycler);
        // Use this if changes in content don't alter the layout size of the recyclerView.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Each entry is prefixed with the package name plus a dot and compared with this class's
        // full name. The first match gives the index.
        if (activityIndex == -1) {
            // Find ourself in the list of activities.
            final String[] classNames =
                    getResources().getStringArray(R.array.activity_000_classes);
            final String myClassName = this.getClass().getName();
            final String prefix = getPackageName() + ".";
            for (int i = 0, n = classNames.length; i < n; ++i) {
                String className = prefix + classNames[i];
                if (myClassName.equals(className)) {
                    activityIndex = i;
                    break;
                }
            }
        }
        // Restore state from bundle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read under the same key that onSaveInstanceState writes.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means the info progress dialog was open; that turns off the
            // cached-playlist path below.
            showingTrackInfoTask = (pendingItem != null);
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
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Retrieve autoplay action from intent from notification.
        intent = getIntent();
        if (intent != null) {
            // A notification may pass a track to start at once; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file and any other is built straight from resources. When it is busy, only the flags and
        // spinner are set, and the playlist arrives by broadcast.
        if (!Audio477333_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean useCache = true;
                if (showingTrackInfo || showingTrackInfoTask) {
                    useCache = false;
                }
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before widening.
                // Restoring an info dialog passes 0 instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
                if (!useCache) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Resource-built playlists use the same fixed id as expanded ones, so isSame
                // comparisons with the service can match them.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio477333/playlist_908086_591227_477333";
                expander.state = Playlist.PlaylistExpander.ExpandState.RESOURCES;
                Resources res = getResources();
                String[] files = res.getStringArray(R.array.Audio477333_track_files);
                String[] titles = res.getStringArray(R.array.Audio477333_track_titles);
                String[] descs = res.getStringArray(R.array.Audio477333_track_descriptions);
                String[] types = res.getStringArray(R.array.Audio477333_track_types);
                expander.setTracks(files, titles, descs, types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                this.playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            // After recreation these flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion keeps its spinner across recreation; the PLAYLIST_EXPANDED
            // broadcast stops it.
            if (Audio477333_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Update ad.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // Records the current display rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyColors to derive the icon colors from the toolbar theme, until a toolbar
        // swatch supplies a text color.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog once. The progress dialog's cancel stops the fetch and
        // removes the dialog so the next showDialog builds a fresh one. The info dialog inflates
        // its view here and leaves the content to onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel task.
                        if (infoTask != null) {
                            // Cancelling with interrupt stops the task; pendingItem is cleared so
                            // the fetch is not resumed after recreation.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            // OK and cancel both clear showingTrackInfo, so a later recreation won't reopen the
            // dialog.
            case DIALOG_TRACK_INFO_SHOW: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                AlertDialog alert = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                dialog = alert;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is forced into the toolbar with its icon, or removed. The refresh item
        // is kept only when needRefreshAction is set, and it starts any spinner deferred by
        // startRefreshAnimation.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater to the superclass with the extra flag set to false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped. The binding itself was
        // already released in onStop, and the service keeps running.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles list navigation, refresh, repeat and shuffle choices, share and stop. Repeat
        // choices need a playlist. Shuffle choices leave consumed false, so the superclass also
        // gets them.
        String message;
        Intent intent;
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so setupPlaylistAdapter can restore it after
                // the expanded playlist replaces the adapter's data.
                saveListPosition();
                expandPlaylist();
                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                message = "";
                // While the service has a track, the share text is "listening to" plus its
                // now-playing text, followed by the item's URI when that is a web URL. Otherwise
                // it is built from the local current item.
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, statusText);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isWebUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += ai.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildListeningText(playlist.getCurrentItem());
                    }
                }
                // Fallback when neither source produced text: the activity title from
                // ActivityTitles.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the list position and player state each time the screen leaves the foreground.
        super.onPause();
        saveListPosition();
        // Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
        // here.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the progress dialog, picks the fetch for pendingItem: a live stream uses
        // StreamInfoTask unless its URL already failed, an asset uses AssetInfoTask on a file
        // descriptor, and anything else uses FileInfoTask. Each fetch ends in showTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem mItem = this.pendingItem;
                if (mItem != null) {
                    if (mItem.type.isLiveStream()) {
                        // A stream URL that already failed skips the network and shows empty info
                        // straight away.
                        if (isNewFailedUrl(mItem.uri)) {
                            this.pendingItem = mItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    // Null or empty metadata records the URL as failed, so the
                                    // next request for it skips the fetch.
                                    if (metadata == null || metadata == StreamMetadata.empty()) {
                                        // So we don't ask for it again.
                                        lastFailedUrl = mItem.uri;
                                    }
                                    showTrackInfo(mItem, metadata);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{mItem.uri});
                        } else {
                            showTrackInfo(mItem, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingItem = mItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(mItem, metadata);
                            }
                        };
                        if (mItem.isAsset()) {
                            // Handle assets.
                            AssetInfoTask task = new AssetInfoTask(listener);
                            // infoTask is set before execute so cancelling the progress dialog can
                            // reach the task at once.
                            infoTask = task;
                            try {
                                String fromUri = mItem.uri;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
                                // null or empty folder gives "a.mp3". playlist must be non-null
                                // here.
                                String assetPath =
                                        (playlist.folder != null
                                                && !"".equals(playlist.folder))
                                                ? playlist.folder + "/" + fromUri
                                                : fromUri;
                                AssetFileDescriptor fd =
                                        getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(mItem, StreamMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Handle regular files.
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{mItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after the fetch was cancelled, the dialog
                    // is removed in a posted runnable so the removal runs after preparation
                    // finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_SHOW: {
                // The title always gets a value, using track_has_no_title when it is empty. Each
                // optional section — artist, album, year, stream status, description — shows its
                // heading, divider and text only when its text is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title, must always be present.
                    TextView titleView =
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String s = trackInfoTitle;
                        if (s == null || s.length() == 0) {
                            s = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(s);
                    }
                    // Artist.
                    String s;
                    View headingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView =
                            trackInfoView.findViewById(R.id.artist_text);
                    s = trackInfoArtist;
                    if (s != null && s.length() != 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Album.
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    s = trackInfoAlbum;
                    if (s != null && s.length() != 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Year.
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    s = trackInfoYear;
                    if (s != null && s.length() != 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast.
                    headingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    s = trackInfoShoutcast;
                    if (s != null && s.length() != 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // Description.
                    headingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView =
                            trackInfoView.findViewById(R.id.description_text);
                    s = trackInfoDescription;
                    if (s != null && s.length() != 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(s);
                            textView.setVisibility(View.VISIBLE);
                            // Restoring the saved scroll offset is posted so it runs after layout,
                            // when the scroll view knows its content height.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item in each submenu that matches the current mode, read through
        // getShuffleMode and getRepeatMode so it agrees with the saved preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int id = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = submenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // An unexpected mode falls through to OFF, so id is always assigned.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemToCheck = submenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Continues the ringtone-type request with pendingTrackIndex once the permission is
        // granted; a denied or empty result starts nothing.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_SETTINGS_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_SETTINGS_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the superclass, so a stale
        // request can't be replayed.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return to a stopped screen, an expandable playlist is refreshed based on the
        // manager's last recorded status. EXPANDED expands again, SAVED reloads with a one-day
        // limit (24 × 60 × 60 × 1000 = 86,400,000 ms), and other statuses do nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio477333_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 1 day (24 hours)
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every field that onCreate reads back under the same keys. The info dialog's
        // scroll offset is read from the view only while that dialog is shown, and otherwise is
        // not written, so onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);
        View v;
        // Only an active fetch stores the item, so its presence tells onCreate that the progress
        // dialog was open.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastFailedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Reads the player type preference. Binds the player with a START intent unless a bind is
        // already pending, and binds the cache service. Registers the three local receivers.
        // Finally refreshes the controls, since broadcasts sent while stopped were missed.
        super.onStart();

        // Get stream / download preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.melderio.djsoda.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.melderio.djsoda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Connect to the cache service.
        if (!cacheServiceBound) {
            // bindService returns whether binding began, which is stored directly as the bound
            // flag so onStop knows whether to unbind.
            cacheServiceBound = bindService(new Intent("net.melderio.djsoda.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // UI listener.
        if (audioServiceReceiver == null) {
            // Player broadcasts for state, now-playing text, position, track change and errors;
            // AudioServiceReceiver handles them only while this playlist is playing.
            IntentFilter filter = new IntentFilter(
                    "net.melderio.djsoda.broadcast.STATE_CHANGED");
            filter.addAction("net.melderio.djsoda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.melderio.djsoda.broadcast.POSITION_CHANGED");
            filter.addAction("net.melderio.djsoda.broadcast.TRACK_CHANGED");
            filter.addAction("net.melderio.djsoda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Success and error results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.melderio.djsoda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.melderio.djsoda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Results of the load, save and expand requests sent to Audio477333_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Update UI in case the broadcast was missed.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the sync task, releases both bindings and all three receivers, then drops cached views
        // and stops the spinner. onStart re-creates all of these.
        super.onStop();
        // Save current playlist.
        if (playlistExpandable) {
            if (!Audio477333_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache sync task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the audio service, also when it has not connected yet.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind still in progress, which is why bindRequested is
            // checked too.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // UI listener.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Don't exit Audio; Let the service run.
        trackTitleView = null;
        // Cleared so refreshPlayerUi and the receivers look up fresh views after a restart.
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means the swatch has no vibrant color; the controls then keep their background but
        // still take the new text color.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    private void applyColors(int color) {
        // -1 derives the icon color as the contrast color of the toolbar theme's primary color;
        // any other value is used as given. The shuffle and repeat indicators get a dimmed
        // variant, which the mode icons use for the off state.
        int flatToolbarTheme = 0;
        if (color == -1) {
            flatToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (flatToolbarTheme != 0) {
                int colorPrimary = ThemeUtils.getThemePrimaryColor(this, flatToolbarTheme);
                defaultIconColor = ThemeUtils.getContrastColor(colorPrimary);
            }
        } else {
            defaultIconColor = color;
        }
        // indicatorColor defaults to the icon color when the theme has no toolbar_theme attribute.
        indicatorColor = defaultIconColor;
        flatToolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (flatToolbarTheme != 0) {
            int colorPrimary = ThemeUtils.getThemePrimaryColor(this, flatToolbarTheme);
            indicatorColor = ThemeUtils.getDimmedColor(colorPrimary, defaultIconColor);
        }
        // Tints every control and text view in the bar with the full icon color, except shuffle
        // and repeat, which start with the dimmed color.
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(defaultIconColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(defaultIconColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(indicatorColor,
                    PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(defaultIconColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String buildListeningText(AudioItem item) {
        // Build text.
        String message = "";
        // Example: title "Song", album "A", artist "B" and no year give "Song (A, B)"; a web URL
        // appends its URI after a space. Without a title the URI alone is used. The result is then
        // put into the listening_to format, so a null item yields that format with an empty
        // string.
        if (item != null) {
            String title = item.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                String albumName = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Album, artist and year each join the parentheses only when non-empty, separated
                // by ", ", in that order.
                if (hasAlbumName || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbumName) {
                        title += albumName;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                message = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                message = item.uri;
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * May be called from a task callback, so all dialog work is posted to the UI handler. infoTask
     * and pendingItem are cleared first, so a recreated activity won't restart the fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With real metadata the title gets the now-playing text after a blank line,
                    // and the stream block lists status, listeners, peak, maximum and bitrate.
                    // Otherwise only the item title is shown.
                    if (info != null && info != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getNowPlaying().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getNowPlaying();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero streamStatus shows the online label, zero shows offline.
                        trackInfoShoutcast =
                                getString(info.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These sections are cleared so values from an earlier track don't appear;
                    // only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog because onPrepareDialog fills
                    // the view only when it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_SHOW);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs a CacheSyncTask once the cache service is connected and the playlist is there.
     */
    private void startCacheSync() {
        // Needs both the cache service and the playlist; each caller may arrive first, so the call
        // is repeated from both places. cacheTask keeps only the newest task for onStop to cancel.
        if (audioCacheService != null && playlist != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Reads the activity's playlist and services off the main thread, compares every track's cache
     * record with the files and the player, and returns a Boolean telling whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio477333 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Becomes true whenever a cache record is modified, so onPostExecute redraws the list
            // only when needed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // A read-only mount still counts, because the checks below only test that cached
                // files exist.
                String state = Environment.getExternalStorageState();
                boolean mExternalStorageAvailable;
                if (Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    // We can read the media
                    mExternalStorageAvailable = true;
                } else {
                    mExternalStorageAvailable = false;
                }
                // Queued downloads are resubmitted only while the storage checker reports caching
                // enabled.
                boolean diskEnabled = StorageChecker.isEnabled();
                if (activity.audioService != null) {
                    // The player's current item matters only when the service plays this playlist;
                    // otherwise a placeholder is used, and the isThisPlaylist checks below keep it
                    // from marking any track current.
                    boolean isThisPlaylist =
                            activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (isThisPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    // The loop checks isCancelled each step so onStop's cancel ends a long scan
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrent = false;
                        // URIs are normalized and compared ignoring case, so two spellings of the
                        // same path match.
                        if (current != null && item.uri != null && current.uri != null) {
                            String path = AudioItem.normalizeUri(item.uri);
                            String currentPath = AudioItem.normalizeUri(current.uri);
                            isCurrent = path.equalsIgnoreCase(currentPath);
                        }
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A record flagged as cached with a missing file loses the flag. A
                            // DOWNLOADED record without the flag is flagged when its file exists,
                            // and otherwise drops back to NONE.
                            if (cacheItem.cached) {
                                if (!(mExternalStorageAvailable
                                        && activity.cachedFileExists(cacheItem.path))) {
                                    // Missing.
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (mExternalStorageAvailable
                                        && activity.cachedFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    // Missing.
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // A QUEUED record is queued again because the download queue may not
                            // have survived. A PLAYING or STREAMING record for any track but the
                            // player's current one becomes STOPPED.
                            if (diskEnabled && status == CacheItem.Status.QUEUED) {
                                // Queued while the cache is enabled, so queue it again.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING
                                    || status == CacheItem.Status.STREAMING)
                                    && (!isThisPlaylist || !isCurrent)) {
                                // Marked as playing, but this item isn't, so mark it stopped.
                                activity.audioCacheService.setItemStatus(
                                        fromUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // For the current track the cache status mirrors the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if (isThisPlaylist && isCurrent) {
                            // Update cache status based on the player.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        fromUri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only file presence is reconciled, using the same rules as
                    // above; playback statuses are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                if (mExternalStorageAvailable
                                        && activity.cachedFileExists(cacheItem.path)) {
                                    continue;
                                }
                                // Missing.
                                activity.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (mExternalStorageAvailable
                                        && activity.cachedFileExists(cacheItem.path)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheItem.Status.NONE);
                                }
                            }
                            // Reached only when a record was actually modified; unchanged records
                            // leave through continue above.
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A cancelled task changes nothing on screen; otherwise the whole list redraws so row
            // cache indicators refresh.
            if (!isCancelled() && (Boolean) o) {
                // If any changes, prompt UI to refresh all items.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the control bar from player broadcasts. Everything is skipped unless the service's
     * playlist equals the one shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All of this applies only if we're seeing the same playlist that's playing in the service.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.melderio.djsoda.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("net.melderio.djsoda.extra.STATE");
                intent.getIntExtra("net.melderio.djsoda.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a State name.
                AudioService.State state = AudioService.State.valueOf(playState);
                switch (state) {
                    default:
                        break;
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time, so the bar reflects the coming track before it plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and clears a real title to an empty string while
                    // leaving no_track in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole bar, which also restarts the progress loop, and
                    // stops any blink.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }
                // The list redraws after every state change so the playing row's indicator
                // follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.melderio.djsoda.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek bar and time.
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int seekPosition =
                            intent.getIntExtra("net.melderio.djsoda.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeUtils.formatTime(seekPosition));
                }
                return;
            }
            if ("net.melderio.djsoda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.melderio.djsoda.extra.NOW_PLAYING_TEXT");
                // An empty title becomes no_track. A real title arriving while the player is
                // stopped is replaced by an empty string whenever a title is already showing.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                // Clear it if something else set it.
                                trackTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
                return;
            }
            if ("net.melderio.djsoda.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
                return;
            }
            // Error text replaces the track title; a missing message leaves the title as it is.
            if ("net.melderio.djsoda.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.melderio.djsoda.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.melderio.djsoda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.melderio.djsoda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts the playlist the manager publishes in its static slot after a load or expansion. A
     * failed load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // playlist shown until now. It is true when the service has no playlist or an
                // equal one.
                boolean playingOriginal =
                        (audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSame(playlist)));
                // The saved modes are read first and pushed onto the new instance, so a freshly
                // loaded playlist keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio477333_PlaylistManager.getCurrentPlaylist();
                // Use the manager's instance of the playlist.
                if (current != null) {
                    // Only a non-null manager playlist is adopted; otherwise the current one
                    // stays.
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merge the data that may have changed.
                    mergeLoaded(current);
                    // Rebuilds the list and handles any pending autoplay with the new instance.
                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted playlist, with its modes, is saved back through the manager.
                    savePlaylist();
                    // The service follows the new instance only if it was playing the previous one
                    // or nothing, so playback of another playlist is not disturbed.
                    if (playingOriginal) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    startCacheSync();
                    refreshPlayerUi();
                    // If already playing this playlist and we're paused, start blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved file, so the tracks are fetched again through expansion.
            if ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption steps as a load, but without saving again, since expansion was asked
            // to save, and without refreshing the bar; the spinner stops even when no playlist was
            // published.
            if ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOriginal =
                        (audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio477333_PlaylistManager.getCurrentPlaylist();
                // Use the manager's instance of the playlist.
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merge the data that may have changed.
                    mergeLoaded(current);
                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingOriginal) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    startCacheSync();
                }
                stopRefreshAnimation();
                return;
            }
            if ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only ERROR_EXPANDING has handling; valueOf throws for an unknown status name.
            if ("net.melderio.djsoda.Audio477333.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("net.melderio.djsoda.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }

        /**
         * Makes the service play from the new playlist instance. If its playlist matches, the
         * player's current track is located in the new list, the cursor moves there and the player
         * state is copied. A service without a playlist simply gets the new one.
         */
        private void mergeLoaded(Playlist current) {
            if (audioService != null && current != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.beginMerge();
                    boolean samePlaylist = true;
                    // Two distinct instances count as the same only when source, id, title,
                    // folder, modes, activity class, items and shuffle order all compare equal.
                    if (playlist != servicePlaylist) {
                        if (playlist instanceof Playlist) {
                            Playlist oldPlaylist = playlist;
                            if (!ObjectUtils.areEqual(servicePlaylist.source, oldPlaylist.source)
                                    || !ObjectUtils.areEqual(servicePlaylist.id, oldPlaylist.id)
                                    || !ObjectUtils.areEqual(servicePlaylist.title, oldPlaylist.title)
                                    || !ObjectUtils.areEqual(servicePlaylist.folder, oldPlaylist.folder)
                                    || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, oldPlaylist.shuffleMode)
                                    || !ObjectUtils.areEqual(servicePlaylist.updateMode, oldPlaylist.updateMode)
                                    || !ObjectUtils.areEqual(servicePlaylist.repeatMode, oldPlaylist.repeatMode)
                                    || !ObjectUtils.areEqual(servicePlaylist.activityClassName,
                                    oldPlaylist.activityClassName)
                                    || !ObjectUtils.areEqual(servicePlaylist.items, oldPlaylist.items)
                                    || !ObjectUtils.areEqual(servicePlaylist.shuffleOrder,
                                    oldPlaylist.shuffleOrder)) {
                                samePlaylist = false;
                            }
                        } else {
                            samePlaylist = false;
                        }
                    }
                    // Neither field-equal nor isSame means the service plays some other playlist,
                    // so it is left alone.
                    if (samePlaylist || servicePlaylist.isSame(current)) {
                        // Find the player's current track in the new playlist.
                        int i = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if the new list has the same item
                        // there. Example: a track inserted earlier shifts the playing item from 3
                        // to 4, so index 3 fails and the scans below find 4.
                        if (i == -1 || !AudioItem.same(
                                current.getItem(i), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            i = -1;
                            if (currentItem != null) {
                                if (current.items != null) {
                                    int count = current.items.size();
                                    for (int j = 0; j < count; j++) {
                                        // First an equals match, then a case-insensitive URI
                                        // match, so an item whose other fields changed is still
                                        // found by its path.
                                        if (currentItem.equals(current.items.get(j))) {
                                            i = j;
                                            break;
                                        }
                                    }
                                }
                                if (i == -1) {
                                    String path = currentItem.uri;
                                    if (current.items != null && path != null) {
                                        int count = current.items.size();
                                        for (int j = 0; j < count; j++) {
                                            AudioItem item = current.items.get(j);
                                            if (path.equalsIgnoreCase(item.uri)) {
                                                i = j;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Without a valid match the cursor of the new playlist stays where it was.
                        if (current.isValidIndex(i)) {
                            // Move the cursor.
                            current.setCurrentIndex(i);
                        }
                    } else {
                        return;
                    }
                    // The new instance takes the player's state so the list shows the playing or
                    // paused track correctly.
                    current.playerState = audioService.getState();
                }
                // The service plays from this instance from now on; the retry count restarts with
                // it.
                audioService.setPlaylist(current);
                audioService.retryCount = 0;
            }
        }
    }
}
