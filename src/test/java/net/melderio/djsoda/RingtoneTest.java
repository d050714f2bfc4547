/*
 * Tests cover setting a playlist track as the ringtone, notification or alarm sound from the
 * screen's long-press menu. They check the write-settings and storage checks, the dialog that
 * sends the user to system settings, and the refusals for a live stream or missing storage. When
 * setting succeeds, the track is copied into the type's public folder, inserted into MediaStore
 * and made the default. A receiver records each RINGTONE_SET or ERROR broadcast with its message,
 * and Host runs the service that each menu pick starts. Inserts are read from the content
 * resolver's log.
 */
package net.melderio.djsoda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Broadcast actions of the service. The error message travels in the extra named ERROR plus
     * "_MESSAGE".
     */
    private static final String SET = "net.melderio.djsoda.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "net.melderio.djsoda.SetRingtoneService.ERROR";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Group ids of the long-press menu items, one per sound type.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    /**
     * Track indexes, passed as the menu item's id.
     */
    private static final int ASSET = 0, WEB = 1, LIVE = 2;

    private Host host;
    private Audio477333 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void open() {
        // The app targets SDK 28, where MediaStore keeps the DATA it is given; Robolectric's fake
        // media provider follows later rules and refuses it, so inserts go to the resolver's log.
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = Robolectric.buildActivity(Audio477333.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing message prints as "null", so a success reads as SET followed by "
                // null".
                broadcasts.add(intent.getAction() + " "
                        + intent.getStringExtra(ERROR + "_MESSAGE"));
            }
        }, filter);
    }

    /** What the user allowed: changing system settings (an app op), and saving files. */
    private void permit(boolean settings, boolean storage) {
        // MODE_ERRORED stands for the user having refused the write-settings app op.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                settings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        }
    }

    /** Long-presses a track and picks a sound type from its menu. */
    private void choose(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // The handler is called directly. Any service it starts stays queued until host.run.
        activity.onContextItemSelected(item);
    }

    private List<InsertStatement> inserts() {
        return shadowOf(activity.getContentResolver()).getInsertStatements();
    }

    /**
     * The default of the type is the MediaStore entry last added, which is a copy of the track in
     * the type's public folder marked as that kind of sound, and RINGTONE_SET was sent.
     */
    private void assertSet(int type, String kind, String folder, long size) {
        // Only the newest insert is checked, so the helper also works after earlier sets in the
        // same test.
        InsertStatement insert = inserts().get(inserts().size() - 1);
        ContentValues values = insert.getContentValues();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        // The default URI is the inserted collection URI plus a numeric row id. Stripping the
        // trailing "/digits" leaves the collection to compare.
        assertEquals(insert.getUri().toString(), uri.toString().replaceFirst("/\\d+$", ""));
        assertTrue(values.getAsBoolean(kind));
        File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
        // The byte count shows the whole track was copied.
        assertEquals(size, copy.length());
        assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(SET + " null", broadcasts.get(broadcasts.size() - 1));
    }

    private void assertNothingSet() {
        assertTrue(inserts().isEmpty());
        assertTrue(broadcasts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void ringtoneFromAnAsset() {
        permit(true, true);
        choose(RINGTONE, ASSET);
        host.run();
        assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, 15846);
    }

    @Test
    public void notificationAndAlarmSounds() {
        permit(true, true);
        choose(NOTIFICATION, ASSET);
        host.run();
        // The notification and alarm sets each add their own insert, and each check reads the
        // newest one.
        assertSet(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, 15846);
        choose(ALARM, ASSET);
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS, 15846);
    }

    @Test
    public void asksForWriteSettingsFirst() {
        permit(false, true);
        choose(RINGTONE, ASSET);
        host.run();
        assertNothingSet();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button leads to the system's write-settings screen, started for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Permission is granted before the result comes back, so the retried request is allowed
        // through.
        permit(true, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertSet(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                Environment.DIRECTORY_RINGTONES, 15846);
    }

    @Test
    public void storageRefusedSetsNothing() {
        permit(true, false);
        choose(RINGTONE, ASSET);
        // No host.run is needed: the permission request is made inside the menu handler.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // After the denial there is nothing to run, so nothing is copied or set.
        host.run();
        assertNothingSet();
    }

    @Test
    public void liveStreamIsRefused() {
        permit(true, true);
        choose(RINGTONE, LIVE);
        assertEquals("Unable to set a live stream as the ringtone.",
                ShadowToast.getTextOfLatestToast());
        // The refusal comes before any service is started.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void noExternalStorageIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        permit(true, true);
        choose(NOTIFICATION, ASSET);
        assertEquals("Unable to set the notification sound: no external storage.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void trackThatCannotBeCopiedEndsInError() {
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // A name with no asset behind it makes opening the track fail with FileNotFoundException.
        playlist.getItem(ASSET).uri = "missing.mp3";
        permit(true, true);
        choose(RINGTONE, ASSET);
        host.run();
        assertEquals(1, broadcasts.size());
        assertTrue(broadcasts.get(0),
                broadcasts.get(0).startsWith(ERROR + " java.io.FileNotFoundException"));
        assertTrue(inserts().isEmpty());
        // The failed copy leaves no file under that name in the ringtones folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "missing.mp3").exists());
    }

    @Test
    public void webFileReplacesTheSoundInUseOnlyOnceCopiedWhole() throws Exception {
        // 5000 zero bytes, a size that differs from the asset's 15846, so the later size check
        // tells the two copies apart.
        byte[] tone = new byte[5000];
        int[] requests = {0};
        // Port 0 lets the system pick a free port, which is read back when the track's address is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/silence.mp3", exchange -> {
            // The first request finds the server unable to serve.
            exchange.sendResponseHeaders(requests[0]++ == 0 ? 503 : 200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS), "silence.mp3");
        try {
            Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
            playlist.getItem(WEB).uri =
                    "http://localhost:" + server.getAddress().getPort() + "/silence.mp3";
            permit(true, true);
            // Setting the asset as the alarm first gives a sound in use for the web copy to
            // replace.
            choose(ALARM, ASSET);
            host.run();
            int type = RingtoneManager.TYPE_ALARM;
            Uri inUse = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            choose(ALARM, WEB);
            host.run();
            // Entry 0 is the asset's success. Entry 1 is the failed web copy.
            assertTrue(broadcasts.get(1),
                    broadcasts.get(1).startsWith(ERROR + " java.io.IOException: HTTP 503"));
            // After the 503, the default, the old file and its 15846 bytes are untouched, and no
            // partial .part file is left behind.
            assertEquals(inUse, RingtoneManager.getActualDefaultRingtoneUri(activity, type));
            assertEquals(15846, file.length());
            assertFalse(new File(file.getPath() + ".part").exists());
            // The second request gets a 200, so this time the copy completes.
            choose(ALARM, WEB);
            host.run();
        } finally {
            // Stopped in finally so the server does not keep running after a failed assertion.
            server.stop(0);
        }
        // The newest insert is now the 5000-byte web copy, and it has replaced the file in place.
        assertSet(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM,
                Environment.DIRECTORY_ALARMS, 5000);
        assertEquals(5000, file.length());
    }
}
