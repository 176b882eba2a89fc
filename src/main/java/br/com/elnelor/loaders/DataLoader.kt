/*
 * Runs a background job behind a progress dialog: onPreExecute opens the dialog and onPostExecute
 * closes it, both only when showMessage is true, while subclasses supply doInBackground. Assigning
 * message from the worker thread forwards the text to the dialog on the UI thread. then and catch
 * only store callbacks, and goThen and goCatch fire them, doing nothing when none was stored.
 */
package br.com.elnelor.loaders

import android.app.Activity
import android.os.AsyncTask

import br.com.mobilemind.api.droidutil.tools.ProgressBarManager

abstract class DataLoader(
        message: String = "Aguarde alguns instantes..",
        val activity: Activity
) : AsyncTask<Any, Any, Any>() {

    /** A new value, set from any thread, is shown in the progress dialog on the UI thread. */
    var message: String = message
        set(value) {
            field = value
            activity.runOnUiThread { updateMessage(value) }
        }

    var successCallback : ((data : Any?) -> Unit)? = null
    var errorCallback   : ((ex: Exception) -> Unit)? = null
    /**
     * Built with the constructor's message, so the dialog starts with that text before any later
     * assignment.
     */
    val progress        = ProgressBarManager(activity, message)

    var showSuccess             = true
    var showError               = true
    var showMessage             = true

    init {
        progress.setTitle("Aguarde...")
    }

    override fun onPreExecute() {
        if(showMessage) {
            progress.openProgressDialog()
        }
        super.onPreExecute()
    }

    override fun onPostExecute(result: Any?) {
        if(showMessage) {
            progress.closeProgressDialog()
        }
        super.onPostExecute(result)
    }

    fun updateMessage(message: String) {
        progress.addMessage(message)
    }

    fun then(n: (data: Any?) -> Unit) {
        successCallback = n
    }

    fun catch(n: (ex: Exception) -> Unit) {
        errorCallback = n
    }

    fun goThen(data: Any? = null) {
        successCallback?.invoke(data)
    }

    fun goCatch(ex: Exception) {
        errorCallback?.invoke(ex)
    }

}
