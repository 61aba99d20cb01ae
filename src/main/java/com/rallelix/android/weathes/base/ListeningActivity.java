/*
 * Receives dialog button callbacks as a host activity and hands each one to the fragments gathered
 * in onAttachFragment. ConfirmDialogFragment casts its host activity to DialogCallback, so a
 * dialog shown here reaches this class first, which calls the same method on each gathered
 * fragment. Subclasses supply loadData, called on every start.
 */
package com.rallelix.android.weathes.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.rallelix.android.weathes.util.Sets;

import java.util.Set;
import java.util.WeakHashMap;

/**
 * Activity that forwards dialog button callbacks to every attached
 * fragment implementing {@link DialogCallback}.
 * Attached fragments are held weakly.
 */
public abstract class ListeningActivity
        extends SherlockFragmentActivity
        implements DialogCallback {

    /**
     * Filled only by onAttachFragment and read by both click methods.
     */
    private Set listeners = Sets.wrapEmpty(new WeakHashMap());

    //--------------------------------------------------------------------------
    // Dialog support
    //--------------------------------------------------------------------------

    @Override
    public void onNegativeClick(ConfirmDialogFragment dialog, int requestCode, Bundle extraArgs) {
        // Each gathered fragment gets the same dialog, request code and bundle.
        for (Object next : listeners) {
            DialogCallback dc = (DialogCallback) next;
            dc.onNegativeClick(dialog, requestCode, extraArgs);
        }
    }

    @Override
    public void onPositiveClick(ConfirmDialogFragment dialog, int requestCode, Bundle extraArgs) {
        for (Object next : listeners) {
            DialogCallback dc = (DialogCallback) next;
            dc.onPositiveClick(dialog, requestCode, extraArgs);
        }
    }

    @Override
    public void onAttachFragment(Fragment f) {
        super.onAttachFragment(f);
        // Only fragments implementing DialogCallback are gathered; others are ignored.
        if (f instanceof DialogCallback) {
            listeners.add(f);
        }
    }

    //--------------------------------------------------------------------------
    // Lifecycle
    //--------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs loadData on every start, after the framework's onStart.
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
