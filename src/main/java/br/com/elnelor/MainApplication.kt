/*
 * Sets up process-wide services before any activity is created: the logger, the database layer,
 * and the string resources that dialogs use for their no, ok and yes buttons.
 */
package br.com.elnelor

import android.app.Application

import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.api.droidutil.logs.AppLogger
import br.com.mobilemind.veloster.sql.VelosterDroid

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        AppLogger.init(applicationContext)

        VelosterDroid.build(applicationContext)
        Dialog.NO_DIALOG_RESOURCE = R.string.nao
        Dialog.OK_DIALOG_RESOURCE = R.string.ok
        Dialog.YES_DIALOG_RESOURCE = R.string.sim

    }

    override fun onTerminate() {
        super.onTerminate()
    }
}
