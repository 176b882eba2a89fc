/*
 * Lists suppliers and offers per-supplier actions: calling, opening the schedule, forecast or
 * finance screens, and refreshing finance data. A search fills the list adapter through the
 * repository on a DataLoader. Tapping a row parses the supplier's phone field and shows an options
 * dialog whose entries depend on whether a usable number was found. The action bar menu starts the
 * finance refresh, which downloads purchases, payments and advances in turn. The adapter and
 * repository are set up in onCreate and read later with !!, so the other handlers need onCreate to
 * have run first.
 */
package br.com.elnelor

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.adapter.FornecedorAdapter
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.support.Delegate
import br.com.elnelor.web.ResourcesRest

class FornecedoresActivity : AppCompatActivity(), AdapterView.OnItemClickListener {
    /**
     * Starts empty in onCreate; onFind replaces its whole contents, and onItemClick reads rows
     * from it by position.
     */
    var adapter: FornecedorAdapter? = null
    var fornecedorRepository: FornecedorRepository? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fornecedores)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        adapter = FornecedorAdapter(ArrayList<Fornecedor>(), this)
        // A dynamic finder built from the repository interface, so onFind calls
        // findAllByNomeIgnoreCaseAnyWhere without a hand-written implementation.
        fornecedorRepository = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
        findViewById<ListView>(R.id.listFornecedores).adapter = adapter
        findViewById<ListView>(R.id.listFornecedores).onItemClickListener = this
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        val fornecedor = adapter!!.items[position]
        var telefoneSel = fornecedor.telefone
        // Dials through ACTION_DIAL, which opens the dialer with the number filled in rather than
        // placing the call; for example "99998888" has 8 characters and becomes
        // "tel:+555499998888".
        val ligar =
            { tel: String ->
                // short numbers get the country and area code prefix
                val uri = Uri.parse("tel:".plus(if (tel.length < 10) "+5554".plus(tel) else tel))
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = uri
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                startActivity(intent)
            }
        // Set only when the phone field holds several numbers; "Ligar" then shows this picker
        // instead of dialing directly.
        var opcoes: AlertDialog? = null
        if (fornecedor.telefone.contains(",")) {
            // A leading comma is treated as no phone at all, so only the three non-call options
            // are offered.
            if (fornecedor.telefone.first() == ',')
                telefoneSel = ""
            else if (fornecedor.telefone.trim().last() == ',') {
                // A trailing comma removes every comma, so "5432," becomes "5432" but "1,2,"
                // becomes "12".
                telefoneSel = fornecedor.telefone.replace(",", "")


            } else {
                // Pieces are not trimmed, so "111, 222" offers " 222" as typed; telefoneSel keeps
                // the full string, so the menu with "Ligar" is chosen.
                val list = fornecedor.telefone.split(",")

                opcoes = Dialog.showOptions(this, list.toTypedArray()) { dialog, which ->
                    telefoneSel = list[which]

                    ligar(telefoneSel)

                }
            }
        } else {
            telefoneSel = fornecedor.telefone
        }
        val dialog: AlertDialog
        // isBlank is also true for an empty string, so the blank check alone decides between the
        // four-option and three-option menus.
        if (telefoneSel.isNotEmpty() && !telefoneSel.isBlank()) {
            dialog = Dialog.showOptions(this, arrayOf("Ligar", "Agendamentos", "Previsões", "Financeiro")) { dialog, which ->
                when (which) {
                    0 -> if (opcoes == null)
                        ligar(telefoneSel)
                    else {
                        opcoes?.show()
                    }
                    // Each screen is opened with request code 500; the row is re-read from the
                    // adapter at click time using the tapped position.
                    1 -> {
                        val intent = Intent(this, AgendamentosFornecedorActivity::class.java)
                        startActivityForResult(intent.putExtra("id", adapter!!.items[position].id), 500)
                    }
                    2 -> {
                        val intent = Intent(this, PrevisaoFornecedorActivity::class.java)
                        startActivityForResult(intent.putExtra("id", adapter!!.items[position].id), 500)
                    }
                    3 -> {
                        val intent = Intent(this@FornecedoresActivity, FinanceiroFornecedorActivity::class.java)
                        // The finance screen gets the supplier's codigo under "codigo", while the
                        // other two screens get id under "id".
                        startActivityForResult(intent.putExtra("codigo", adapter!!.items[position].codigo), 500)
                    }
                }
            }

        } else {
            // Without "Ligar" every index moves down by one, so 0 is Agendamentos here but Ligar
            // in the other menu.
            dialog = Dialog.showOptions(this, arrayOf("Agendamentos", "Previsões", "Financeiro")) { dialog, which ->
                when (which) {
                    0 -> {
                        val intent = Intent(this@FornecedoresActivity, AgendamentosFornecedorActivity::class.java)
                        startActivityForResult(intent.putExtra("id", adapter!!.items[position].id), 500)
                    }
                    1 -> {
                        val intent = Intent(this@FornecedoresActivity, PrevisaoFornecedorActivity::class.java)
                        startActivityForResult(intent.putExtra("id", adapter!!.items[position].id), 500)
                    }
                    2 -> {
                        val intent = Intent(this@FornecedoresActivity, FinanceiroFornecedorActivity::class.java)
                        startActivityForResult(intent.putExtra("codigo", adapter!!.items[position].codigo), 500)
                    }
                }
            }
        }

        dialog.show()

    }

    fun onFind(view: View) {
        // The text is lowercased before the repository call; an empty box is passed through
        // unchanged.
        val procura = findViewById<EditText>(R.id.txtProcura).text.toString().lowercase()

        object : DataLoader("Carregando, aguarde...", this) {
            // Filled off the UI thread. The adapter's items are replaced and notified only in
            // onPostExecute and only when no exception came back.
            val items = ArrayList<Fornecedor>()
            override fun doInBackground(vararg params: Any): Any? {
                try {
                    fornecedorRepository!!.findAllByNomeIgnoreCaseAnyWhere(procura).forEach { items.add(it) }

                } catch (ex: Exception) {
                    // The exception is returned as the result instead of thrown, so onPostExecute
                    // can tell failure from success by its type.
                    return ex
                }
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception)
                    Delegate.processException(this@FornecedoresActivity, result)
                else {
                    // Clearing and refilling the adapter's own list keeps the ListView bound to
                    // the same adapter instance.
                    adapter!!.items.clear()
                    adapter!!.items.addAll(items)
                    adapter!!.notifyDataSetChanged()
                }
            }
        }.execute()

    }

    fun refreshFinanceiro() {
        object : DataLoader("Atualizando...", this) {
            override fun doInBackground(vararg params: Any): Any? {
                try {
                    // The three downloads run in order. The first exception skips the
                    // remaining ones and is shown in place of the success message.
                    val rest = ResourcesRest(this@FornecedoresActivity, true)
                    rest.getCompras()
                    rest.getPagamentos()
                    rest.getAdiantamentos()

                } catch (ex: Exception) {
                    return ex
                }
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception) {
                    Delegate.processException(this@FornecedoresActivity, result)
                } else {

                    Dialog.showSuccess(this@FornecedoresActivity, "A atualização foi realizada com sucesso!")

                }
            }

        }.execute()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_fornecedores, menu)
        return true
    }

    /**
     * Finishes this screen; the action bar's up arrow is routed here too.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            // Refresh runs in the background and reports success or the first error in a dialog.
            R.id.menuFinanceiroRefresh ->

                refreshFinanceiro()

            android.R.id.home -> onBackPressed()

            else -> return super.onOptionsItemSelected(item)
        }
        // Only the refresh and home items are consumed here; any other item goes to the
        // superclass.
        return true
    }

}
