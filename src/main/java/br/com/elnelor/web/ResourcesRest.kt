/*
 * Keeps local Veloster tables in step with a REST API, using a token and per-resource markers kept
 * in the default SharedPreferences. signUp must run first: it stores the token that every other
 * call sends as X-Auth-Token, and without it an empty string is sent. getResource downloads only
 * what changed since a stored server timestamp and upserts each row by serverId. financeiroGet
 * pages through a whole resource and replaces its table at most once a day. postResource uploads
 * rows that have no serverId yet and stores the ids the server gives back.
 */
package br.com.elnelor.web

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import br.com.mobilemind.api.droidutil.rest.BasicAuthentication
import br.com.mobilemind.api.droidutil.rest.WsEntityConverter
import br.com.mobilemind.api.droidutil.rest.WsExecutor
import br.com.mobilemind.api.json.JSON
import br.com.mobilemind.api.json.JSONObject
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.models.Adiantamento
import br.com.elnelor.models.Compra
import br.com.elnelor.models.Endereco
import br.com.elnelor.models.EntityBase
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Insumo
import br.com.elnelor.models.Pagamento
import br.com.elnelor.models.Safra
import br.com.elnelor.models.Usuario
import br.com.elnelor.repositories.AdiantamentoRepository
import br.com.elnelor.repositories.CompraRepository
import br.com.elnelor.repositories.EnderecoRepository
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.InsumoRepository
import br.com.elnelor.repositories.PagamentoRepository
import br.com.elnelor.repositories.ResourceRepository
import br.com.elnelor.repositories.SafraRepository
import br.com.elnelor.repositories.UsuarioRepository
import br.com.elnelor.support.AppConfigs
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * When force is true, getResource asks for everything by sending lastUpdate 0, and financeiroGet
 * ignores its once-a-day check.
 */
class ResourcesRest(val context: Context, val force: Boolean = false) {

    /**
     * Holds the login data from signUp and one last_update_<resource> entry per synced resource.
     */
    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Each repository comes from VelosterRepository.getDynamicFinder, built from its interface and
     * its entity class.
     */
    val safraRepository: SafraRepository = VelosterRepository.getDynamicFinder(SafraRepository::class.java, Safra::class.java)
    val fornecedorRepository: FornecedorRepository = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
    val usuarioRepository: UsuarioRepository = VelosterRepository.getDynamicFinder(UsuarioRepository::class.java, Usuario::class.java)
    val insumoRepository: InsumoRepository = VelosterRepository.getDynamicFinder(InsumoRepository::class.java, Insumo::class.java)
    val enderecoRepository: EnderecoRepository = VelosterRepository.getDynamicFinder(EnderecoRepository::class.java, Endereco::class.java)

    val compraRepository: CompraRepository = VelosterRepository.getDynamicFinder(CompraRepository::class.java, Compra::class.java)
    val pagamentoRepository: PagamentoRepository = VelosterRepository.getDynamicFinder(PagamentoRepository::class.java, Pagamento::class.java)
    val adiantamentoRepository: AdiantamentoRepository = VelosterRepository.getDynamicFinder(AdiantamentoRepository::class.java, Adiantamento::class.java)

    /**
     * Calls /auth with basic authentication and copies token, tenant, name and email from the
     * response, plus the given username, into preferences.
     */
    fun signUp(username: String, passowrd: String) {

        val resultado = WsExecutor(context)
            .setBaseUrl(AppConfigs.API_URL)
            .setResource("/auth")
            .setBasicAuthentication(BasicAuthentication(username, passowrd))
            .executeGetAsString()

        val json = JSONObject(resultado)

        val token = json.getString("token")
        val name = json.getString("name")
        val tenant = json.getString("tenant")
        val email = json.getString("email")

        val editor = pref.edit()
        editor.putString("token", token)
        editor.putString("tenant", tenant)
        editor.putString("name", name)
        editor.putString("email", email)
        editor.putString("username", username)
        editor.putBoolean("loggedIn", true)
        // commit writes synchronously, so the token can be read as soon as this method returns.
        editor.commit()

    }

    fun getSafra() {
        getResource("safra", safraConverter, safraRepository)
    }

    fun getFornecedor() {
        // The callback runs inside getResource's transaction, before the fornecedor itself is
        // written. If its endereco is already stored locally, the local id is copied onto it so
        // merge updates that row instead of inserting a second one.
        getResource("fornecedor", fornecedorConverter, fornecedorRepository){ fornecedor ->
            val endereco = enderecoRepository.findByServerId(fornecedor.endereco.serverId)
            if (endereco != null){
                fornecedor.endereco.id = endereco.id
                enderecoRepository.merge(fornecedor.endereco)
            } else {
                enderecoRepository.persist(fornecedor.endereco)

            }
        }
    }

    fun getUsuario() {
        // The server resource tecnico fills the Usuario table.
        getResource("tecnico", usuarioConverter, usuarioRepository)
    }

    fun getInsumo() {
        getResource("insumo", insumoConverter, insumoRepository)
    }

    fun <T : EntityBase<T>> getResource(resource: String, converter: WsEntityConverter<List<T>>, repository: ResourceRepository<T>, callback: ((T) -> Unit)? = null) {

        var auxLastUpdate = "0"

        try {

            val executor = WsExecutor(context)

            val token = pref.getString("token", "")
            val lastUpdateString = pref.getString("last_update_$resource", "0")
            // The stored value is cleaned of quotes, newlines and spaces before it goes into the
            // query string. For example, "\"1700\"\n" becomes 1700.
            auxLastUpdate = lastUpdateString!!
                .replace("\"", "")
                .replace("\n", "")
                .replace(" ", "")

            val lastUpdate = if (!force) auxLastUpdate else "0"

            Log.i("LASTUPDATE", lastUpdate)

            // Taken before the download, so a change made while it runs is fetched again next time.
            val timestamp = Connection.serverTimestamp(context)

            val resultado = executor
                .setBaseUrl(AppConfigs.API_URL)
                .addHeaderParam("X-Auth-Token", token)
                .setResource("/$resource?lastUpdate=$lastUpdate")
                .executeGetAsString()

            val resultadoTrim = resultado.trim()

            // A body of [] skips the converter. An empty result still moves the marker forward.
            val entities = if (resultadoTrim != "[]")
                converter.toObject(resultadoTrim)
            else
                ArrayList()


            repository.getVeloster().runTrans {
                entities.forEach { r ->
                    val b = repository.findByServerId(r.serverId)
                    if (b != null) {
                        r.id = b.id
                        callback?.invoke(r)
                        repository.merge(r)
                    } else {
                        callback?.invoke(r)
                        repository.persist(r)
                    }
                }
            }

            // This runs only after the transaction succeeds. After any failure the marker is left
            // unchanged, so the next call asks for the same window again.
            updateLastUpdate(resource, timestamp)

        } catch (ex: Exception) {
            // Failures are only logged here; the caller still receives the exception.
            Log.e("err getResource", resource)
            throw ex
        }
    }


    /**
     * A serverId of 0 marks rows never uploaded. Each row is posted on its own, and the id
     * returned by the server is merged back, so a later call skips it. There is no transaction, so
     * if a post fails midway, rows already sent keep their ids and the rest are retried next time.
     */
    fun <T : EntityBase<T>> postResource(resource: String, clazz: Class<T>, repository: ResourceRepository<T>) {

        val token = pref.getString("token", "")

        val entities = repository.findAllByServerId(0L)
        val json: JSON<T> = JSON(clazz)

        entities.forEach { e ->

            val resposta = WsExecutor(context)
                .setBaseUrl(AppConfigs.API_URL)
                .addHeaderParam("X-Auth-Token", token)
                .setEntity(json.toJSON(e).toString())
                .setResource("/$resource")
                .executePostAsString()

            e.serverId = JSONObject(resposta).getLong("id")
            repository.merge(e)
        }
    }

    /** Stores [resultado], the server's time taken before a download, or else asks for it now. */
    fun updateLastUpdate(keyName: String, resultado: String = Connection.serverTimestamp(context)) {
        val editor = pref.edit()
        editor.putString("last_update_$keyName", resultado)
        editor.commit()
    }



    fun getCompras(){
        Log.i("COMPRAS", "GET")
        financeiroGet("compras", compraConverter, compraRepository)
    }

    fun getPagamentos(){
        Log.i("PAGAMENTOS", "GET")
        financeiroGet("pagamentos", pagamentoConverter, pagamentoRepository)
    }

    fun getAdiantamentos(){
        Log.i("ADIANTAMENTOS", "GET")
        financeiroGet("adiantamentos", adiantamentoConverter, adiantamentoRepository)
    }

    /**
     * limit is the page size, sent together with a growing offset.
     */
    fun <T : EntityBase<T>> financeiroGet(resource: String, converter: WsEntityConverter<List<T>>, repository: ResourceRepository<T>, limit: Int = 500) {
        try {

            val lastDate = pref.getString("last_update_$resource", "00000000000000")!!
                .replace("\"", "")
                .replace("\n", "")
                .replace(" ", "")

            Log.i("financeiroGet", "lastupdate = $lastDate")

            // The stored marker must match todayIsAfter's yyyyMMddHHmmss pattern. Otherwise
            // parsing throws, and the exception is logged and rethrown below. If the last sync
            // happened today, nothing is fetched.
            if (!todayIsAfter(lastDate) && !force) {
                return
            }

            val executor = WsExecutor(context)
            val token = pref.getString("token", "")

            var buscando = true
            // Example with limit 500 and 1200 rows: requests at offsets 0, 500 and 1000 return
            // 500, 500 and 200 rows. The request at 1500 returns empty and stops the loop. A short
            // page does not end the loop by itself.
            var offset  = 0
            // Every page is downloaded before the local rows are touched.
            val todas = ArrayList<T>()

            // Pages through the resource until the server returns an empty list
            while (buscando){

                Log.i(resource, "offset = $offset")

                val resultado = executor
                    .setBaseUrl(AppConfigs.API_URL)
                    .addHeaderParam("X-Auth-Token", token)
                    .setResource("/$resource?limit=$limit&offset=$offset")
                    .executeGetAsString()

                val resultadoTrim = resultado.trim()

                val entities = if (resultadoTrim != "[]")
                    converter.toObject(resultadoTrim)
                else
                    ArrayList()

                // An empty page ends the loop. Any other page moves offset forward by one full
                // limit.
                if (entities.isEmpty()){
                    buscando = false
                } else {
                    offset += limit
                }

                todas.addAll(entities)
            }
            // Every local row is deleted and the download stored in one transaction, so a failure
            // keeps the old rows. Because the table is empty, rows persist without looking up
            // serverId.
            repository.getVeloster().runTrans {
                repository.removeByCriteria(repository.createCriteria())
                todas.forEach { r ->
                    repository.persist(r)
                }
            }
            // Written only after the replace commits, so a failure leaves the day check open for a
            // retry.
            updateLastUpdate(resource)

        } catch (ex: Exception) {
            Log.e("err getResource", resource)
            throw ex
        }
    }

    /**
     * Returns true when the parsed date falls before the start of today in the default time zone.
     * For example, a marker at 23:59:59 yesterday gives true, and one at 00:00:01 today gives
     * false.
     */
    fun todayIsAfter(strDate: String): Boolean {
        val dateLastUpdate = SimpleDateFormat("yyyyMMddHHmmss").parse(strDate)
        val calendar = Calendar.getInstance()
        // Milliseconds are not cleared, so todayStart lies a fraction of a second after midnight.
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        val todayStart = Date(calendar.timeInMillis)
        return todayStart.after(dateLastUpdate)
    }

}
