package br.com.elnelor.support

import android.app.Activity
import android.content.Context
import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.api.droidutil.logs.AppLogger
import br.com.mobilemind.veloster.exceptions.EntityValidatorException

/**
 * Reports an exception: it is always logged, and on an Activity it is also shown in an error
 * dialog on the UI thread. Validation failures show their messages, one per line.
 */
object Delegate {
    fun processException(context: Context, exception: Exception) {
        AppLogger.error(Delegate::class.java, exception, exception.message)
        if (context is Activity) {
            val message = if (exception is EntityValidatorException)
                exception.messages.joinToString("\n")
            else
                exception.message ?: exception.toString()
            context.runOnUiThread { Dialog.showError(context, message) }
        }
    }
}
