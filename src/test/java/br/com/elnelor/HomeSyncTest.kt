/*
 * Tests login, the home screen and synchronisation against the test API, all under Robolectric.
 * Most tests log in through the real form so that a token and account land in the default
 * preferences, then build HomeActivity and press its sync button. Assertions read the local
 * Veloster tables and the "last_update_*" preference stamps to see what was downloaded or posted.
 * Some tests call the REST classes directly instead, to check one call in isolation, and the alarm
 * test runs the background receiver with the network switched off and then on.
 */
package br.com.elnelor

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.ListView
import br.com.elnelor.models.Adiantamento
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Compra
import br.com.elnelor.models.Endereco
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Meta
import br.com.elnelor.models.Pagamento
import br.com.elnelor.models.Previsao
import br.com.elnelor.models.SafraFornecedor
import br.com.elnelor.models.Turno
import br.com.elnelor.repositories.AgendamentoRepository
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.PrevisaoRepository
import br.com.elnelor.repositories.EnderecoRepository
import br.com.elnelor.web.AgendamentoRest
import br.com.elnelor.web.PrevisaoRest
import br.com.elnelor.web.ResourcesRest
import java.text.SimpleDateFormat
import java.util.Date
import br.com.elnelor.services.PluginAlarmReceiver
import br.com.mobilemind.veloster.tools.VelosterRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeSyncTest {

    /**
     * Getters, so each use reads the application and preferences of the current test run.
     */
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() = AppTestSupport.setUp(withApi = true)

    /**
     * Fills both fields, submits, and drains queued tasks so the API reply has been handled before
     * returning.
     */
    fun login(user: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.txtUserName).setText(user)
        activity.findViewById<EditText>(R.id.txtPassword).setText(password)
        activity.onLogin(activity.findViewById<Button>(R.id.txtUserName))
        AppTestSupport.runTasks()
        return activity
    }

    @Test
    fun goodLoginStoresTheAccountAndOpensHome() {
        // "uva2026" is the password the test API accepts for "joao"; the next test uses a wrong
        // one.
        val activity = login("joao", "uva2026")

        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(prefs.getBoolean("loggedIn", false))
        assertEquals("joao", prefs.getString("username", null))
        assertEquals("joao@elnelor.com.br", prefs.getString("email", null))
        assertEquals("elnelor", prefs.getString("tenant", null))
        assertNotNull(prefs.getString("name", null))
        assertNotNull(prefs.getString("token", null))
    }

    @Test
    fun refusedOrBlankPasswordStaysOnTheForm() {
        val refused = login("joao", "errada")
        assertNull(shadowOf(refused).nextStartedActivity)
        assertTrue(AppTestSupport.latestDialogMessage()!!.contains("401"))
        assertTrue(!prefs.getBoolean("loggedIn", false))

        // A password that is only a space is treated as blank and never reaches the server.
        val blank = login("joao", " ")
        assertEquals("Informe sua senha", AppTestSupport.latestDialogMessage())
        assertNull(shadowOf(blank).nextStartedActivity)
    }

    @Test
    fun loggedInUserLandsOnHomeWhoseButtonsOpenEachScreen() {
        // With the flag already set, LoginActivity forwards to Home as soon as it starts.
        prefs.edit().putBoolean("loggedIn", true).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val expected = mapOf(
            R.id.btnNovoAgendamento to AgendamentoActivity::class.java,
            R.id.btnResumo to ResumoActivity::class.java,
            R.id.btnFornecedores to FornecedoresActivity::class.java,
            R.id.btnNovaPrevisao to PrevisaoActivity::class.java,
            R.id.btnConfiguracoes to ConfiguracaoActivity::class.java)
        for ((button, screen) in expected) {
            home.findViewById<Button>(button).performClick()
            // nextStartedActivity removes the intent it returns, so each loop pass sees only the
            // click it just made.
            val started = shadowOf(home).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            if (screen == AgendamentoActivity::class.java) assertEquals("HomeActivity", started.getStringExtra("from"))
        }
    }

    val fornecedores get() = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
    val agendamentos get() = VelosterRepository.getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java)
    val previsoes get() = VelosterRepository.getDynamicFinder(PrevisaoRepository::class.java, Previsao::class.java)

    /**
     * Goes through the same button a user presses and waits for every queued task to finish.
     */
    fun sync(home: HomeActivity) {
        home.findViewById<Button>(R.id.btnSincronizar).performClick()
        AppTestSupport.runTasks()
    }

    @Test
    fun syncFromHomeFillsTheTablesAndShowsTheSyncAndTotals() {
        login("joao", "uva2026")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        sync(home)

        // The API provides three suppliers; later tests compare against this count to detect
        // duplicates.
        assertEquals(3, fornecedores.list().size)
        assertTrue(fornecedores.list().all { it.endereco.rua.isNotEmpty() })
        assertTrue(agendamentos.list().all { it.syncOk && it.fornecedor!!.nome.isNotEmpty() && it.safra!!.descricao.isNotEmpty() })
        assertTrue(previsoes.list().isNotEmpty())
        listOf(Compra::class.java, Pagamento::class.java, Adiantamento::class.java, Meta::class.java, SafraFornecedor::class.java)
            .forEach { assertTrue(it.simpleName, VelosterRepository.getVeloster(it).list().isNotEmpty()) }
        val lastSync = prefs.getString(app.getString(R.string.last_successful_sync), null)!!
        assertTrue(home.findViewById<TextView>(R.id.txtUltimaSincronizacao).text.contains(lastSync))
        // The goal is saved as a float and shown with dot grouping and a "KG" suffix.
        assertEquals(30000f, prefs.getFloat("metaGeral", 0f))
        assertEquals("30.000 KG", home.findViewById<TextView>(R.id.txtMetaGeral).text.toString())
        assertTrue(home.findViewById<ListView>(R.id.listViewAgendamentos).adapter.count > 0)
    }

    @Test
    fun nextSyncPostsLocalRecordsAsksOnlyForChangesAndKeepsTimestampsOnFailure() {
        login("joao", "uva2026")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        sync(home)
        val synced = agendamentos.list().first()
        // A new local record with no server id yet, so the next sync must POST it.
        val novo = Agendamento(Date(), "77", Turno.Tarde, synced.fornecedor, synced.safra!!, synced.usuario, synced.insumo, 1200.0)
        agendamentos.persist(novo)
        val previsao = Previsao(synced.safra!!, synced.fornecedor!!, synced.insumo!!, 9000.0)
        previsoes.persist(previsao)
        val metas = VelosterRepository.getVeloster(Meta::class.java)
        // Meta and compra rows are wiped locally; if the next sync downloaded everything again
        // they would come back, so their staying empty shows it asks only for changes.
        metas.executeNativeQuery("delete from " + metas.tableName())
        val compras = VelosterRepository.getVeloster(Compra::class.java)
        compras.executeNativeQuery("delete from " + compras.tableName())

        sync(home)
        val posted = agendamentos.load(novo.getId())
        assertTrue(posted.syncOk && posted.serverId > 0)
        assertTrue(previsoes.load(previsao.getId()).let { it.syncOk && it.serverId > 0 })
        assertEquals(0, metas.list().size)
        assertEquals(0, compras.list().size)
        assertEquals(3, fornecedores.list().size)
        // Three addresses after two syncs means the supplier download updates existing rows
        // instead of adding copies.
        assertEquals(3, VelosterRepository.getVeloster(Endereco::class.java).list().size)

        // The stamp is kept so the failing sync below can be checked against it.
        val stamp = prefs.getString("last_update_fornecedor", null)
        prefs.edit().putString("token", "expirado").commit()
        sync(home)
        assertTrue(AppTestSupport.latestDialogMessage()!!.contains("401"))
        assertEquals(stamp, prefs.getString("last_update_fornecedor", null))
    }

    @Test
    fun aChangeMadeWhileASyncDownloadsIsFetchedByTheNext() {
        login("joao", "uva2026")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val token = prefs.getString("token", null)!!
        val today = SimpleDateFormat("dd/MM/yyyy").format(Date())
        // the change lands a second after the download, before the app used to ask for the server's time
        AppTestSupport.relay("/agendamento") {
            // The sleep puts more than a second between the download and the new record.
            Thread.sleep(1100)
            AppTestSupport.postToApi("agendamento", """{"num_ordem": "0099", "data_entrega_previsao": "$today", "turno_entrega_previsao": "manha",
                "fornecedor": 1, "tecnico": 1, "safra": 3, "insumo": 1, "kg_previsao": 500.0, "status": "pendente"}""", token)
        }
        // The first sync is the one whose download triggers the relay; the second must still fetch
        // "0099", so the stamp kept from the first cannot be later than that change.
        sync(home)
        sync(home)
        assertTrue(agendamentos.list().any { it.numeroOrdem == "0099" })
    }

    @Test
    fun aPostThatFailsKeepsWhatWasSentBeforeIt() {
        login("joao", "uva2026")
        sync(Robolectric.buildActivity(HomeActivity::class.java).setup().get())
        val s = agendamentos.list().first()
        // the server has no record 999, so the second POST of each fails
        val ags = listOf(0L, 999L).map { id -> Agendamento(Date(), "", Turno.Tarde, s.fornecedor, s.safra!!, s.usuario, s.insumo, 100.0)
            .also { it.serverId = id; agendamentos.persist(it) } }
        // Previsões follow the same pattern: one new (server id 0) and one pointing at server id
        // 999.
        val prevs = listOf(0L, 999L).map { id -> Previsao(s.safra!!, s.fornecedor!!, s.insumo!!, 100.0).also { it.serverId = id; previsoes.persist(it) } }
        // Called directly, so the failure surfaces as an exception instead of a dialog.
        assertThrows(Exception::class.java) { AgendamentoRest(app).postAgendamento() }
        assertThrows(Exception::class.java) { PrevisaoRest(app).postPrevisao() }
        // The first record must be saved as synced even though a later POST in the same run threw.
        assertTrue(agendamentos.load(ags[0].id).let { it.syncOk && it.serverId > 0 })
        assertTrue(previsoes.load(prevs[0].id).let { it.syncOk && it.serverId > 0 })
    }

    @Test
    fun previsaoAndAgendamentoSyncsStoreTheServersEnderecoOfTheirFornecedores() {
        ResourcesRest(app).signUp("joao", "uva2026")
        val enderecos = VelosterRepository.getDynamicFinder(EnderecoRepository::class.java, Endereco::class.java)
        // Local address and supplier both carry server id 1, so the download is expected to match
        // them by that id.
        val velho = Endereco("RS", "", "", "Rua velha", "").also { it.serverId = 1; enderecos.persist(it) }
        fornecedores.persist(Fornecedor("Valdir", endereco = velho).also { it.serverId = 1 })
        PrevisaoRest(app).getPrevisao()
        assertEquals("Linha Leopoldina", enderecos.load(velho.id)!!.rua)
        // Writes the in-memory "Rua velha" values back, so the agendamento download is checked
        // separately from the previsão one.
        enderecos.merge(velho)
        AgendamentoRest(app).getAgendamento()
        assertEquals("Linha Leopoldina", enderecos.load(velho.id)!!.rua)
    }

    @Test
    fun alarmSyncsInTheBackgroundOnlyWhenConnected() {
        login("joao", "uva2026")
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network the receiver must not start a sync.
        connectivity.setActiveNetworkInfo(null)
        PluginAlarmReceiver().onReceive(app, Intent())
        // Gives any background work time to run before checking that no stamp was written.
        Thread.sleep(300)
        assertNull(prefs.getString("last_update_fornecedor", null))

        connectivity.setActiveNetworkInfo(network)
        PluginAlarmReceiver().onReceive(app, Intent())
        // The receiver's sync runs off the test thread, so this polls for up to 20 s, every 100
        // ms, until the adiantamentos stamp appears.
        val deadline = System.currentTimeMillis() + 20000
        while (prefs.getString("last_update_adiantamentos", null) == null && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals(3, fornecedores.list().size)
    }
}
