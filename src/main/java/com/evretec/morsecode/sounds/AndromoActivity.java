/*
 * Base class for the app's screens, fixing the order of setup in onCreate: the platform first,
 * then the subclass's layout, then the action bar. Whether the bar shows and whether it has an up
 * arrow come from the subclass's answers to isToolbarEnabled and isParentReachable. Menu, ad and
 * toolbar-colour hooks are left empty for subclasses to fill in. ParentNavigator decides whether a
 * screen has a parent by reading the parent class names the screen itself declares.
 */
package com.evretec.morsecode.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: it sets the screen's layout and its action bar up before the screen's
 * own onCreate goes on.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here, so a subclass finds its views as soon as super.onCreate returns.
        setContentView();
        // getSupportActionBar is null when the theme supplies no action bar; then neither hiding
        // the bar nor the up arrow applies.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The up arrow is set even on a hidden bar, so it is already in place if the bar is
            // shown later.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The class names, without the package, of the screens that may be this screen's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's own onCreateOptionsMenu. This base adds no items of its own, whatever
     * withBaseItems says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded later than the screen's creation; the base has none to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the colours of the toolbar's image once they are known; the base uses none.
     */
    protected void onToolbarSwatchReady(int color, int swatchTitleColor) {
    }

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentNavigator {

        /**
         * True when the screen names, among its parent classes, a screen other than itself. The
         * navigation style does not change that.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Any other activity declares no parent class list, so it never counts as reachable.
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Names are compared as full class names. For a screen p.Foo, where p is the app's
            // package name, the list {Foo} gives false and {Foo, Bar} gives true. A listed name
            // never matches a class outside p, so such a name always counts as another screen.
            String own = activity.getClass().getName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!own.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            // Reached with an empty list, or with one that names only the screen itself.
            return false;
        }
    }
}
