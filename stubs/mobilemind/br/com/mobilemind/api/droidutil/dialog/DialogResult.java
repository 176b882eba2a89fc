// Stand-in for the br.com.mobilemind dialog helpers: the button chosen in a question dialog.
package br.com.mobilemind.api.droidutil.dialog;

public enum DialogResult {
    YES,
    NO
}
