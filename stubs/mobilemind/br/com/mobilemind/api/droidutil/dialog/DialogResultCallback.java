// Stand-in for the br.com.mobilemind dialog helpers: receives the answer of a question dialog
// (a functional interface, so Kotlin callers pass a lambda).
package br.com.mobilemind.api.droidutil.dialog;

@FunctionalInterface
public interface DialogResultCallback {
    void onResult(DialogResult result);
}
