/*
 * Button callbacks for ConfirmDialogFragment; requestCode is the id given to newInstance, and
 * extraArgs is the bundle passed there.
 */
package com.rallelix.android.weathes.base;

import android.os.Bundle;

public interface DialogCallback {

    //--------------------------------------------------------------------------
    // Callbacks
    //--------------------------------------------------------------------------

    void onNegativeClick(ConfirmDialogFragment dialog, int requestCode, Bundle extraArgs);

    void onPositiveClick(ConfirmDialogFragment dialog, int requestCode, Bundle extraArgs);

}
