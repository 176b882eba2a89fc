/*
 * Lists the forecasts (Previsao) of one supplier and lets the user remove or edit them. onCreate
 * builds the adapter and both repositories, reads the supplier id from the "id" extra, and starts
 * load. load fetches the supplier and its forecasts on a DataLoader background task, fills each
 * one's delivered kg, and swaps the list contents in onPostExecute. Tapping a row offers removal,
 * which runs on another DataLoader and then reloads, or editing in PrevisaoActivity, which reloads
 * on RESULT_OK.
 */
package br.com.elnelor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.api.droidutil.dialog.DialogResult
import br.com.mobilemind.api.droidutil.dialog.RespostaListener
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.adapter.PrevisaoAdapter
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Previsao
import br.com.elnelor.models.Status
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.PrevisaoRepository
import br.com.elnelor.support.Delegate

class PrevisaoFornecedorActivity : AppCompatActivity(), AdapterView.OnItemClickListener {

    var adapter: PrevisaoAdapter? = null
    var previsaoRepository: PrevisaoRepository? = null
    var fornecedorRepository: FornecedorRepository? = null
    /**
     * Supplier id from the launching intent; 0 means the extra was absent, so onCreate shows an
     * error and never loads.
     */
    var id: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_previsao_fornecedor)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        adapter = PrevisaoAdapter(ArrayList<Previsao>(), this)
        // Both repositories must be set before load or onItemClick run, since both dereference
        // them with !!.
        previsaoRepository = VelosterRepository.getDynamicFinder(PrevisaoRepository::class.java, Previsao::class.java)
        fornecedorRepository = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
        findViewById<ListView>(R.id.listPrevFornecedor).setAdapter(adapter)
        (findViewById<ListView>(R.id.listPrevFornecedor)).onItemClickListener = this


        id = getIntent().getLongExtra("id", 0L)
        if(id == 0L){
            Dialog.showError(this, "Id = 0")
        }else{
            load(id)
        }
    }

    /**
     * The loader captures id and reuses the activity's adapter, so a reload replaces rows rather
     * than adding a second list.
     */
    fun load(id: Long) {
        object : DataLoader("Carregando...", this) {

            internal var fornecedor: Fornecedor? = null
            // Filled in the background; the shown list takes it on the UI thread.
            val items = ArrayList<Previsao>()

            override fun doInBackground(vararg params: Any): Any? {
                try {
                    fornecedor = fornecedorRepository!!.load(id)
                    for (p in previsaoRepository!!.findAllByFornecedor(fornecedor!!)) {
                        // Forecasts flagged removido stay in storage but are hidden here.
                        if(!p.removido) {
                            // total kg already delivered for this supplier, harvest and input
                            val args = arrayOf<Any?>(p.fornecedor!!.id, p.safra!!.id, p.insumo!!.id, br.com.elnelor.models.Status.entregue.ordinal)
                            val rows = fornecedorRepository!!.veloster.executeNativeSelect("select sum(kgEntregue) from agendamentos where fornecedor = ? and safra = ? and insumo = ? and status = ?", args)
                            // The sum comes back as a single row with one column, and it is null
                            // when no delivered schedules match. Example: no matching rows gives
                            // null, which becomes "0" and then kgEntregue 0.0.
                            var totalEntregue = rows[0][0]
                            if (totalEntregue == null) {
                                totalEntregue = "0"
                            }
                            p.kgEntregue = java.lang.Double.parseDouble(totalEntregue as String)
                            items.add(p)
                        }
                    }
                } catch (ex: Exception) {
                    // The exception is returned, not thrown, so onPostExecute can tell failure
                    // from success and pass it to Delegate.processException.
                    return ex
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception) {
                    Delegate.processException(this@PrevisaoFornecedorActivity, result)
                } else {
                    // Runs on the UI thread after the background work, so the adapter's list is
                    // only changed here.
                    adapter!!.items.clear()
                    adapter!!.items.addAll(items)
                    adapter!!.notifyDataSetChanged()
                    // fornecedor was set in the background task; success implies it was loaded.
                    setTitle("${fornecedor!!.nome}")
                }
            }
        }.execute()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        val activity = this
        // The row is read at tap time and captured, so removal acts on this object even if the
        // list reloads meanwhile.
        val prev = adapter!!.items.get(position)
        Dialog.showOptions(this, arrayOf("Remover", "Editar")) { _, which ->
            when (which) {
                0 -> Dialog.showQuestion(activity, "Você deseja remover essa previsão permanentemente?") { result ->
                    if (result == DialogResult.YES) {
                    object : DataLoader("Removendo...", activity) {
                        override fun doInBackground(vararg params: Any?): Any? {
                            try{
                                // A record already synced is soft-deleted: it is marked removido
                                // and unsynced and merged, so the removal is kept for a later
                                // sync. An unsynced record is deleted outright.
                                if(prev.syncOk) {
                                    prev.removido = true
                                    prev.syncOk = false
                                    previsaoRepository!!.merge(prev)
                                }else{
                                    previsaoRepository!!.remove(prev)
                                }
                            }catch (ex: Exception){
                                return ex
                            }
                            return null
                        }
                        override fun onPostExecute(result: Any?) {
                            super.onPostExecute(result)
                            if (result is Exception) {
                                Delegate.processException(activity, result)
                            } else {
                                Dialog.showSuccess(activity, "Previsão removida com sucesso", object : RespostaListener {

                                    // Both dialog outcomes reload the list so the removed row
                                    // disappears.
                                    override fun onOk() {
                                        activity.load(activity.id)
                                    }

                                    override fun onCancel() {
                                        activity.load(activity.id)
                                    }
                                })
                            }
                        }
                    }.execute()
                }
                }
                1 -> {
                    var intent = Intent(activity, PrevisaoActivity::class.java).putExtra("id", adapter!!.items[position].id)
                    // Request code 500 is not checked in onActivityResult; any RESULT_OK triggers
                    // a reload.
                    activity.startActivityForResult(intent, 500)
                }
            }
        }!!.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(resultCode == Activity.RESULT_OK){
            // The id is reread from the activity's own launching intent, not from data, so the
            // same supplier is reloaded.
            id = intent.getLongExtra("id", 0L)
            load(id)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar up arrow enabled in onCreate behaves as back.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
