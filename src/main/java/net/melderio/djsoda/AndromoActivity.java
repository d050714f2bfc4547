package net.melderio.djsoda;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: it sets the content view and the toolbar, and gives the hooks
 * that each screen fills.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Finishes the options menu that the screen has inflated with inflater.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an ad that was put off may now load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the colours taken from the toolbar's image; -1 when it gave none.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screens that may lead to this one, by class name without the package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether a screen can go up to a parent screen.
     */
    public static class ParentChecker {

        /**
         * A parent is reachable when the screen's parent list names another screen of the app.
         * Every theme of this app shows the up button, so themeName changes nothing.
         */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String own = activity.getClass().getSimpleName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!own.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
