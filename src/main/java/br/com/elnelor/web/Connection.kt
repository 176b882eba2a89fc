package br.com.elnelor.web

import android.content.Context
import android.net.ConnectivityManager

object Connection {
    /**
     * True when the device has an active, connected network.
     */
    fun check(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
