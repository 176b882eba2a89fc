// Stand-in for the br.com.mobilemind progress helper: a modal android.app.ProgressDialog with a
// title and a changeable message. Use from the UI thread.
package br.com.mobilemind.api.droidutil.tools;

import android.app.Activity;
import android.app.ProgressDialog;

@SuppressWarnings("deprecation")
public class ProgressBarManager {

    private final Activity activity;
    private String title;
    private String message;
    private ProgressDialog dialog;

    public ProgressBarManager(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    public void openProgressDialog() {
        if (dialog != null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        dialog = new ProgressDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    /** Closing one that is not open does nothing. */
    public void closeProgressDialog() {
        if (dialog == null) {
            return;
        }
        if (dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void addMessage(String message) {
        this.message = message;
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }
}
