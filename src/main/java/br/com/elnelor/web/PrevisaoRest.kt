/*
 * Keeps previsao records in step with the server in both directions. postPrevisao sends local
 * records whose syncOk is false and saves the id the server returns. getPrevisao downloads the
 * records changed since the stored timestamp, marks them synced and saves each one in one
 * transaction, matched by serverId. Before each previsao is written, callback saves its fornecedor
 * with its endereco, then its safra and its insumo, each with the same find-by-serverId then
 * merge-or-persist step. The timestamp is stored last, as in MetaRest.
 */
package br.com.elnelor.web

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import br.com.mobilemind.api.droidutil.rest.WsEntityConverter
import br.com.mobilemind.api.droidutil.rest.WsExecutor
import br.com.mobilemind.api.json.JSON
import br.com.mobilemind.api.json.JSONObject
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.models.Endereco
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Insumo
import br.com.elnelor.models.Previsao
import br.com.elnelor.models.Safra
import br.com.elnelor.repositories.EnderecoRepository
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.InsumoRepository
import br.com.elnelor.repositories.PrevisaoRepository
import br.com.elnelor.repositories.SafraRepository
import br.com.elnelor.support.AppConfigs
import java.io.IOException

/**
 * force makes getPrevisao send lastUpdate=0 and ignore the stored "last_update_previsao" value.
 */
class PrevisaoRest(var context: Context, val force: Boolean = false) {
    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    var resource: String = "previsao"
    var previsaoRepository = VelosterRepository.getDynamicFinder(PrevisaoRepository::class.java, Previsao::class.java)
    var enderecoRepository = VelosterRepository.getDynamicFinder(EnderecoRepository::class.java, Endereco::class.java)
    var fornecedorRepository = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
    var safraRepository = VelosterRepository.getDynamicFinder(SafraRepository::class.java, Safra::class.java)
    var insumoRepository = VelosterRepository.getDynamicFinder(InsumoRepository::class.java, Insumo::class.java)

    /**
     * Serializes one Previsao for the POST body in postPrevisao.
     */
    val previsaoConverter = object : WsEntityConverter<Previsao> {
        val json = JSON(Previsao::class.java)
        override fun toEntity(entity: Previsao): String {
            return json.toJSON(entity).toString()
        }

        override fun toObject(value: String?): Previsao {
            return json.fromJSON(value)
        }
    }

    /**
     * Turns the GET response, a JSON array, into the list that getPrevisao saves.
     */
    val previsaoListConverter = object : WsEntityConverter<List<Previsao>> {
        val json = JSON(Previsao::class.java)
        override fun toEntity(entities: List<Previsao>): String {
            return json.toJSONArray(entities).toString()
        }

        override fun toObject(value: String?): List<Previsao> {
            return json.fromJSONArray(value)
        }
    }

    /**
     * Sends each record with syncOk false in its own POST and saves it in its own transaction. An
     * exception from any request stops the loop, and the records after it stay unsent, while those
     * before it stay synced.
     */
    fun postPrevisao() {
        // The token is read once and used for every POST in the loop.
        val token = pref.getString("token", "")
        val items = previsaoRepository.findAllBySyncOk(false)
        items.forEach {
            val id = WsExecutor<Any>(context)
                .setBaseUrl(AppConfigs.API_URL)
                .addHeaderParam("X-Auth-Token", token)
                .setEntity(previsaoConverter.toEntity(it))
                .setResource("/" + resource)
                .executePostAsString()
            // The POST response is read as a JSON object, and its "id" becomes the serverId. Later
            // downloads then match this row in findByServerId instead of adding a copy.
            it.serverId = JSONObject(id).getLong("id")
            // With syncOk true, the record is no longer picked up by findAllBySyncOk(false) on the
            // next call.
            it.syncOk = true
            previsaoRepository.veloster.runTrans {
                previsaoRepository.merge(it)
            }
        }
    }

    @Throws(IOException::class)
    fun getPrevisao() {
        val lastUpdate = if (force) "0" else pref.getString("last_update_" + resource, "0")
        Log.i("LASTUPDATE PR", lastUpdate.toString())
        // Taken before the download, so a change made while it runs is fetched again next time.
        val timestamp = Connection.serverTimestamp(context)
        // The whole response is converted before the transaction opens, so a conversion error
        // writes nothing and leaves the timestamp unchanged.
        val previsoes = previsaoListConverter.toObject(WsExecutor<Any>(context)
            .setBaseUrl(AppConfigs.API_URL)
            .addHeaderParam("X-Auth-Token", pref.getString("token", ""))
            .setResource("/" + resource + "?lastUpdate=" + lastUpdate)
            .executeGetAsString())
        previsaoRepository.veloster.runTrans {
            previsoes.forEach {
                // Downloaded records are marked synced so that postPrevisao does not send them
                // back to the server.
                it.syncOk = true
                val previsao = previsaoRepository.findByServerId(it.serverId)
                if (previsao != null) {
                    it.id = previsao.id
                    // callback runs before the previsao is merged or persisted, so its fornecedor,
                    // safra and insumo rows are written first.
                    callback(it)
                    previsaoRepository.merge(it)
                } else {
                    callback(it)
                    previsaoRepository.persist(it)
                }
            }
        }
        updateLastUpdate(resource, timestamp)
    }

    /**
     * Runs inside getPrevisao's transaction. The loop over 0..2 with when runs fornecedor, safra
     * and insumo once each, in that order. A null fornecedor, safra or insumo makes !! throw,
     * which ends getPrevisao before the timestamp is stored.
     */
    fun callback(entity: Previsao) {
        for (i in 0..2) {
            when (i) {
                0 -> {
                    // The stored fornecedor is looked up before its endereco is saved, but only
                    // its id is used later.
                    val fornecedor = fornecedorRepository.findByServerId(entity.fornecedor!!.serverId)
                    // The endereco is saved first, for a new and an existing fornecedor alike.
                    val endereco =
                        enderecoRepository.findByServerId(entity.fornecedor!!.endereco.serverId)
                    if (endereco != null) {
                        // The downloaded endereco takes the local id of the row already stored
                        // with the same serverId, so the merge updates that row, not a new copy.
                        entity.fornecedor!!.endereco.id = endereco.id
                        enderecoRepository.merge(entity.fornecedor!!.endereco)
                    } else {
                        enderecoRepository.persist(entity.fornecedor!!.endereco)
                    }
                    if (fornecedor != null) {
                        // As with endereco, copying the local id makes merge overwrite the stored
                        // fornecedor instead of adding a new row.
                        entity.fornecedor!!.id = fornecedor.id
                        fornecedorRepository.merge(entity.fornecedor)
                    } else {
                        fornecedorRepository.persist(entity.fornecedor)
                    }
                }
                1 -> {
                    // Same upsert by serverId as the fornecedor branch, for the safra.
                    val safra = safraRepository.findByServerId(entity.safra!!.serverId)
                    if (safra != null) {
                        entity.safra!!.id = safra.id
                        safraRepository.merge(entity.safra)
                    } else {
                        safraRepository.persist(entity.safra)
                    }
                }
                2 -> {
                    // Same upsert by serverId, for the insumo.
                    val insumo = insumoRepository.findByServerId(entity.insumo!!.serverId)
                    if (insumo != null) {
                        entity.insumo!!.id = insumo.id
                        insumoRepository.merge(entity.insumo)
                    } else {
                        insumoRepository.persist(entity.insumo)
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    fun updateLastUpdate(keyName: String, timestamp: String) {
        val editor = pref.edit()
        // Stored as "last_update_previsao" with quotes, newlines and spaces removed, so
        // "\"12345\"\n" becomes 12345.
        editor.putString("last_update_" + keyName, timestamp.replace("\"", "").replace("\n", "").replace(" ", ""))
        // commit is synchronous, so the new timestamp is stored before getPrevisao returns.
        editor.commit()
    }
}
