/*
 * Positive-button listener that hands the stored fragment, request code and extra bundle to the
 * dialog's dispatchPositive. The host activity is read at click time and cast to DialogCallback,
 * so a host that does not implement it makes the cast throw.
 */
package com.rallelix.android.weathes.base;

import android.content.DialogInterface;
import android.os.Bundle;

class PositiveClickListener implements DialogInterface.OnClickListener {

    /**
     * ConfirmDialogFragment passes itself for both dialog and fragment.
     */
    final ConfirmDialogFragment dialog;
    private final ConfirmDialogFragment fragment;
    private final int requestCode;
    private final Bundle extraArgs;

    PositiveClickListener(
            ConfirmDialogFragment dialog,
            ConfirmDialogFragment fragment, int requestCode, Bundle extraArgs) {
        this.dialog = dialog;
        this.fragment = fragment;
        this.requestCode = requestCode;
        this.extraArgs = extraArgs;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.dispatchPositive(
                fragment,
                (DialogCallback) dialog.getActivity(),
                requestCode,
                extraArgs);
    }
}
