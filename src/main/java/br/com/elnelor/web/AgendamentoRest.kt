/*
 * Synchronises scheduling records between the local Veloster database and the REST API.
 * postAgendamento uploads local rows not yet marked as synced and stores the id the server
 * returns. getAgendamento downloads the records changed since the stored timestamp and rewrites
 * their delivery-shift strings into Turno values. It then upserts each record by serverId, with
 * callback first saving the supplier, address, harvest, input and user it points to. Both methods
 * read the token from the default SharedPreferences, and updateLastUpdate writes the timestamp
 * under a key built from resource.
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
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Endereco
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Insumo
import br.com.elnelor.models.Safra
import br.com.elnelor.models.Turno
import br.com.elnelor.models.Usuario
import br.com.elnelor.repositories.AgendamentoRepository
import br.com.elnelor.repositories.EnderecoRepository
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.InsumoRepository
import br.com.elnelor.repositories.SafraRepository
import br.com.elnelor.repositories.UsuarioRepository
import br.com.elnelor.support.AppConfigs
import br.com.elnelor.support.Delegate
import java.io.IOException

/**
 * With force true, getAgendamento ignores the stored timestamp and sends lastUpdate=0, the same
 * query as on a first run.
 */
class AgendamentoRest(var context: Context, val force: Boolean = false) {
    /**
     * Holds the "token" key and the "last_update_" keys that this class reads and writes.
     */
    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Serves as both the URL path and the suffix of the preference key, so renaming it also
     * orphans the stored timestamp.
     */
    var resource = "agendamento"
    /**
     * Each repository is matched by serverId, so a row downloaded from the server maps to a local
     * row rather than being added again.
     */
    var agendamentoRepository = VelosterRepository.getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java)
    var fornecedorRepository = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
    var enderecoRepository = VelosterRepository.getDynamicFinder(EnderecoRepository::class.java, Endereco::class.java)
    var safraRepository = VelosterRepository.getDynamicFinder(SafraRepository::class.java, Safra::class.java)
    var insumoRepository = VelosterRepository.getDynamicFinder(InsumoRepository::class.java, Insumo::class.java)
    var usuarioRepository = VelosterRepository.getDynamicFinder(UsuarioRepository::class.java, Usuario::class.java)

    /**
     * Converts a single record, used to build the body of each POST.
     */
    val agendamentoConverter = object : WsEntityConverter<Agendamento> {
        val json = JSON(Agendamento::class.java)
        override fun toEntity(entity: Agendamento): String {
            return json.toJSON(entity).toString()
        }

        override fun toObject(value: String?): Agendamento {
            return json.fromJSON(value)
        }
    }

    /**
     * Converts the array returned by the GET into entities.
     */
    val agendamentoListConverter = object : WsEntityConverter<List<Agendamento>> {
        val json = JSON(Agendamento::class.java)
        override fun toEntity(entities: List<Agendamento>): String {
            return json.toJSONArray(entities).toString()
        }

        override fun toObject(value: String?): List<Agendamento> {
            return json.fromJSONArray(value)
        }
    }

    /**
     * Uploads every row whose syncOk is false, with one POST per row, each row saved in its own
     * transaction, so rows the server already took stay synced when a later POST fails.
     * A missing token is sent as an empty header value.
     */
    fun postAgendamento() {
        Log.i("AGENDAMENTO","POST")
        val token = pref.getString("token", "")
        val list = agendamentoRepository.findAllBySyncOk(false)
        for (a in list) {
            val res = WsExecutor(context).setBaseUrl(AppConfigs.API_URL)
                    .addHeaderParam("X-Auth-Token",token)
                    .setEntity(agendamentoConverter.toEntity(a))
                    .setResource("/" + resource)
                    .executePostAsString()
            // The server's reply must be a JSON object with "id". Storing it lets getAgendamento
            // later find this row with findByServerId and merge the downloaded copy into it
            // instead of duplicating it.
            a.serverId = JSONObject(res).getLong("id")
            a.syncOk = true
            agendamentoRepository.veloster.runTrans {
                agendamentoRepository.merge(a)
            }
        }
    }

    @Throws(IOException::class)
    fun getAgendamento(){
        val token = pref.getString("token", "")
        // The stored value is "0" until the first successful download saves a timestamp.
        var lastUpdate = pref.getString("last_update_" + resource, "0")
        if ( force )
            lastUpdate = "0"
        Log.i("LASTUPDATE AG",lastUpdate.toString())
        // The server's time is taken before the download, so a change made while it runs is
        // fetched again next time.
        val timestamp = Connection.serverTimestamp(context)
        // lastUpdate is appended to the query string as it stands, which works only because
        // updateLastUpdate has already removed quotes, spaces and newlines.
        var entityJson = WsExecutor(context).setBaseUrl(AppConfigs.API_URL)
                .addHeaderParam("X-Auth-Token",token)
                .setResource("/" + resource+"?lastUpdate="+lastUpdate)
                .executeGetAsString()

        var filteredArray = JSONArray();
        var filteredJson = "";
        try {
            val jsonArray = JSONArray(entityJson);
            // For an empty array the range is 0..-1, so the loop does not run.
            for ( i in 0 .. jsonArray.length()-1 ){
                val obj = jsonArray.get(i)
                // Elements that are not objects are skipped. An object whose shift is anything
                // other than these three strings is dropped from the result.
                if ( obj is JSONObject ){
                    // keeps only items with a known delivery shift, mapped to the Turno enum
                    val turno = obj.get("turno_entrega_previsao")
                    if ( turno == "manha" ) {
                        obj.put("turno_entrega_previsao", Turno.Manha)
                        filteredArray.put(obj)
                    }else if ( turno == "tarde" ) {
                        obj.put("turno_entrega_previsao", Turno.Tarde)
                        filteredArray.put(obj)
                    }else if( turno == "noite" ){
                        obj.put("turno_entrega_previsao", Turno.Noite)
                        filteredArray.put(obj)
                    }
                }
            }
            filteredJson=filteredArray.toString()
        }catch (e:Exception){
            Delegate.processException(context,e)
            // Any failure while filtering leaves this empty, and the next step then parses the raw
            // response with no shift mapping and no filtering.
            filteredJson = ""
        }


        //SALVA NA MARRA
        val entities = if ( filteredJson.equals("") ) agendamentoListConverter.toObject(entityJson) else agendamentoListConverter.toObject(filteredJson)
        // All records are saved in one runTrans block. An exception from callback, for example a
        // record with no safra, propagates out of it, so updateLastUpdate is not reached.
        agendamentoRepository.veloster.runTrans {
            for (entity in entities) {
                entity.syncOk = true
                val find = agendamentoRepository.findByServerId(entity.serverId)
                if ( find == null )
                {
                    // callback runs before persist so that the related rows are saved and their
                    // local ids are set before the record that points to them.
                    callback(entity)
                    agendamentoRepository.persist(entity)
                }
                else
                {
                    // Copying the local id onto the downloaded entity makes merge update the
                    // existing row. Without it, a second copy would be written.
                    entity.id = find.id
                    callback(entity)
                    agendamentoRepository.merge(entity)
                }
            }
        }

        // This is reached only if everything above succeeded. The timestamp taken before the
        // download is stored after the save, so the next call asks only for later changes. If
        // anything throws earlier, the old value stays and the same range is fetched again.
        updateLastUpdate(resource, timestamp)
    }

    /**
     * Upserts the four related entities by serverId, in the order fornecedor (after its endereco),
     * safra, insumo, usuario. Each must be non-null. A null one throws NullPointerException, and
     * any later ones are left unsaved.
     */
    fun callback(entity: Agendamento) {
        // The loop with when simply runs the four cases in order 0, 1, 2, 3.
        for (i in 0..3){
            when(i){
                0 -> {
                    // The address is saved before its supplier so the supplier row refers to an
                    // address that already exists locally.
                    val e = enderecoRepository.findByServerId(entity.fornecedor!!.endereco.serverId)
                    if ( e == null )
                        enderecoRepository.persist(entity.fornecedor!!.endereco)
                    else {
                        entity.fornecedor!!.endereco.id = e.id
                        enderecoRepository.merge(entity.fornecedor!!.endereco)
                    }
                    val f = fornecedorRepository.findByServerId(entity.fornecedor!!.serverId)
                    if ( f == null )
                        fornecedorRepository.persist(entity.fornecedor)
                    else {
                        entity.fornecedor!!.id = f.id
                        fornecedorRepository.merge(entity.fornecedor)
                    }

                }
                1 -> {
                    val f = safraRepository.findByServerId(entity.safra!!.serverId)
                    if ( f == null )
                        safraRepository.persist(entity.safra)
                    else {
                        entity.safra!!.id = f.id
                        safraRepository.merge(entity.safra)
                    }
                }
                2 -> {
                    val f = insumoRepository.findByServerId(entity.insumo!!.serverId)
                    if ( f == null )
                        insumoRepository.persist(entity.insumo)
                    else {
                        entity.insumo!!.id = f.id
                        insumoRepository.merge(entity.insumo)
                    }
                }
                3 -> {
                    val f = usuarioRepository.findByServerId(entity.usuario!!.serverId)
                    if ( f == null )
                        usuarioRepository.persist(entity.usuario)
                    else {
                        entity.usuario!!.id = f.id
                        usuarioRepository.merge(entity.usuario)
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    fun updateLastUpdate(keyName: String, result: String) {
        val editor = pref.edit()
        // The value is cleaned before storing. For example, a server reply of "12345" in quotes
        // followed by a newline is saved as 12345, which fits into the query string.
        editor.putString("last_update_" + keyName, result.replace("\"", "").replace("\n", "").replace(" ", ""))
        // commit writes synchronously, so the new value is saved before getAgendamento returns.
        editor.commit()
    }
}
