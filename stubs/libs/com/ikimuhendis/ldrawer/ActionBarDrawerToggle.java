// Replaces the unserved ldrawer library's ActionBarDrawerToggle (com.ikimuhendis.ldrawer): shows a
// DrawerArrowDrawable as the action bar's home indicator and opens or closes the drawer from it.
package com.ikimuhendis.ldrawer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final DrawerArrowDrawable drawerImage;
    private final int openDescRes;
    private final int closeDescRes;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, DrawerArrowDrawable drawerImage, int openDescRes, int closeDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.drawerImage = drawerImage;
        this.openDescRes = openDescRes;
        this.closeDescRes = closeDescRes;
    }

    /** Puts the drawable in the action bar and matches it to whether the drawer is open. */
    public void syncState() {
        boolean open = drawerLayout.isDrawerOpen(GravityCompat.START);
        drawerImage.setProgress(open ? 1f : 0f);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(drawerImage);
            setDescription(open);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        syncState();
    }

    /** The home item opens a closed drawer and closes an open one. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        drawerImage.setProgress(slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerImage.setProgress(1f);
        setDescription(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerImage.setProgress(0f);
        setDescription(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    private void setDescription(boolean open) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeActionContentDescription(open ? closeDescRes : openDescRes);
        }
    }
}
