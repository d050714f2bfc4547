package net.melderio.djsoda;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the launcher screen as Android would, with Robolectric as the device and Host doing the
 * rest of the device's part, and prints what the screen shows. README says how to run it; the
 * test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Host host = new Host();
        Audio477333 screen = Robolectric.buildActivity(Audio477333.class).setup().get();
        host.run();
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            System.out.println((i + 1) + ". " + text(row, R.id.track_row_title) + " - "
                    + text(row, R.id.track_row_description));
        }
        System.out.println("[" + text(screen.getWindow().getDecorView(), R.id.track_title) + "] "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
