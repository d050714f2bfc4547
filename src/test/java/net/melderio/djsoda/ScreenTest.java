/*
 * Drives the launcher screen under Robolectric and checks what it shows and does: the shipped
 * track list, the shuffle and repeat toasts, the options and context menus, sharing, scrolling to
 * the current track, and state kept across restarts and rotation. Each test gets a new Host, which
 * clears the statics and serves the services the screen starts or binds. host.run() follows every
 * build or recreate of the activity so that the intents it started reach their services before
 * anything is asserted.
 */
package net.melderio.djsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    private ActivityController<Audio477333> controller;
    private Audio477333 screen;

    @Before
    public void open() {
        // The Host must exist before the activity is built, because its constructor registers the
        // binders that the screen's bindService calls look up.
        host = new Host();
        controller = Robolectric.buildActivity(Audio477333.class).setup();
        host.run();
        screen = controller.get();
    }

    private RecyclerView list() {
        // 800 pixels is tall enough for all three shipped rows to be laid out.
        return list(800);
    }

    private RecyclerView list(int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates its child rows only when measured and laid out, which nothing
        // does here on its own, so this lays it out 480 pixels wide.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String sharedText() {
        // Takes the next started activity, so each call uses up one share intent.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The options menu as the screen builds and prepares it.
     */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        // Both calls are made in the framework's order, so the menu reflects whatever the prepare
        // step changes.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startShowsTheShippedTracks() {
        assertEquals("DJ Soda", screen.getSupportActionBar().getTitle());
        RecyclerView list = list();
        assertEquals(3, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.track_row_title);
        assertEquals("Silence", first.getText().toString());
        assertEquals("No track", text(R.id.track_title));
        // No track is current yet, so the total time shows zero.
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchModesWithToasts() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Repeat cycles from off through the current song and all songs back to off.
        repeat.performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuModesAreCheckedAndKeptAcrossStarts() {
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        // The Host and its services outlive this activity, so the checked items after the rebuild
        // show that the modes were kept outside the activity.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio477333.class).setup();
        host.run();
        screen = controller.get();
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void longPressOffersTheTrackActionsAndSharesTheTrack() {
        View row = list().getChildAt(0);
        AudioItem song = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        // These fields are set on the adapter's own item, so the share text picks them up in the
        // form checked below.
        song.album = "Album";
        song.artist = "Artist";
        song.year = "1999";
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        assertEquals("Silence", menu.getHeaderTitle().toString());
        String[] offered = {"Track info", "Ringtone", "Notification sound", "Alarm sound", "Share"};
        assertEquals(offered.length, menu.size());
        for (int i = 0; i < offered.length; i++) {
            assertEquals(offered[i], menu.getItem(i).getTitle().toString());
        }
        // Index 4 is Share in the order checked above.
        screen.onContextItemSelected(menu.getItem(4));
        assertEquals("Listening to Silence (Album, Artist, 1999)", sharedText());
    }

    @Test
    public void optionsShareWithNothingPlayingSendsTheCurrentTrack() {
        // The track is made current without playing, so sharing falls back to the current track.
        host.service(AudioService.class).getPlaylist().setCurrentIndex(0);
        screen.onOptionsItemSelected(optionsMenu().findItem(R.id.share));
        assertEquals("Listening to Silence", sharedText());
    }

    @Test
    public void goToCurrentTrackScrollsToItsRowOrSaysThereIsNone() {
        MenuItem item = optionsMenu().findItem(R.id.goto_current_track);
        screen.onOptionsItemSelected(item);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        // A list one row high, with the current track's row out of view.
        LinearLayoutManager rows = (LinearLayoutManager) list(60).getLayoutManager();
        // A 60-pixel list shows only row 0.
        assertEquals(0, rows.findLastVisibleItemPosition());
        // Index 2 is the last shipped track, out of view.
        host.service(AudioService.class).getPlaylist().setCurrentIndex(2);
        screen.onOptionsItemSelected(item);
        // Lays the list out again so the scroll takes effect before the visible rows are read.
        list(60);
        assertEquals(2, rows.findLastVisibleItemPosition());
        // Only the first selection showed a toast; the second one scrolled without one.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void rotationKeepsTheScreensState() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Recreating the activity stands in for a rotation, and the new instance's started intents
        // need another run.
        controller.recreate();
        host.run();
        screen = controller.get();
        assertEquals(3, list().getChildCount());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(optionsMenu().findItem(R.id.refresh) != null);
    }
}
