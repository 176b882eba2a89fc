// Stand-in for the br.com.mobilemind dialog helpers: message, question and option dialogs over
// android.app.AlertDialog. Call on the UI thread.
package br.com.mobilemind.api.droidutil.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class Dialog {

    /** String resource ids for the button labels; 0 uses a plain fallback text. */
    public static int YES_DIALOG_RESOURCE = 0;
    public static int NO_DIALOG_RESOURCE = 0;
    public static int OK_DIALOG_RESOURCE = 0;

    private Dialog() {
    }

    public static void showError(Context context, String message) {
        showError(context, message, null);
    }

    public static void showError(Context context, String message, RespostaListener listener) {
        showMessage(context, "Erro", message, listener);
    }

    public static void showInfo(Context context, String message) {
        showInfo(context, message, null);
    }

    public static void showInfo(Context context, String message, RespostaListener listener) {
        showMessage(context, "Informação", message, listener);
    }

    public static void showSuccess(Context context, String message) {
        showSuccess(context, message, null);
    }

    public static void showSuccess(Context context, String message, RespostaListener listener) {
        showMessage(context, "Sucesso", message, listener);
    }

    /** YES and NO buttons; back or outside touch reports nothing. */
    public static void showQuestion(Context context, String message, DialogResultCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle("Confirmação")
                .setMessage(message)
                .setPositiveButton(label(context, YES_DIALOG_RESOURCE, "Sim"), (d, w) -> callback.onResult(DialogResult.YES))
                .setNegativeButton(label(context, NO_DIALOG_RESOURCE, "Não"), (d, w) -> callback.onResult(DialogResult.NO))
                .show();
    }

    /** Builds a list dialog without showing it; the caller sets a title and calls show(). */
    public static AlertDialog showOptions(Context context, String[] items, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context).setItems(items, listener).create();
    }

    /** One OK button calling onOk(); a dismissal without the button calls onCancel(). */
    private static void showMessage(Context context, String title, String message, RespostaListener listener) {
        boolean[] answered = {false};
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(label(context, OK_DIALOG_RESOURCE, "OK"), (d, w) -> {
                    answered[0] = true;
                    if (listener != null) {
                        listener.onOk();
                    }
                })
                .setOnDismissListener(d -> {
                    if (!answered[0] && listener != null) {
                        listener.onCancel();
                    }
                })
                .show();
    }

    private static String label(Context context, int resource, String fallback) {
        return resource == 0 ? fallback : context.getString(resource);
    }
}
