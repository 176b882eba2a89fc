/*
 * Downloads supplier-per-harvest records changed since the last sync and saves them in the local
 * database. getSafraFornecedor reads the auth token and this resource's stored timestamp from
 * shared preferences and fetches the list through the list converter. Then, inside one
 * transaction, it relinks each record's fornecedor, safra and insumo to local ids via callback and
 * either merges or persists the record. updateLastUpdate saves the new timestamp only after the
 * whole list has been written.
 */
package br.com.elnelor.web

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import br.com.mobilemind.api.droidutil.rest.WsEntityConverter
import br.com.mobilemind.api.droidutil.rest.WsExecutor
import br.com.mobilemind.api.json.JSON
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Insumo
import br.com.elnelor.models.Safra
import br.com.elnelor.models.SafraFornecedor
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.InsumoRepository
import br.com.elnelor.repositories.SafraFornecedorRepository
import br.com.elnelor.repositories.SafraRepository
import br.com.elnelor.support.AppConfigs
import java.io.IOException

/**
 * With force set, the stored timestamp is ignored and the request always sends lastUpdate=0.
 */
class SafraFornecedorRest(var context: Context, val force: Boolean = false) {

    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    var resource = "safra-fornecedor"
    /**
     * These dynamic finders are used for lookups by serverId, matching server records to local
     * rows.
     */
    var safraFornecedorRepository = VelosterRepository.getDynamicFinder(SafraFornecedorRepository::class.java, SafraFornecedor::class.java)
    var fornecedorRepository = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
    var safraRepository = VelosterRepository.getDynamicFinder(SafraRepository::class.java, Safra::class.java)
    var insumoRepository = VelosterRepository.getDynamicFinder(InsumoRepository::class.java, Insumo::class.java)
    val safraFornecedorConverter = object : WsEntityConverter<SafraFornecedor> {
        val json = JSON(SafraFornecedor::class.java)

        override fun toEntity(entity: SafraFornecedor): String {
            return json.toJSON(entity).toString()
        }

        override fun toObject(value: String?): SafraFornecedor {
            return json.fromJSON(value)
        }
    }

    /**
     * executeGet uses this converter to turn the response body, a JSON array, into entities.
     */
    val safraFornecedorListConverter = object : WsEntityConverter<List<SafraFornecedor>> {
        val json = JSON(SafraFornecedor::class.java)

        override fun toEntity(entities: List<SafraFornecedor>): String {
            return json.toJSONArray(entities).toString()
        }

        override fun toObject(value: String?): List<SafraFornecedor> {
            return json.fromJSONArray(value)
        }

    }

    @Throws(IOException::class)
    fun getSafraFornecedor() {
        val executor = WsExecutor(context)

        val token = pref.getString("token", "")

        // For this resource the key is last_update_safra-fornecedor, the same key updateLastUpdate
        // writes.
        val lastUpdate_key = "last_update_" + resource

        // Stays "0" when no timestamp has been stored yet, as on the first sync.
        var lastUpdate: String? = "0"
        lastUpdate = pref.getString(lastUpdate_key, lastUpdate)
        if (force) {
            lastUpdate = "0"
        }
        Log.i("LASTUPDATE SF", lastUpdate.toString())

        // Taken before the download, so a change made while it runs is fetched again next time.
        val timestamp = Connection.serverTimestamp(context)

        val result = executor
                .setBaseUrl(AppConfigs.API_URL)
                .addHeaderParam("X-Auth-Token", token)
                .setResource("/$resource?lastUpdate=$lastUpdate")
                .setConverter(safraFornecedorListConverter)
                .executeGet()

        // All merges and inserts for the downloaded list run in a single transaction.
        safraFornecedorRepository.veloster.runTrans {
            for (s in result) {
                var aux: SafraFornecedor? = safraFornecedorRepository.findByServerId(s.serverId)

                // A local row already exists for this serverId, so its local id is copied onto the
                // record and merge overwrites that row instead of inserting a duplicate.
                if (aux != null) {
                    s.id = aux.id
                    // Relinking happens before saving, so the stored associations point at local
                    // rows, not server ids.
                    callback(s)
                    safraFornecedorRepository.merge(s)
                } else {
                    callback(s)
                    safraFornecedorRepository.persist(s)
                }
            }
        }
        // This is reached only after the loop, so an exception from executeGet leaves the old
        // timestamp in place.
        updateLastUpdate(resource, timestamp)
    }

    /**
     * Looks up each association's local row by serverId and copies its id onto the entity. When no
     * local match is found, the id is left unchanged.
     */
    fun callback(entity: SafraFornecedor) {
        for (index in 0..2) {
            if (index == 0) {
                val f = fornecedorRepository.findByServerId(entity.fornecedor.serverId)
                if (f != null) {
                    entity.fornecedor.id = f.id
                }
            } else if (index == 1) {
                val e = safraRepository.findByServerId(entity.safra.serverId)
                if (e != null) {
                    entity.safra.id = e.id
                }
            } else if (index == 2) {
                // insumo is optional and is skipped when it is null or its serverId is not
                // positive.
                if (entity.insumo != null && entity.insumo!!.serverId > 0) {
                    val e = insumoRepository.findByServerId(entity.insumo!!.serverId)
                    if (e != null) {
                        entity.insumo!!.id = e.id
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    fun updateLastUpdate(keyName: String, lastUpdate: String) {

        val editor = pref.edit()

        var key = "last_update_" + keyName
        // Quotes, newlines and spaces are stripped, so a raw value of "\"12345\"\n" is stored as
        // 12345.
        editor.putString(key, lastUpdate.replace("\"", "").replace("\n", "").replace(" ", ""))

        // commit writes synchronously, so the key is saved before the method returns.
        editor.commit()
    }


}
