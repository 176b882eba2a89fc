/*
 * Settings screen that fills the activity's content area with one preference fragment. The
 * fragment fills item summaries from the default shared preferences and the package info, and
 * wires click listeners to backup, restore, e-mail, sync interval and logout actions. The chosen
 * sync interval is stored as the long "repeatTime" and passed to an alarm manager; setSyncPref
 * reads it back so the matching label shows when the screen opens. Logout deletes the rows of a
 * fixed list of entity tables in a background loader, clears all preferences, then closes this
 * screen and opens the login screen.
 */
package br.com.elnelor

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.Log
import android.view.MenuItem

import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.api.droidutil.dialog.DialogResult
import br.com.mobilemind.api.maildroid.MailService
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Endereco
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Insumo
import br.com.elnelor.models.Meta
import br.com.elnelor.models.Previsao
import br.com.elnelor.models.Safra
import br.com.elnelor.models.SafraFornecedor
import br.com.elnelor.models.Usuario
import br.com.elnelor.services.PluginAlarmManager
import br.com.elnelor.support.BackupRestoreController

class ConfiguracaoActivity : AppCompatPreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! expects the theme to supply an action bar; the up arrow enabled here is handled
        // in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        fragmentManager.beginTransaction().replace(android.R.id.content, MainPreferenceFragment()).commit()
    }

    class MainPreferenceFragment : PreferenceFragment() {

        /**
         * These three fields are set in onCreate, and every handler below reads them with !!, so
         * no handler may run before onCreate.
         */
        var backupRestoreController: BackupRestoreController? = null
        var mailService: MailService? = null
        var pref: SharedPreferences? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Each findPreference call below expects its key in this XML; a missing key returns
            // null and fails on the summary or listener call.
            addPreferencesFromResource(R.xml.activity_configuracao)

            backupRestoreController = BackupRestoreController(activity)
            pref = PreferenceManager.getDefaultSharedPreferences(activity)
            mailService = MailService(activity)

            // Each summary falls back to an empty string when its key was never saved.
            findPreference("tenant").summary = pref!!.getString("tenant", "")
            findPreference("name").summary = pref!!.getString("name", "")
            findPreference("username").summary = pref!!.getString("username", "")

            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            findPreference("versao").summary = packageInfo.versionName

            findPreference("sair").setOnPreferenceClickListener {
                onLogout()
                true
            }
            findPreference("backup").setOnPreferenceClickListener {
                onBackup()
                true
            }
            findPreference("restore").setOnPreferenceClickListener {
                onRestore()
                true
            }
            findPreference("backupDev").setOnPreferenceClickListener {
                onBackupDev()
                true
            }
            findPreference("logsDev").setOnPreferenceClickListener {
                onLogsDev()
                true
            }
            findPreference("sync").setOnPreferenceClickListener {
                onSync(it)
                true
            }

            // This runs after the listeners are set, so the sync item opens showing the stored
            // interval instead of the XML default.
            setSyncPref()
        }

        fun onBackup() {
            backupRestoreController!!.doBackup()
        }

        fun onRestore() {
            // The list of backups feeds the dialog, and the tapped position picks the entry handed
            // to doPreRestore.
            val backups = backupRestoreController!!.loadRestoreList()

            val dialog = Dialog.showOptions(activity, backups) { _, position ->
                backupRestoreController!!.doPreRestore(backups[position])
            }

            dialog.setTitle("Selecione um Backup")
            dialog.show()
        }

        fun onBackupDev() {
            val backups = backupRestoreController!!.loadRestoreList()

            val dialog = Dialog.showOptions(activity, backups) { _, position ->
                val backupInfo = backupRestoreController!!.getSelectedBackup(backups[position])
                // When getSelectedBackup returns null, nothing is sent.
                backupInfo?.let {
                    mailService!!.sendDatabaseBackup(it.location)
                }
            }

            dialog.show()
        }

        fun onLogsDev() {
            MailService(activity).showReportDialog()
        }

        fun onSync(preference: Preference) {
            // Labels and milliseconds are parallel arrays read at the same position. For example,
            // position 2 gives "5 minutos" and 300000 ms (5 × 60000). setSyncPref holds the same
            // two arrays, so both pairs must keep the same order.
            val repeats = arrayOf("Nunca", "1 minuto", "5 minutos", "10 minutos", "15 minutos", "30 minutos")
            val repeatTimes = arrayOf(0L, 60000L, 300000L, 600000L, 900000L, 1800000L)

            val dialog = Dialog.showOptions(activity, repeats) { _, position ->
                preference.summary = repeats[position]

                val edit = pref!!.edit()
                edit.putLong("repeatTime", repeatTimes[position])
                // commit writes synchronously, so the stored interval is saved before the alarm is
                // rescheduled. Choosing "Nunca" stores 0.
                edit.commit()

                PluginAlarmManager(activity).createAlarm(repeatTimes[position])
            }

            dialog.show()
        }

        fun onLogout() {
            Dialog.showQuestion(activity, "Todos os dados serão perdidos. Você confirma?") {
                if (it == DialogResult.YES) {
                    // Wipes all local tables and preferences, then returns to the login screen
                    object: DataLoader("Aguarde..", activity) {
                        override fun doInBackground(vararg params: Any?): Any? {
                            try {
                                // Tables are cleared in this list order. Each one is emptied with
                                // raw SQL on the table name its repository reports.
                                val classes = arrayListOf<Class<*>>(Agendamento::class.java,
                                                                    Previsao::class.java,
                                                                    SafraFornecedor::class.java,
                                                                    Fornecedor::class.java,
                                                                    Meta::class.java,
                                                                    Endereco::class.java,
                                                                    Safra::class.java,
                                                                    Insumo::class.java,
                                                                    Usuario::class.java)

                                for (clazz in classes) {
                                    val veloster = VelosterRepository.getVeloster(clazz)
                                    val table = veloster.tableName()

                                    Log.i("DELETE", "delete from $table")

                                    veloster.executeNativeQuery("delete from $table")
                                }

                                // Preferences are cleared only after every table delete succeeds.
                                // An exception on any table skips the clear.
                                pref!!.edit().clear().commit()
                            } catch (e: Exception) {
                                // The exception is returned instead of thrown, so onPostExecute
                                // can report it on the UI thread.
                                return e
                            }
                            return null
                        }

                        override fun onPostExecute(result: Any?) {
                            if (result is Exception) {
                                Dialog.showError(activity, "Ocorreu um erro ao remover dados: $result")
                            } else {
                                // Finishing first drops the settings screen, so back from the
                                // login screen does not return to it.
                                activity.finish()
                                activity.startActivity(Intent(activity, LoginActivity::class.java))
                            }
                        }
                    }.execute()
                }
            }
        }

        fun setSyncPref() {
            val repeats = arrayOf("Nunca", "1 minuto", "5 minutos", "10 minutos", "15 minutos", "30 minutos")
            val repeatTimes = arrayOf(0L, 60000L, 300000L, 600000L, 900000L, 1800000L)

            // The default 0 matches "Nunca", so a fresh install shows that label.
            val time = pref!!.getLong("repeatTime", 0L)

            // The return exits setSyncPref from inside the inline lambda at the first match. For
            // example, a stored 900000 matches index 4 and shows "15 minutos". A value not in the
            // array leaves the summary unchanged.
            repeatTimes.forEachIndexed { index, l ->
                if (l == time) {
                    findPreference("sync").summary = repeats[index]
                    return
                }
            }

        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // The toolbar's up arrow acts the same as the back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
