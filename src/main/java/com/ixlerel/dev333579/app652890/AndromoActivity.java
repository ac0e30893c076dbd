/*
 * Base screen for the app's activities. onCreate lays out the subclass's content, installs the
 * toolbar as the support action bar when it is enabled, and shows the up arrow when
 * isParentReachable returns true. onPostCreate reports the theme's primary colour through
 * onToolbarSwatchReady, then posts onDelayedAdLoad to run later on the main thread. Tapping home
 * asks the nested ActivityHelper for the first declared parent among getParentClassNamesArray;
 * when one is found, that parent is brought to the front and this screen finishes.
 */
package com.ixlerel.dev333579.app652890;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen's content with its toolbar as the action
 * bar, and navigates up to the parent screen that getParentClassNamesArray() names when it can be
 * reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Holds no state; each screen keeps one instance to answer up-navigation questions from that
     * screen's own parent list.
     */
    public static class ActivityHelper {
        /**
         * The first class named by the screen's parent class names that this app declares as an
         * activity, or null.
         */
        Class<?> findParent(Activity activity) {
            // A screen that is not an AndromoActivity has no parent list, so it always gets null.
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        // A name is accepted only if its class loads and the package manager
                        // resolves an intent to it. Otherwise the loop tries the next name, so the
                        // order of the array sets the priority.
                        Class<?> parent = Class.forName(name);
                        if (new Intent(activity, parent).resolveActivity(activity.getPackageManager()) != null) {
                            return parent;
                        }
                    } catch (ClassNotFoundException e) {
                        // not part of this build
                    }
                }
            }
            return null;
        }

        /**
         * @param style the app's style, which up navigation does not depend on here
         */
        public boolean canReachParent(Activity activity, String style) {
            return findParent(activity) != null;
        }
    }

    private final ActivityHelper helper = new ActivityHelper();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Fully qualified class names that ActivityHelper tries in order. The list is empty here, so
     * home finds no parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Drives the up arrow in onCreate separately from getParentClassNamesArray. If this returns
     * true but no parent resolves, the arrow shows, yet tapping it falls through to the default
     * handling.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Called once the screen is built, with the toolbar's colour and the colour for its content;
     * Color.WHITE stands for none.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int themeColor) {
    }

    /**
     * Called once the screen is shown, when its ads may load.
     */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first; before it is, findViewById has no toolbar view to find.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar view, or a subclass disables it, whatever action bar the
        // theme provides is kept.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The arrow follows isParentReachable, which is false here. A subclass that lists
            // parents must also override it for the arrow to appear.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The primary colour resolved from the theme becomes the toolbar swatch; Color.WHITE
        // passes no content colour.
        onToolbarSwatchReady(ThemeUtil.resolveColor(this, R.attr.colorPrimary), Color.WHITE);
        // A Handler made on the main thread runs the posted ad hook after the current lifecycle
        // callback has returned, not during creation.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Completes a screen's options menu.
     *
     * @param addScreenItems whether to add the base screen's own items; it has none
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addScreenItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item looks for a parent. Every other item, and home when no parent
        // resolves, goes to the default handling.
        Class<?> parent = item.getItemId() == android.R.id.home ? helper.findParent(this) : null;
        if (parent != null) {
            // CLEAR_TOP with SINGLE_TOP reuses a parent instance already in the task and removes
            // the screens above it, rather than stacking a new copy; finish then drops this
            // screen.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
