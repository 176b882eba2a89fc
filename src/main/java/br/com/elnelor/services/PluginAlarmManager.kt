package br.com.elnelor.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Schedules the repeating alarm that fires PluginAlarmReceiver. A repeat of 0 means never, so the
 * alarm is cancelled.
 */
class PluginAlarmManager(val context: Context) {

    fun createAlarm(repeatMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = PendingIntent.getBroadcast(context, 0, Intent(context, PluginAlarmReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        alarmManager.cancel(intent)
        if (repeatMillis > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + repeatMillis, repeatMillis, intent)
        }
    }
}
