/*
 * Downloads the meta records changed since the last sync, turns each one's turno text into a Turno
 * value and saves the records locally, matched by serverId. getMeta reads the "last_update_meta"
 * preference, or "0" when force is set, to build the query. It takes the server timestamp before
 * the GET, runs every insert and update in one transaction, and only then stores that timestamp
 * through updateLastUpdate, so the next call asks only for newer records. If reading the response
 * throws, the unfiltered response is converted instead.
 */
package br.com.elnelor.web

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import br.com.mobilemind.api.droidutil.rest.WsEntityConverter
import br.com.mobilemind.api.droidutil.rest.WsExecutor
import br.com.mobilemind.api.json.JSON
import br.com.mobilemind.api.json.JSONArray
import br.com.mobilemind.api.json.JSONObject
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.models.Meta
import br.com.elnelor.models.Turno
import br.com.elnelor.repositories.MetaRepository
import br.com.elnelor.support.AppConfigs
import java.io.IOException

/**
 * With force true, the stored timestamp is ignored and lastUpdate=0 is sent, so the server is
 * asked for every record.
 */
class MetaRest(var context: Context, val force: Boolean = false) {
    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    var resource: String = "meta"
    var metaRepository = VelosterRepository.getDynamicFinder(MetaRepository::class.java, Meta::class.java)

    val metaListConverter = object : WsEntityConverter<List<Meta>> {
        val json = JSON(Meta::class.java)
        override fun toEntity(entities: List<Meta>): String {
            return json.toJSONArray(entities).toString()
        }

        override fun toObject(value: String?): List<Meta> {
            return json.fromJSONArray(value)
        }
    }

    @Throws(IOException::class)
    fun getMeta() {
        // For resource "meta" the key is "last_update_meta"; "0" is also used when no sync has
        // been stored yet.
        val lastUpdate = if (force) "0" else pref.getString("last_update_" + resource, "0")
        Log.i("LASTUPDATE MT", lastUpdate.toString())
        // Taken before the download, so a change made while it runs is fetched again next time.
        val timestamp = Connection.serverTimestamp(context)
        val metas = WsExecutor<Any>(context)
            .setBaseUrl(AppConfigs.API_URL)
            .addHeaderParam("X-Auth-Token", pref.getString("token", ""))
            .setResource("/" + resource + "?lastUpdate=" + lastUpdate)
            .executeGetAsString()

        // Map the server's "turno" names to Turno values; entries with any other turno are dropped
        val filteredArray = JSONArray()
        var filteredJson = ""
        // Any exception thrown while parsing the array or reading an entry's "turno" lands in the
        // catch.
        try {
            val json = JSONArray(metas)
            (0 until json.length()).forEach { i ->
                val jsonObject = json[i] as JSONObject
                val turno = jsonObject.getString("turno")
                // The match is exact, so "Manha" or "manha " matches no branch and that entry is
                // left out of filteredArray.
                when (turno) {
                    "manha" -> {
                        jsonObject.put("turno", Turno.Manha)
                        filteredArray.put(jsonObject)
                    }
                    "noite" -> {
                        jsonObject.put("turno", Turno.Noite)
                        filteredArray.put(jsonObject)
                    }
                    "tarde" -> {
                        jsonObject.put("turno", Turno.Tarde)
                        filteredArray.put(jsonObject)
                    }
                }
            }
            filteredJson = filteredArray.toString()
        } catch (e: Exception) {
            Log.i("erro", e.message ?: "")
            // Resetting to "" makes the next step convert the raw response, with the turno strings
            // as the server sent them.
            filteredJson = ""
        }
        // If every entry has an unknown turno, filteredArray gives "[]", not "". The result is then
        // an empty list and there is no fallback.
        val result: List<Meta> = if (filteredJson == "") metaListConverter.toObject(metas) else {
            metaListConverter.toObject(filteredJson)
        }

        metaRepository.veloster.runTrans {
            result.forEach {
                // The downloaded Meta takes the local id of the row stored with the same serverId,
                // so merge updates that row instead of adding a duplicate.
                val m = metaRepository.findByServerId(it.serverId)
                if (m != null) {
                    it.id = m.id
                    metaRepository.merge(it)
                } else {
                    metaRepository.persist(it)
                }
            }
        }
        // If the download or the transaction throws, this line is not reached and the old
        // timestamp stays, so the same range is asked for again.
        updateLastUpdate(resource, timestamp)
    }

    @Throws(IOException::class)
    fun updateLastUpdate(keyName: String, timestamp: String) {
        val editor = pref.edit()
        editor.putString("last_update_" + keyName,
            timestamp.replace("\"", "").replace("\n", "").replace(" ", ""))
        // commit writes the preference before returning, so a sync started right after this reads
        // the new timestamp.
        editor.commit()
    }
}
