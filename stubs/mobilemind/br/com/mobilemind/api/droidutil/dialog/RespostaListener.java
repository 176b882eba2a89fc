// Stand-in for the br.com.mobilemind dialog helpers: answer to a one-button message dialog.
package br.com.mobilemind.api.droidutil.dialog;

public interface RespostaListener {
    void onOk();

    void onCancel();
}
