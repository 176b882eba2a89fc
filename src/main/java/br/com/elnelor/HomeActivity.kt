/*
 * Home screen that reads the last sync time and the general totals from the default shared
 * preferences, and lists today's non-cancelled agendamentos from the local repository. onCreate
 * wires the repository and list adapter, runs the upgrade step, then calls showInfo. onSincronizar
 * chains a resource sync with loadTotalGeral, whose background REST call is followed on completion
 * by showInfo, so the screen re-reads the preferences and the list whether or not the call
 * succeeded. The other handlers only start activities.
 */
package br.com.elnelor

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.adapter.AgendamentoAdapter
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.loaders.ResourceSyncLoader
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Status
import br.com.elnelor.repositories.AgendamentoRepository
import br.com.elnelor.support.Delegate
import br.com.elnelor.support.Upgrade
import br.com.elnelor.web.TotalGeralRest

import java.text.SimpleDateFormat
import java.util.Date

/**
 * The hub: opens every screen, runs the sync, and shows the last successful sync, the day's
 * general totals and today's agendamentos.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Set in onCreate; the non-null assertions in showInfo rely on onCreate having run first.
     */
    var sharedPref: SharedPreferences? = null
    var agendamentoRepository: AgendamentoRepository? = null
    var adapter: AgendamentoAdapter? = null
    /**
     * Day-precision pattern used both for the REST date parameter and for trimming today to its
     * date.
     */
    val apiDateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        agendamentoRepository = VelosterRepository.getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java)
        adapter = AgendamentoAdapter(ArrayList(), this)
        findViewById<ListView>(R.id.listViewAgendamentos).adapter = adapter

        // An upgrade failure is reported but does not stop the screen from loading its data.
        try {
            Upgrade(this).atualizar()
        } catch (e: Exception) {
            Delegate.processException(this, e)
        }
        showInfo()
    }

    /**
     * Shows the stored sync time and totals, and reloads today's agendamentos.
     */
    fun showInfo() {
        findViewById<TextView>(R.id.txtUltimaSincronizacao).text =
            "Última sincronização: ${sharedPref!!.getString(getString(R.string.last_successful_sync), "nunca")}"
        // The stored float is truncated to an Int before masking, so 1234.9 is shown as 1234; a
        // missing key shows 0.
        findViewById<TextView>(R.id.txtMetaGeral).text =
            "${NumberMask.applyReverse(sharedPref!!.getFloat("metaGeral", 0f).toInt(), "???.???.??0")} KG"
        findViewById<TextView>(R.id.txtAgendadoGeral).text =
            "${NumberMask.applyReverse(sharedPref!!.getFloat("agendadoGeral", 0f).toInt(), "???.???.??0")} KG"

        // Formatting and then parsing drops the time of day, so the query compares against today's
        // date at midnight rather than the current instant.
        val today = apiDateFormat.parse(apiDateFormat.format(Date()))
        try {
            // The adapter's own list is cleared and refilled in place, then notified, rather than
            // replaced by a new list.
            adapter!!.items.clear()
            adapter!!.items.addAll(agendamentoRepository!!.findAllByDataPrevistaAndStatusNotOrderByTurnoPrevisto(today, Status.cancelado))
            adapter!!.notifyDataSetChanged()
        } catch (e: Exception) {
            Delegate.processException(this, e)
        }
    }

    fun onSincronizar(v: View) {
        val loader = ResourceSyncLoader(this)
        // The continuation is registered before execute starts the loader.
        loader.then { loadTotalGeral() }
        loader.execute()
    }

    fun loadTotalGeral() {
        object : DataLoader("Carregando totais...", this) {
            override fun doInBackground(vararg params: Any?): Any? {
                // The exception is returned instead of thrown so that it reaches onPostExecute,
                // where it can be shown; null means success.
                return try {
                    TotalGeralRest(activity).getTotalGeral(apiDateFormat.format(Date()))
                    // Whatever getTotalGeral returns is not used here; showInfo only reads
                    // preferences.
                    null
                } catch (e: Exception) {
                    e
                }
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception) Delegate.processException(activity, result)
                // Runs after success and after failure alike, so the list and totals are refreshed
                // in both cases.
                showInfo()
            }
        }.execute()
    }

    fun onNovoAgendamento(v: View) {
        // The "from" extra names this screen as the caller.
        startActivity(Intent(this, AgendamentoActivity::class.java).putExtra("from", "HomeActivity"))
    }

    fun onResumo(v: View) {
        startActivity(Intent(this, ResumoActivity::class.java))
    }

    fun onFornecedores(v: View) {
        startActivity(Intent(this, FornecedoresActivity::class.java))
    }

    fun onNovaPrevisao(v: View) {
        startActivity(Intent(this, PrevisaoActivity::class.java))
    }

    fun onConfiguracoes(v: View) {
        startActivity(Intent(this, ConfiguracaoActivity::class.java))
    }
}
