/*
 * Lets the user create a new forecast or edit an existing one, chosen by the "id" extra, where 0
 * means new. onCreate builds the repositories and the number formatter, then configCampos loads
 * the record and the active safras off the UI thread and fills the form. The fornecedor and insumo
 * picks are kept as Button tags by the dialog callbacks. onSave reads those tags, the spinner and
 * the text fields back into the same previsao before persisting or merging it. Leaving, by the
 * back key or the up arrow, goes through a confirmation dialog.
 */
package br.com.elnelor

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.SpinnerAdapter

import androidx.appcompat.app.AppCompatActivity

import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.api.droidutil.dialog.DialogResult
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Insumo
import br.com.elnelor.models.Previsao
import br.com.elnelor.models.Safra
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.InsumoRepository
import br.com.elnelor.repositories.PrevisaoRepository
import br.com.elnelor.repositories.SafraRepository
import br.com.elnelor.support.Delegate
import br.com.elnelor.support.NumberFormatter

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class PrevisaoActivity : AppCompatActivity() {
    /**
     * Holds the record being edited; it stays null until the background load in configCampos sets
     * it, yet onSave and onBackPressed dereference it with !!.
     */
    var previsao: Previsao? = null
    var fornecedorRepository: FornecedorRepository? = null
    var previsaoRepository: PrevisaoRepository? = null
    var insumoRepository: InsumoRepository? = null
    var safraRepository: SafraRepository? = null
    var numberFormatter: NumberFormatter? = null
    /**
     * Record id taken from the intent; 0 selects create mode in configCampos, onSave and
     * onBackPressed.
     */
    var id: Long = 0

    /**
     * The pattern has no grouping and only optional digits, so 5.0 formats as "5" and 1234.5 as
     * "1234.5", and the text never carries thousands separators.
     */
    val df = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_previsao)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        title = "Nova previsão"

        // This must be set before configCampos formats kgPrevisto; without it DecimalFormat rounds
        // HALF_EVEN.
        df.roundingMode = RoundingMode.CEILING

        fornecedorRepository =
            VelosterRepository.getDynamicFinder(FornecedorRepository::class.java, Fornecedor::class.java)
        previsaoRepository =
            VelosterRepository.getDynamicFinder(PrevisaoRepository::class.java, Previsao::class.java)
        insumoRepository =
            VelosterRepository.getDynamicFinder(InsumoRepository::class.java, Insumo::class.java)
        safraRepository =
            VelosterRepository.getDynamicFinder(SafraRepository::class.java, Safra::class.java)

        numberFormatter = NumberFormatter(findViewById(R.id.txtPrevisto))

        // A missing extra also yields 0, so a plain launch opens an empty form.
        id = intent.getLongExtra("id", 0)


        findViewById<EditText>(R.id.txtPrevisto)
            .addTextChangedListener(numberFormatter)

        configCampos()

    }

    fun configCampos() {
        val activity = this
        object : DataLoader("Aguarde...", activity) {
            var spSafraAdapter: SpinnerAdapter? = null
            /**
             * Runs the repository queries and returns null on success or the caught exception.
             * onPostExecute tests that value to choose between the error handler and filling the
             * form.
             */
            override fun doInBackground(vararg params: Any?): Any? {
                return try {
                    if (id == 0L) {
                        // Create mode offers only enabled safras, so the spinner starts on the
                        // first one in the order findAllByEnable returns them.
                        previsao = Previsao()

                        val safras = safraRepository!!.findAllByEnable(true)

                        spSafraAdapter =
                            ArrayAdapter(applicationContext, R.layout.spinner_item, safras)
                        (spSafraAdapter as ArrayAdapter<Safra?>).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    } else {
                        previsao = previsaoRepository!!.load(id)
                        // A safra da previsão fica em primeiro, seguida das safras ativas
                        val safras = mutableListOf(previsao!!.safra!!)
                        // Duplicates are checked with contains, so an enabled safra equal to the
                        // forecast's own is not listed twice. The spinner's default selection,
                        // index 0, is therefore the saved safra.
                        for (safra in safraRepository!!.findAllByEnable(true))
                            if (!safras.contains(safra))
                                safras.add(safra)

                        spSafraAdapter =
                            ArrayAdapter(applicationContext, R.layout.spinner_item, safras)
                        (spSafraAdapter as ArrayAdapter<Safra?>).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    }
                    null
                } catch (e: Exception) {
                    e
                }
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception) {
                    Delegate.processException(activity, result)
                } else {

                    // Views are touched only here, on the main thread, after the background step
                    // has built the adapter.
                    val spSafra = findViewById<Spinner>(R.id.spSafra)
                    spSafra.adapter = spSafraAdapter!!

                    if (id != 0L) {
                        title = "Editar previsão"
                        // With pattern "#.##" and CEILING rounding, 12.341 shows as "12.35" and
                        // 12.3 as "12.3", with a '.' decimal in any locale, as onSave strips commas.
                        findViewById<EditText>(R.id.txtPrevisto).setText(previsao!!.kgPrevisto?.let { df.format(it) } ?: "")
                        findViewById<EditText>(R.id.txtObs).setText(previsao!!.observacao)

                        // The tags carry the loaded objects, so onSave writes them back unchanged
                        // if the user does not pick again. Edit mode assumes both fornecedor and
                        // insumo are set.
                        findViewById<Button>(R.id.btnFornecedor).tag = previsao!!.fornecedor!!
                        findViewById<Button>(R.id.btnFornecedor).text =
                            previsao!!.fornecedor!!.nome
                        findViewById<Button>(R.id.btnInsumo).tag = previsao!!.insumo!!
                        findViewById<Button>(R.id.btnInsumo).text =
                            previsao!!.insumo!!.nome
                    } else {
                        // The tags stay null here, so saving without picking stores a null
                        // fornecedor and insumo.
                        findViewById<Button>(R.id.btnFornecedor).text = "Selecione"
                        findViewById<Button>(R.id.btnInsumo).text = "Selecione"
                    }
                }
            }
        }.execute()
    }

    fun onSave(view: View) {
        // Reads the selections kept as tags; a button never picked yields null through the
        // nullable cast.
        previsao!!.fornecedor = findViewById<Button>(R.id.btnFornecedor).tag as Fornecedor?
        previsao!!.safra = findViewById<Spinner>(R.id.spSafra).selectedItem as Safra?
        previsao!!.insumo = findViewById<Button>(R.id.btnInsumo).tag as Insumo?
        previsao!!.observacao = findViewById<EditText>(R.id.txtObs).text.toString()

        // Valor vazio ou inválido fica sem quantidade prevista
        try{
            // For example, "1500.5" stores 1500.5. This parse runs on the UI thread, before the
            // background save starts.
            previsao!!.kgPrevisto = findViewById<EditText>(R.id.txtPrevisto).text.toString().replace(",", "").toDouble()
        } catch (e: Exception){
            previsao!!.kgPrevisto = null
        }

        val activity = this
        object : DataLoader("Salvando...", activity) {
            override fun doInBackground(vararg params: Any?): Any? {
                try {
                    // A new record is persisted with the syncOk value a fresh Previsao starts
                    // with. An edited one is merged after syncOk is cleared.
                    if (id == 0L) {
                        previsaoRepository!!.persist(previsao)
                    } else {
                        previsao!!.syncOk = false
                        previsaoRepository!!.merge(previsao)
                    }
                    return null
                } catch (e: Exception) {
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception)
                    Delegate.processException(activity, result)
                else {
                    Dialog.showQuestion(
                        activity,
                        "Previsão salva com sucesso! Deseja cadastrar outra previsão?"
                    ) {
                        // NO returns RESULT_OK to the caller and closes. YES keeps fornecedor,
                        // safra and observation for the next entry and resets only the quantity
                        // and the insumo.
                        if (it == DialogResult.NO) {
                            setResult(RESULT_OK)
                            finish()
                        } else if (it == DialogResult.YES) {
                            findViewById<EditText>(R.id.txtPrevisto).text.clear()
                            findViewById<Button>(R.id.btnInsumo).text = "Selecione"
                            findViewById<Button>(R.id.btnInsumo).tag = null
                        }
                    }
                }
            }
        }.execute()
    }

    /**
     * The dialog's callback receives the chosen record. Its toString becomes the button label and
     * the object itself becomes the tag that onSave reads.
     */
    fun onFornecedor(v: View) {
        CadastroAuxiliarDialog(
            this,
            fornecedorRepository!!
        ) {
            findViewById<Button>(R.id.btnFornecedor).text = "$it"
            findViewById<Button>(R.id.btnFornecedor).tag = it
        }.show()
    }

    /**
     * Same flow as onFornecedor, applied to the insumo button and its repository.
     */
    fun onInsumo(v: View) {
        CadastroAuxiliarDialog(
            this,
            insumoRepository!!
        ) {
            findViewById<Button>(R.id.btnInsumo).text = "$it"
            findViewById<Button>(R.id.btnInsumo).tag = it
        }.show()
    }

    override fun onBackPressed() {
        Dialog.showQuestion(this, "Deseja sair desse cadastro agora?") {
            if (it == DialogResult.YES) {
                setResult(RESULT_OK)
                // Edit mode returns to the fornecedor's forecast screen with the fornecedor id.
                // Create mode goes home, passing 0 when no fornecedor was chosen. Both start the
                // next activity with request code 500 and then finish this one.
                if (id > 0) {
                    val intent = Intent(this, PrevisaoFornecedorActivity::class.java).putExtra(
                        "id",
                        previsao!!.fornecedor!!.id
                    )
                    startActivityForResult(intent, 500)
                    finish()
                } else {
                    val intent = Intent(this, HomeActivity::class.java).putExtra(
                        "id",
                        previsao!!.fornecedor?.id ?: 0L
                    )
                    startActivityForResult(intent, 500)
                    finish()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate goes through the same exit confirmation as the back
        // key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
