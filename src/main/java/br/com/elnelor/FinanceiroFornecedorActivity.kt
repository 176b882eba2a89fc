/*
 * Shows one supplier's purchases, payments and advances for a chosen harvest year, with formatted
 * totals and a balance. onCreate reads the supplier code from the "codigo" intent extra, gets the
 * repositories, attaches three empty list adapters and calls configCampos. That starts background
 * loads for the supplier header and the year spinner. Each spinner selection runs
 * loadTablesContent, which queries the three repositories off the UI thread, then swaps
 * financeiroFornecedor, refills the adapters' items and calls updateScreen. financeiroFornecedor
 * and the adapters' item lists are the state these methods share.
 */
package br.com.elnelor

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.adapter.AdiantamentoAdapter
import br.com.elnelor.adapter.CompraAdapter
import br.com.elnelor.adapter.PagamentoAdapter
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.Adiantamento
import br.com.elnelor.models.Compra
import br.com.elnelor.models.FinanceiroFornecedor
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Pagamento
import br.com.elnelor.models.Safra
import br.com.elnelor.repositories.AdiantamentoRepository
import br.com.elnelor.repositories.CompraRepository
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.PagamentoRepository
import br.com.elnelor.repositories.SafraRepository
import br.com.elnelor.support.Delegate

class FinanceiroFornecedorActivity : AppCompatActivity() {
    /**
     * Created empty in onCreate. loadTablesContent refills their items, and updateScreen reads the
     * item counts to choose between each list and its empty message.
     */
    var compraAdapter: CompraAdapter? = null
    var pagamentoAdapter: PagamentoAdapter? = null
    var adiantamentoAdapter: AdiantamentoAdapter? = null
    /**
     * The repositories stay null until onCreate assigns them, and every loader dereferences them
     * with !!, so no loader may start before onCreate.
     */
    var adiantamentoRepository: AdiantamentoRepository? = null
    var fornecedorRepository: FornecedorRepository? = null
    var safraRepository: SafraRepository? = null
    var compraRepository: CompraRepository? = null

    var pagamentoRepository: PagamentoRepository? = null
    /**
     * Formats the quantity and money totals shown by updateScreen.
     */
    val nm = NumberMask
    /**
     * Used as an Int in the per-year queries and turned back into a String for findByCodigo.
     */
    var codigoFornecedor: Int = 0
    /**
     * Written on the loader's background thread and read only in its onPostExecute.
     */
    var fornecedor: Fornecedor? = null
    /**
     * Starts with three empty lists so the first updateScreen call, made before any year is
     * loaded, has an object to read.
     */
    var financeiroFornecedor = FinanceiroFornecedor(arrayListOf(), arrayListOf(), arrayListOf())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_financeiro_fornecedor)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // A missing extra throws at the !!, and a non-numeric code throws NumberFormatException,
        // before the screen is set up.
        codigoFornecedor = intent.getStringExtra("codigo")!!.toInt()

        safraRepository = VelosterRepository.getDynamicFinder(SafraRepository::class.java, Safra::class.java)
        compraRepository = VelosterRepository.getDynamicFinder(CompraRepository::class.java, Compra::class.java)
        pagamentoRepository = VelosterRepository.getDynamicFinder(PagamentoRepository::class.java, Pagamento::class.java)
        adiantamentoRepository = VelosterRepository.getDynamicFinder(AdiantamentoRepository::class.java, Adiantamento::class.java)
        fornecedorRepository = VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)

        // The adapters must be attached here because updateScreen, called next through
        // configCampos, notifies them and reads their items.
        compraAdapter = CompraAdapter(arrayListOf(), this)
        pagamentoAdapter = PagamentoAdapter(arrayListOf(), this)
        adiantamentoAdapter = AdiantamentoAdapter(arrayListOf(), this)
        (findViewById(R.id.listCompras) as ListView).adapter = compraAdapter
        (findViewById(R.id.listPagamentos) as ListView).adapter = pagamentoAdapter
        (findViewById(R.id.listAdiantamentos) as ListView).adapter = adiantamentoAdapter

        configCampos()
    }


    /**
     * The listener is set before the spinner gets its adapter, so a year selected once the years
     * arrive reaches loadTablesContent. updateScreen runs first to paint the empty state.
     */
    fun configCampos() {

        updateScreen()
        loadFornecedor()
        setSpinnerListener()
        loadSafrasToSpinner()
    }

    /**
     * Reads only financeiroFornecedor and the adapters' item counts, so it must run after both are
     * updated. Only the sum paid and the balance get the "R$ " prefix.
     */
    fun updateScreen() {
        (findViewById(R.id.txtTotalQtd) as TextView).text = nm.quantidade(financeiroFornecedor.totalQuantidade())
        (findViewById(R.id.txtTotalValor) as TextView).text = nm.dinheiro(financeiroFornecedor.totalDevido())
        (findViewById(R.id.txtTotalPago) as TextView).text = nm.dinheiro(financeiroFornecedor.totalPago())
        (findViewById(R.id.txtTotalAdiantado) as TextView).text = nm.dinheiro(financeiroFornecedor.totalAdiantado())
        (findViewById(R.id.txtSomaTotalPago) as TextView).text = nm.dinheiro(financeiroFornecedor.somaTotalPago(), "R$ ")
        (findViewById(R.id.txtSaldo) as TextView).text = nm.dinheiro(financeiroFornecedor.saldo(), "R$ ")
        // Redraws the lists after loadTablesContent has replaced their items.
        compraAdapter!!.notifyDataSetChanged()
        pagamentoAdapter!!.notifyDataSetChanged()
        adiantamentoAdapter!!.notifyDataSetChanged()
        // For example, a year with zero purchases shows txtEmptyCompras and hides listCompras. The
        // other two sections follow the same rule below.
        if (compraAdapter!!.items.size > 0) {
            (findViewById(R.id.txtEmptyCompras) as TextView).visibility = View.GONE
            (findViewById(R.id.listCompras) as ListView).visibility = View.VISIBLE
        } else {
            (findViewById(R.id.txtEmptyCompras) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.listCompras) as ListView).visibility = View.GONE
        }
        if (pagamentoAdapter!!.items.size > 0) {
            (findViewById(R.id.txtEmptyPagamentos) as TextView).visibility = View.GONE
            (findViewById(R.id.listPagamentos) as ListView).visibility = View.VISIBLE
        } else {
            (findViewById(R.id.txtEmptyPagamentos) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.listPagamentos) as ListView).visibility = View.GONE
        }
        if (adiantamentoAdapter!!.items.size > 0) {
            (findViewById(R.id.txtEmptyAdiantamentos) as TextView).visibility = View.GONE
            (findViewById(R.id.listAdiantamentos) as ListView).visibility = View.VISIBLE
        } else {
            (findViewById(R.id.txtEmptyAdiantamentos) as TextView).visibility = View.VISIBLE
            (findViewById(R.id.listAdiantamentos) as ListView).visibility = View.GONE
        }
    }

    fun setSpinnerListener() {
        (findViewById(R.id.spSafra) as Spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Items are the four-character year strings built in loadSafrasToSpinner, so toInt
                // turns "2022" into 2022.
                val safraAno = (findViewById(R.id.spSafra) as Spinner).adapter.getItem(position) as String
                loadTablesContent(safraAno.toInt())
            }

            // Leaving this empty keeps the rows and totals of the last loaded year on screen.
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    fun loadSafrasToSpinner() {
        // Written on the background thread and read in onPostExecute. It stays null when the load
        // fails.
        var spSafraAdapter: SpinnerAdapter? = null
        object : DataLoader("Aguarde...", this@FinanceiroFornecedorActivity) {
            override fun doInBackground(vararg params: Any?): Any? {
                try {
                    val safras = safraRepository!!.list()
                    // Year = last four characters of the description; the three most recent years, newest first
                    val anos = safras.map { it.descricao.substring(it.descricao.length - 4) }.toSet().sorted().toList().takeLast(3).reversed()
                    val adapter = ArrayAdapter(applicationContext, R.layout.spinner_item, anos)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spSafraAdapter = adapter
                } catch (ex: Exception) {
                    // Returning the exception instead of throwing it lets onPostExecute report it
                    // through Delegate on the UI thread.
                    return ex
                }

                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                // On failure the spinner never gets an adapter, so no year is selected and no rows
                // load.
                if (result is Exception) {
                    Delegate.processException(this@FinanceiroFornecedorActivity, result)
                } else {
                    (findViewById(R.id.spSafra) as Spinner).adapter = spSafraAdapter!!
                }
            }
        }.execute()
    }

    fun loadFornecedor() {
        object : DataLoader("Carregando, aguarde...", this@FinanceiroFornecedorActivity) {
            override fun doInBackground(vararg params: Any?): Any? {
                try {
                    // The code is passed as a String here, unlike the Int used by the per-year
                    // queries.
                    fornecedor = fornecedorRepository!!.findByCodigo(codigoFornecedor.toString())
                } catch (ex: Exception) {
                    return ex
                }
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception) {
                    Delegate.processException(this@FinanceiroFornecedorActivity, result)
                } else {
                    (findViewById(R.id.txtCodigoFornec) as TextView).text = fornecedor!!.codigo
                    (findViewById(R.id.txtRazaoSocial) as TextView).text = fornecedor!!.nome
                }
            }
        }.execute()
    }

    fun loadTablesContent(safraAno: Int) {
        object : DataLoader("Carregando, aguarde...", this@FinanceiroFornecedorActivity) {
            // The year's rows, loaded in the background and shown on the UI thread.
            var carregado = financeiroFornecedor
            override fun doInBackground(vararg params: Any?): Any? {
                try {
                    // The three queries run one after another on the same background thread. An
                    // exception in any of them skips the rest.
                    val compras = compraRepository!!.findAllByCodigoFornecAndSafra(codigoFornecedor, safraAno)
                    val pagamentos = pagamentoRepository!!.findAllByCodigoFornecAndSafra(codigoFornecedor, safraAno)
                    val adiantamentos = adiantamentoRepository!!.findAllByCodigoFornecAndSafra(codigoFornecedor, safraAno)

                    // The totals object is replaced only after all three queries succeed. On
                    // failure, updateScreen is not called and the previous totals and rows stay on
                    // screen.
                    carregado = FinanceiroFornecedor(compras, pagamentos, adiantamentos)
                } catch (ex: Exception) {
                    return ex
                }
                return null
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception) {
                    Delegate.processException(this@FinanceiroFornecedorActivity, result)
                } else {
                    // Assigned on the UI thread, so updateScreen only ever reads a fully loaded
                    // object.
                    financeiroFornecedor = carregado
                    // The lists are cleared first so a newly selected year never appends to the
                    // rows of the previous one.
                    compraAdapter!!.items.clear()
                    pagamentoAdapter!!.items.clear()
                    adiantamentoAdapter!!.items.clear()
                    // Copies each row into the adapter's own item list, which is the list the
                    // ListView draws from.
                    financeiroFornecedor.compras
                            .forEach { compraAdapter!!.items.add(it) }
                    financeiroFornecedor.pagamentos
                            .forEach { pagamentoAdapter!!.items.add(it) }
                    financeiroFornecedor.adiantamentos
                            .forEach { adiantamentoAdapter!!.items.add(it) }
                    // Runs after the adapters are refilled, so the empty-message checks see the
                    // new counts.
                    updateScreen()
                }
            }
        }.execute()
    }

    override fun onBackPressed() {
        // Closes the screen directly. The home arrow also comes here.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The action-bar home arrow, enabled in onCreate, is handled like the back button.
            // Other items go to the superclass.
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
