/*
 * Fetches overall totals for the given data path segment and caches them in shared preferences. It
 * sends a GET to /geral/{data} with the saved token, parses the body as a JSON object, and stores
 * total_meta and total_previsto as floats under metaGeral and agendadoGeral.
 */
package br.com.elnelor.web

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import br.com.mobilemind.api.droidutil.rest.WsExecutor
import br.com.mobilemind.api.json.JSONObject
import br.com.elnelor.support.AppConfigs
import java.io.IOException

class TotalGeralRest(var context: Context, val force: Boolean = false) {
    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    @Throws(IOException::class)
    fun getTotalGeral(data: String){
        val executor = WsExecutor(context)
        val token = pref.getString("token", "")
        executor.setBaseUrl(AppConfigs.API_URL)
        executor.addHeaderParam("X-Auth-Token", token)
        executor.setResource("/geral/" + data + "?lastUpdate=0")
        val resultado = executor.executeGetAsString()
        Log.d("result", resultado);

        val total = JSONObject(resultado)

        val editor = pref.edit()
        // Both totals arrive as strings. toFloat throws NumberFormatException on non-numeric text,
        // and then nothing is committed.
        editor.putFloat("metaGeral", total.getString("total_meta").toFloat())
        editor.putFloat("agendadoGeral", total.getString("total_previsto").toFloat())
        editor.commit()
    }
}
