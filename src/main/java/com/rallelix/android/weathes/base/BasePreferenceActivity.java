package com.rallelix.android.weathes.base;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Base preference activity that loads its data on start.
 */
public abstract class BasePreferenceActivity extends SherlockPreferenceActivity {

    /**
     * loadData runs on every start, so returning to the screen reloads preferences data.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected abstract void loadData();

    /**
     * Up navigation hook for subclasses; does nothing by default.
     */
    public void navigateUp() {
    }
}
