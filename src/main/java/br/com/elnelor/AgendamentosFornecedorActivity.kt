/*
 * Shows the non-cancelled schedulings of one supplier, whose id comes from the "id" intent extra.
 * Each load runs on a DataLoader: doInBackground reads the supplier and its schedulings into a
 * local list, and onPostExecute copies that list into the adapter. Tapping a row opens options
 * that go through AcoesAgendamento. Its callback and any RESULT_OK activity result both call
 * load() again, so the list is rebuilt after every change.
 */
package br.com.elnelor

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.adapter.AgendamentoFornecedorAdapter
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Status
import br.com.elnelor.repositories.AgendamentoRepository
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.support.AcoesAgendamento
import br.com.elnelor.support.Delegate

class AgendamentosFornecedorActivity : AppCompatActivity(), AdapterView.OnItemClickListener {

    var adapter: AgendamentoFornecedorAdapter? = null
    var agendamentoRepository: AgendamentoRepository? = null
    var fornecedorRepository: FornecedorRepository? = null
    var acoesAgendamento: AcoesAgendamento? = null
    var fornecedor: Fornecedor? = null
    /**
     * Supplier id read in onCreate; 0 means the extra was missing, and in that case onCreate never
     * calls load().
     */
    var id = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_agendamentos_fornecedor)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        adapter = AgendamentoFornecedorAdapter(ArrayList(), this)
        agendamentoRepository = VelosterRepository.getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java)
        fornecedorRepository = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
        acoesAgendamento = AcoesAgendamento(this)
        // Runs after an action on a scheduling finishes, so the list is refetched rather than
        // patched in place.
        acoesAgendamento!!.callback = {
            load()
        }

        // getLongExtra falls back to 0 when the extra is absent, which is the case the next check
        // catches.
        id = intent.getLongExtra("id", 0)
        if(id == 0L) {
            Dialog.showError(this, "Id = 0")
        } else {
            load()
        }

        // Safe to attach after load() has started, because rows only reach the adapter in
        // onPostExecute, which then calls notifyDataSetChanged.
        findViewById<ListView>(R.id.listAgendFornecedor).adapter = adapter
        findViewById<ListView>(R.id.listAgendFornecedor).onItemClickListener = this

    }

    fun load() {
        var context = this
        object: DataLoader("Carregando...", this) {
            // Filled in the background; the shown list takes it on the UI thread.
            val items = ArrayList<Agendamento>()
            /**
             * Exceptions are returned rather than thrown, so onPostExecute can tell a failure from
             * success by the result type; null means success.
             */
            override fun doInBackground(vararg params: Any?) : Any? {
                try {
                    fornecedor = fornecedorRepository!!.load(id)
                    for (agendamento in agendamentoRepository!!.findAllByFornecedor(fornecedor!!)) {
                        // Cancelled schedulings are dropped here, so they never appear in the
                        // list.
                        if(agendamento.status != br.com.elnelor.models.Status.cancelado) {
                            items.add(agendamento)
                        }
                    }
                    return null
                } catch (e: Exception) {
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)

                // On failure the title and list stay as they were, and the exception is handed to
                // Delegate.
                if (result is Exception) {
                    Delegate.processException(context, result)
                } else {
                    title = fornecedor!!.nome
                    // Clearing before addAll replaces the rows, so repeated loads do not stack
                    // duplicates.
                    adapter!!.items.clear()
                    adapter!!.items.addAll(items)
                    adapter!!.notifyDataSetChanged()
                }
            }
        }.execute()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        var context = this
        // Delivered schedulings cannot be changed and only get an info message.
        if(adapter!!.items[position].status != Status.entregue) {
            Dialog.showOptions(this, arrayOf("Remover", "Editar")) { dialog, which ->
                if (which == 0) {
                    // Items already synced (syncOk) are cancelled, while items not yet synced are
                    // removed.
                    if(adapter!!.items[position].syncOk)
                        acoesAgendamento!!.cancelarAgendamento(context, adapter!!.items[position])
                    else
                        acoesAgendamento!!.removerAgendamento(context, adapter!!.items[position])
                } else {
                    acoesAgendamento!!.editarAgendamento(context, adapter!!.items[position])
                }
            }.show()
        }
        else {
            Dialog.showInfo(this, "Esse agendamento já foi entregue, portanto não pode ser alterado.")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any requestCode with RESULT_OK triggers a reload.
        if(resultCode == AppCompatActivity.RESULT_OK) load()
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar up arrow behaves like the back button.
        if(item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        } else
            return super.onOptionsItemSelected(item)
    }

}
