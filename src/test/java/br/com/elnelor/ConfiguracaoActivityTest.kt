/*
 * Robolectric tests of the settings screen, driven through its preference fragment: account
 * summaries and logout, backup and restore, sending files by mail, and the sync interval alarm.
 * open builds the activity and takes the fragment from the content container; click calls a
 * preference's click listener and runs queued tasks, and pickOption chooses an item from the
 * latest list dialog. Backups are real files in the app's external files folder, so the restore
 * test depends on their timestamped names.
 */
package br.com.elnelor

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import br.com.elnelor.ConfiguracaoActivity.MainPreferenceFragment
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Previsao
import br.com.elnelor.models.Usuario
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.PrevisaoRepository
import br.com.elnelor.repositories.UsuarioRepository
import br.com.elnelor.services.PluginAlarmReceiver
import br.com.mobilemind.veloster.tools.VelosterRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfiguracaoActivityTest {

    /**
     * Getters, so each read goes to the current application and its default preferences.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val pref get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val fornecedores get() = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)

    @Before
    fun setUp() = AppTestSupport.setUp()

    /** Opens the screen as Home's Configurações button does and returns its settings fragment. */
    private fun open(): MainPreferenceFragment {
        val activity = Robolectric.buildActivity(ConfiguracaoActivity::class.java, Intent(app, ConfiguracaoActivity::class.java)).setup().get()
        // The fragment is looked up in android.R.id.content, where the activity places it.
        return activity.fragmentManager.findFragmentById(android.R.id.content) as MainPreferenceFragment
    }

    private fun MainPreferenceFragment.click(key: String) {
        val p = findPreference(key)
        // The listener is called directly rather than through a view click; runTasks then finishes
        // the dialogs and loaders it starts.
        p.onPreferenceClickListener.onPreferenceClick(p)
        AppTestSupport.runTasks()
    }

    private fun pickOption(index: Int) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        AppTestSupport.runTasks()
    }

    @Test
    fun showsAccountAndLogoutWipesTablesAndPreferences() {
        // commit writes synchronously, so the summaries see these values when the fragment opens.
        pref.edit().putString("tenant", "elnelor").putString("name", "Ana Souza").putString("username", "ana")
            .putBoolean("loggedIn", true).commit()
        fornecedores.persist(Fornecedor("Vinhedo Alto"))
        VelosterRepository.getDynamicFinder(PrevisaoRepository::class.java, Previsao::class.java).persist(Previsao(kgPrevisto = 900.0))
        VelosterRepository.getDynamicFinder(UsuarioRepository::class.java, Usuario::class.java).persist(Usuario("Ana"))

        val fragment = open()
        // Account summaries echo the stored values; the sync summary reads "Nunca" since no
        // interval has been chosen.
        assertEquals(listOf("elnelor", "Ana Souza", "ana", "1.14", "Nunca"),
            listOf("tenant", "name", "username", "versao", "sync").map { fragment.findPreference(it).summary.toString() })

        fragment.click("sair")
        assertEquals("Todos os dados serão perdidos. Você confirma?", AppTestSupport.latestDialogMessage())
        // Declining leaves the data in place.
        AppTestSupport.clickLatestDialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, fornecedores.list().size)

        fragment.click("sair")
        AppTestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        // Confirming empties each table seeded above and every preference, finishes the screen and
        // starts the login screen.
        for (clazz in listOf(Fornecedor::class.java, Previsao::class.java, Usuario::class.java))
            assertTrue(clazz.simpleName, VelosterRepository.getVeloster(clazz).list().isEmpty())
        assertTrue(pref.all.isEmpty())
        assertTrue(fragment.activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(fragment.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun restoreOfAChosenBackupBringsItsDataBack() {
        fornecedores.persist(Fornecedor("Vinhedo Alto", codigo = "F7"))
        val fragment = open()
        fragment.click("backup")
        assertTrue(AppTestSupport.latestDialogMessage()!!.endsWith("realizado com sucesso"))
        // Waiting past a full second keeps the second backup from taking the first one's name and
        // overwriting it.
        Thread.sleep(1100) // backups are named by the second
        fornecedores.persist(Fornecedor("Serra", codigo = "F8"))
        fragment.click("backup")
        // Emptying the table makes the restored record's return observable.
        fornecedores.list().forEach { fornecedores.remove(it) }

        fragment.click("restore")
        pickOption(1) // newest first: the older backup
        // A restore asks before replacing the data.
        assertTrue(AppTestSupport.latestDialogMessage()!!.startsWith("Os dados atuais serão substituídos"))
        AppTestSupport.clickLatestDialog(AlertDialog.BUTTON_POSITIVE)
        assertTrue(AppTestSupport.latestDialogMessage()!!.endsWith("restaurado com sucesso"))
        // Only the record present in the older backup comes back; the one saved after it does not.
        assertEquals("Vinhedo Alto", fornecedores.findByCodigo("F7")!!.nome)
        assertNull(fornecedores.findByCodigo("F8"))
    }

    @Test
    fun backupAndLogsAreSentByMail() {
        val fragment = open()
        fragment.click("backup")
        // backupDev lists the backups; with only one made, option 0 is that file.
        fragment.click("backupDev")
        pickOption(0)
        val backup = File(fragment.activity.getExternalFilesDir(null), "backups").listFiles()!!.single()
        assertEquals(backup.absolutePath, sentFile(fragment))

        fragment.click("logsDev")
        // Logs are sent from app.log in the internal files folder.
        assertEquals(File(app.filesDir, "app.log").absolutePath, sentFile(fragment))
    }

    /**
     * Returns the path of the stream attached to the send intent that the chooser wraps.
     */
    private fun sentFile(fragment: MainPreferenceFragment): String? {
        val chooser = shadowOf(fragment.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.path
    }

    @Test
    fun syncIntervalSetsTheAlarmAndNuncaCancelsIt() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        var fragment = open()
        fragment.click("sync")
        // Option 2 stores five minutes, an interval of 300000 ms, which is 5 × 60 × 1000.
        pickOption(2)
        // PluginAlarmManager cancels before scheduling, so a single alarm is expected.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(300000L, alarm.interval)
        assertEquals(PluginAlarmReceiver::class.java.name,
            shadowOf(alarm.operation).savedIntent.component!!.className)
        // A freshly opened fragment shows the stored choice.
        assertEquals("5 minutos", open().findPreference("sync").summary)

        fragment = open()
        fragment.click("sync")
        // Option 0 stores a repeat of 0, which only cancels the alarm; the -1 default below shows
        // that repeatTime was really written as 0.
        pickOption(0)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("Nunca", fragment.findPreference("sync").summary)
        assertEquals(0L, pref.getLong("repeatTime", -1))
    }
}
