/*
 * Abstract map activity that calls the subclass's loadData on every start, after the framework's
 * onStart; navigateUp is an empty hook for subclasses.
 */
package com.rallelix.android.weathes.base;

import com.actionbarsherlock.app.SherlockMapActivity;

public abstract class BaseMapActivity extends SherlockMapActivity {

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
