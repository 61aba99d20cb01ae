/*
 * Builds a non-cancellable alert dialog from the arguments packed by newInstance, showing either a
 * plain message or a raw HTML resource in a WebView. newInstance must be used, so that
 * onCreateDialog finds its arguments in the fragment's argument bundle. Each button's listener
 * calls back into this fragment's dispatch methods, which forward to the hosting activity cast to
 * DialogCallback, so the host must implement it. Subclasses can override dispatchPositive or
 * dispatchNegative to change where clicks go.
 */
package com.rallelix.android.weathes.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.rallelix.android.weathes.util.FileLogger;
import com.rallelix.android.weathes.util.ResourceReader;
import com.rallelix.android.weathes.util.TagLogger;

/**
 * Alert dialog fragment with an optional raw HTML content.
 * Button clicks are forwarded to the hosting activity's {@link DialogCallback}.
 */
public class ConfirmDialogFragment extends SherlockDialogFragment {
    @SuppressWarnings("unused")
    private static TagLogger log = FileLogger.getLogger(ConfirmDialogFragment.class.getSimpleName());

    /**
     * id comes back to the callback as requestCode; a contentRawId above 0 selects HTML content
     * over message; extraArgs is handed to the callback as given.
     */
    public static ConfirmDialogFragment newInstance(
            int id, String title, String message, String positiveTitle, String negativeTitle,
            int contentRawId, Bundle extraArgs) {

        ConfirmDialogFragment f = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ID", id);
        args.putString("TITLE", title);
        args.putString("MESSAGE", message);
        args.putString("POSITIVE_TITLE", positiveTitle);
        args.putString("NEGATIVE_TITLE", negativeTitle);
        args.putInt("CONTENT_RAW_ID", contentRawId);
        args.putBundle("EXTRA_ARGS", extraArgs);

        f.setArguments(args);
        return f;

    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        int id = args.getInt("ID");
        String title = args.getString("TITLE");
        String message = args.getString("MESSAGE");
        String positiveTitle = args.getString("POSITIVE_TITLE");
        String negativeTitle = args.getString("NEGATIVE_TITLE");
        int contentRawId = args.getInt("CONTENT_RAW_ID");
        Bundle extraArgs = args.getBundle("EXTRA_ARGS");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // A contentRawId of 0 or below shows the plain message instead.
        if (contentRawId > 0) {
            WebView content = new WebView(getActivity());
            builder.setView(content);

            String html = ResourceReader.readRawResource(contentRawId, getActivity());

            // Unescape the &lt; and &gt; entities
            html = html.replace("&lt;", "<").replace("&gt;", ">");

            String webContent = "<html><body>" + html + "</body></html>";

            // Loaded with no base URL as UTF-8 HTML.
            content.loadDataWithBaseURL(null, webContent, "text/html", "UTF-8", null);
        } else {
            builder.setMessage(message);
        }
        // The positive button is always added; its listener carries the id and extra bundle.
        builder.setPositiveButton(
                positiveTitle, new PositiveClickListener(this, this, id, extraArgs));
        // The negative button is added only for a non-empty title; TextUtils.isEmpty treats both
        // null and "" as empty.
        if (!TextUtils.isEmpty(negativeTitle)) {
            builder.setNegativeButton(
                    negativeTitle, new NegativeClickListener(this, this, id, extraArgs));
        }

        // Cancelling is turned off on the builder, the created dialog and the fragment (which
        // sets it on the dialog again once shown), and outside touches are ignored, so the only
        // way out is a button and a callback always fires.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Overridable dispatch points; by default each calls the matching DialogCallback method with
     * the same arguments.
     */
    protected void dispatchPositive(
            ConfirmDialogFragment cdf, DialogCallback listener, int requestCode, Bundle extraArgs) {
        listener.onPositiveClick(cdf, requestCode, extraArgs);
    }

    protected void dispatchNegative(
            ConfirmDialogFragment cdf, DialogCallback listener, int requestCode, Bundle extraArgs) {
        listener.onNegativeClick(cdf, requestCode, extraArgs);
    }
}
