package net.melderio.djsoda;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void opens() {
        Host host = new Host();
        Audio477333 activity = Robolectric.buildActivity(Audio477333.class).setup().get();
        host.run();
        TextView title = activity.findViewById(R.id.track_title);
        assertEquals("No track", title.getText().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        System.out.println("items " + list.getAdapter().getItemCount() + " children " + list.getChildCount());
    }
}
