package br.com.elnelor.web

import android.content.Context
import android.net.ConnectivityManager
import br.com.elnelor.support.AppConfigs
import br.com.mobilemind.api.droidutil.rest.WsExecutor

object Connection {
    /**
     * True when the device has an active, connected network.
     */
    fun check(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The server's current time, as the raw body of the timestamp resource. The request sends no
     * X-Auth-Token header.
     */
    fun serverTimestamp(context: Context): String {
        return WsExecutor<Any>(context)
            .setBaseUrl(AppConfigs.API_URL)
            .setResource("timestamp")
            .executeGetAsString()
    }
}
