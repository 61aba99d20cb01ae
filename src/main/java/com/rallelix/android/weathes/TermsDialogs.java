/*
 * Shows the terms dialog as a ConfirmDialogFragment built from string resources and the tc raw
 * resource, with an empty argument Bundle.
 */
package com.rallelix.android.weathes;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.rallelix.android.weathes.base.ConfirmDialogFragment;

public class TermsDialogs {

    public static void showTermsDialog(Context context, FragmentManager fragmentManager) {
        Bundle args = new Bundle();
        ConfirmDialogFragment.newInstance(R.id.dialog_tc, context.getString(R.string.dialog_title_tc), null, context.getString(R.string.dialog_positive_button_tc), context.getString(R.string.dialog_negative_button_tc), R.raw.tc, args).show(fragmentManager, toIdString(R.id.dialog_tc));
    }

    /**
     * The fragment tag is the dialog's resource id written as text, so the fragment manager can
     * look the same dialog up by that tag.
     */
    private static String toIdString(int dialogId) {
        return String.valueOf(dialogId);
    }
}
