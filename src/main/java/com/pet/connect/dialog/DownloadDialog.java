/*
 * Shows a modal dialog that promotes another app, with a title, scrollable justified text and a
 * Download button that opens the store page. The closeable flag chooses between a visible exit
 * icon and a dialog that swallows every key, so Download is then the only way out. Each path logs
 * an analytics event through the activity, and any failure while building the dialog is reported
 * and nothing is shown.
 */
package com.pet.connect.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.onet.pet.connect.R;
import com.pet.connect.activity.BaseActivity;
import com.pet.connect.util.AppUtils;
import com.pet.connect.util.TextJustifier;

public final class DownloadDialog {

    /**
     * Returning true marks each key as handled, so Back cannot cancel a non-closeable dialog.
     */
    private static boolean consumeKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }

    private static void onExitClicked(AlertDialog d, BaseActivity a, View v) {
        d.dismiss();
        a.logEvent("showDownloadExit");
    }

    private static void onDownloadClicked(AlertDialog d, BaseActivity a, String appId, View v) {
        d.dismiss();
        a.logEvent("showDownloadDownload");
        AppUtils.openStore(a, appId);
    }

    public static void show(BaseActivity a, String title, String content, String appId, boolean closeable) {
        try {
            a.logEvent("showDownload");
            View v = a.getLayoutInflater().inflate(R.layout.download, null);
            AlertDialog.Builder b = new AlertDialog.Builder(a);
            b.setView(v);
            AlertDialog d = b.create();
            // Touches outside never dismiss it, in either mode.
            d.setCanceledOnTouchOutside(false);
            if(closeable) {
                v.findViewById(R.id.imgExit).setOnClickListener(v1 -> onExitClicked(d, a, v1));
            } else {
                // INVISIBLE keeps the icon's layout space, so the layout does not shift.
                v.findViewById(R.id.imgExit).setVisibility(View.INVISIBLE);
                d.setOnKeyListener(DownloadDialog::consumeKey);
            }
            TextView titleView = v.findViewById(R.id.title);
            TextView contentView = v.findViewById(R.id.content);
            try {
                contentView.setMovementMethod(new ScrollingMovementMethod());
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            Button downloadButton = v.findViewById(R.id.download);
            titleView.setText(title);
            contentView.setText(content);
            // Must come after setText, because the justifier reads the text it finds in the view.
            TextJustifier.justify(contentView);
            downloadButton.setOnClickListener(v2 -> onDownloadClicked(d, a, appId, v2));
            d.show();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
