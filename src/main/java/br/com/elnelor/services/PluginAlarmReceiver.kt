/*
 * Reacts to an alarm broadcast by checking connectivity and, only when Connection.check passes,
 * registering the app logger, building VelosterDroid for the context and running
 * ResourceSyncLoader on a new thread. onReceive returns as soon as that thread starts, so any
 * exception from the sync is only logged.
 */
package br.com.elnelor.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import br.com.mobilemind.api.droidutil.logs.AppLogger
import br.com.mobilemind.api.utils.log.MMLogger
import br.com.mobilemind.veloster.sql.VelosterDroid
import br.com.elnelor.loaders.ResourceSyncLoader
import br.com.elnelor.web.Connection

class PluginAlarmReceiver : BroadcastReceiver() {

    internal var TAG = "NS_ALARM_REC"
    private var pref: SharedPreferences? = null

    override fun onReceive(context: Context, intent: Intent) {

        Log.d(TAG, "##########################")
        Log.d(TAG, "###### AlarmReceiver")
        Log.d(TAG, "##########################")

        if (Connection.check(context)) {
            // The logger and database setup happen before the sync thread starts, so the loader
            // runs with both already in place.
            MMLogger.addLogger(AppLogger.getInstance())
            VelosterDroid.build(context)

            // onReceive runs on the main thread, so the sync is moved onto its own thread to keep
            // it from blocking there.
            Thread(
                {
                    try {
                        ResourceSyncLoader.run(context, null)
                    } catch (e: Exception) {
                        AppLogger.error(PluginAlarmReceiver::class.java, e, e.message)
                    }
                }).start()
        }
    }
}
