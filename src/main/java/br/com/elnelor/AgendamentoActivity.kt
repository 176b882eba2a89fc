/*
 * Lets the user create or edit an Agendamento through a form. onCreate sets up the repositories
 * and formatters and reads the "id" extra, then configCampos loads the logged-in user, the record
 * and the spinner adapters in a DataLoader background step and fills the form when that step
 * finishes. onSalvar copies the form into the shared agendamento field, checks the SafraFornecedor
 * rows for the chosen supplier and harvest to decide whether to show a warning, and persists or
 * merges the record in a second DataLoader. The chosen Fornecedor and Insumo travel in their
 * buttons' tags, which onSalvar reads back. configCampos must finish before onSalvar runs, because
 * agendamento is only assigned in its background step.
 */
package br.com.elnelor

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity

import br.com.mobilemind.api.droidutil.dialog.Dialog
import br.com.mobilemind.api.droidutil.dialog.DialogResult
import br.com.mobilemind.api.droidutil.dialog.RespostaListener
import br.com.mobilemind.veloster.exceptions.EntityValidatorException
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Insumo
import br.com.elnelor.models.Safra
import br.com.elnelor.models.SafraFornecedor
import br.com.elnelor.models.Status
import br.com.elnelor.models.Turno
import br.com.elnelor.models.Usuario
import br.com.elnelor.repositories.AgendamentoRepository
import br.com.elnelor.repositories.FornecedorRepository
import br.com.elnelor.repositories.InsumoRepository
import br.com.elnelor.repositories.SafraFornecedorRepository
import br.com.elnelor.repositories.SafraRepository
import br.com.elnelor.repositories.UsuarioRepository
import br.com.elnelor.support.Delegate
import br.com.elnelor.support.NumberFormatter

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Screen state lives in nullable fields that onCreate and configCampos fill, and most reads use
 * !!, so each handler assumes those two have already run.
 */
class AgendamentoActivity : AppCompatActivity() {

    /**
     * Found from the "email" preference; it is the default user selection for new records and
     * after choosing to make another record.
     */
    var usuarioLogado: Usuario? = null
    /**
     * The record the form edits: a fresh instance when id is 0, otherwise loaded by id. onSalvar
     * writes into this same instance.
     */
    var agendamento: Agendamento? = null
    var agendamentoRepository: AgendamentoRepository? = null
    var fornecedorRepository: FornecedorRepository? = null
    var insumoRepository: InsumoRepository? = null
    var safraRepository: SafraRepository? = null
    var usuarioRepository: UsuarioRepository? = null
    var safraFornecedorRepository: SafraFornecedorRepository? = null
    /**
     * Text watcher attached to the kg field in onCreate.
     */
    var numberFormatter: NumberFormatter? = null
    /**
     * CEILING rounding with at most two decimals, e.g. 12.341 is shown as "12.35" and 12.3 as
     * "12.3", with a '.' decimal in any locale, as onSalvar strips commas.
     */
    val df: DecimalFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))
    /**
     * Both shows and parses the date button's text, so onSalvar can parse back whatever onCreate,
     * onDate or configCampos wrote there.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
    var sharedPref: SharedPreferences? = null
    /**
     * 0 means a new record; any other value is the key that configCampos loads and onSalvar
     * merges.
     */
    var id = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agendamento)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        title = "Novo agendamento"

        // CEILING is set here rather than at declaration, so df only rounds upward once onCreate
        // has run.
        df.roundingMode = RoundingMode.CEILING
        // Holds the "email" key that configCampos uses to find the logged-in user.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(
            applicationContext
        )

        // Each repository is a dynamic finder built from its interface; all of them must exist
        // before configCampos, whose background step uses them.
        safraRepository = VelosterRepository.getDynamicFinder(
            SafraRepository::class.java,
            Safra::class.java
        )
        insumoRepository = VelosterRepository.getDynamicFinder(
            InsumoRepository::class.java,
            Insumo::class.java
        )
        usuarioRepository = VelosterRepository.getDynamicFinder(
            UsuarioRepository::class.java,
            Usuario::class.java
        )
        fornecedorRepository = VelosterRepository.getDynamicFinder(
            FornecedorRepository::class.java,
            Fornecedor::class.java
        )
        agendamentoRepository = VelosterRepository.getDynamicFinder(
            AgendamentoRepository::class.java,
            Agendamento::class.java
        )
        safraFornecedorRepository = VelosterRepository.getDynamicFinder(
            SafraFornecedorRepository::class.java,
            SafraFornecedor::class.java
        )

        // The same kg EditText is looked up again below and given this formatter as its text
        // watcher.
        numberFormatter =
            NumberFormatter(findViewById(R.id.txtKgPrevisto) as EditText)
        (findViewById(R.id.txtDataAgendamento) as Button).text =
            dateFormat.format(Date())
        (findViewById(R.id.txtKgPrevisto) as EditText).addTextChangedListener(numberFormatter)

        // A missing extra yields 0, which is treated as a new record.
        id = intent.getLongExtra("id", 0)

        // Runs last, because its loader needs the repositories and sharedPref set above.
        configCampos()
    }

    /**
     * Collects the form into agendamento, picks a warning message from the supplier's
     * SafraFornecedor rows, then saves either right away or after the warning dialog closes.
     */
    fun onSalvar(view: View) {
        var msgFornecedor: String = ""
        var showInfoCadViti: Boolean = false
        var showInfoCadCampo: Boolean = false

        // f and s are null when nothing is picked; in that case no rows are checked, no flag is
        // set and the save goes ahead without a warning.
        var f: Fornecedor? = (findViewById(R.id.btnFornecedor) as Button).tag as Fornecedor?
        var s: Safra? = (findViewById(R.id.spSafra) as Spinner).selectedItem as Safra?

        if (f != null && s != null) {
            // Rows with an insumo are checked for cadernoCampoOk and rows without one for
            // cadastroViticolaOk. A single false row is enough to raise its flag.
            safraFornecedorRepository!!.findAllByFornecedorAndSafra(f, s).forEach {
                if (it.insumo != null) {
                    if (it.cadernoCampoOk == false) {
                        showInfoCadCampo = true
                    }
                } else {
                    if (it.cadastroViticolaOk == false) {
                        showInfoCadViti = true
                    }
                }
            }
        }

        // The button text always comes from dateFormat, so this parse matches its format.
        agendamento!!.dataPrevista = dateFormat.parse((findViewById(R.id.txtDataAgendamento) as Button).text.toString())
        agendamento!!.numeroOrdem = (findViewById(R.id.txtOrdem) as EditText).text.toString()
        agendamento!!.turnoPrevisto = (findViewById(R.id.spTurno) as Spinner).selectedItem as Turno
        agendamento!!.fornecedor = (findViewById(R.id.btnFornecedor) as Button).tag as Fornecedor?
        agendamento!!.usuario = (findViewById(R.id.spUsuario) as Spinner).selectedItem as Usuario?
        agendamento!!.insumo = (findViewById(R.id.btnInsumo) as Button).tag as Insumo?
        agendamento!!.safra = (findViewById(R.id.spSafra) as Spinner).selectedItem as Safra?

        // permitir agendamento sem kg previsto
        try {
            // Commas are removed before parsing, for example "1,250.5" becomes 1250.5. Empty or
            // unparsable text throws, and the catch stores null.
            agendamento!!.kgPrevisto = (findViewById(R.id.txtKgPrevisto) as EditText).text.toString()
                .replace(",", "").toDouble()
        } catch (e: Exception) {
            agendamento!!.kgPrevisto = null
        }
        // permitir agendamento sem preco
        try {
            // Parsed without removing commas; empty or unparsable text, such as when the price
            // section was hidden and left blank, stores null.
            agendamento!!.preco = (findViewById(R.id.txtPreco) as EditText).text.toString().toDouble()
        } catch (e: Exception) {
            agendamento!!.preco = null
        }

        agendamento!!.observacao = (findViewById(R.id.txtObs) as EditText).text.toString()
        // Every save, edits included, sets the status back to pendente.
        agendamento!!.status = Status.pendente


        // The loader is only built here; it runs further down, either directly or from the warning
        // dialog.
        val loader = object : DataLoader("Salvando...", this) {

            override fun doInBackground(vararg params: Any?): Any? {
                try {
                    // New records are persisted. Edited ones get syncOk cleared and are then
                    // merged.
                    if (id == 0L) {
                        agendamentoRepository!!.persist(agendamento!!)
                    } else {
                        agendamento!!.syncOk = false
                        agendamentoRepository!!.merge(agendamento!!)
                    }
                } catch (e: EntityValidatorException) {
                    return e
                } catch (e: Exception) {
                    return e
                }
                return null
            }


            // A returned Exception is reported. A null result means success, and the user is asked
            // whether to start another record.
            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception) Delegate.processException(
                    this@AgendamentoActivity,
                    result
                )
                else {
                    Dialog.showQuestion(
                            this@AgendamentoActivity,
                            "Agendamento salvo com sucesso! Deseja fazer um novo agendamento?"
                        ) { result ->
                            if (result == DialogResult.NO) {
                                // NO leaves the screen: the result is set to OK, a screen is
                                // chosen from the "from" extra, that screen is started and this
                                // one is finished.
                                setResult(Activity.RESULT_OK)
                                // A missing or unknown "from" value falls through to HomeActivity.
                                val f = intent.getStringExtra("from")
                                var act: Intent
                                when (f) {
                                    "HomeActivity" -> {
                                        act = Intent(
                                            this@AgendamentoActivity,
                                            HomeActivity::class.java
                                        )
                                    }
                                    "ResumoActivity" -> {
                                        act = Intent(
                                            this@AgendamentoActivity,
                                            ResumoActivity::class.java
                                        )
                                    }
                                    "AgendamentosFornecedorActivity" -> {
                                        act = Intent(
                                            this@AgendamentoActivity,
                                            AgendamentosFornecedorActivity::class.java
                                        )
                                        // The supplier list screen receives the saved record's
                                        // supplier id under "id", so a supplier must be set here
                                        // or !! throws.
                                        act.putExtra("id", agendamento!!.fornecedor!!.id)
                                    }
                                    else -> {
                                        act = Intent(
                                            this@AgendamentoActivity,
                                            HomeActivity::class.java
                                        )
                                    }
                                }
                                // Request code 500 is used on every exit path of this screen.
                                startActivityForResult(act, 500)
                                finish()
                            } else if (result == DialogResult.YES) {
                                (findViewById(R.id.txtOrdem) as EditText).text.clear()
                                (findViewById(R.id.txtDataAgendamento) as Button).text =
                                    dateFormat.format(Date())
                                (findViewById(R.id.spTurno) as Spinner).setSelection((findViewById(R.id.spTurno) as Spinner).adapter
                                    .let {
                                        // Spinner.adapter is typed as SpinnerAdapter, so it is
                                        // cast to reach getPosition. YES resets turno to
                                        // Selecione, the user to usuarioLogado, the date to today
                                        // and clears insumo and the text fields, but keeps the
                                        // supplier and harvest for the next record.
                                        it as ArrayAdapter<Turno>
                                    }.getPosition(Turno.Selecione))
                                (findViewById(R.id.spUsuario) as Spinner).setSelection((findViewById(R.id.spUsuario) as Spinner).adapter
                                    .let {
                                        it as ArrayAdapter<Usuario>
                                    }.getPosition(usuarioLogado))
                                (findViewById(R.id.btnInsumo) as Button).text = "Selecione"
                                (findViewById(R.id.btnInsumo) as Button).tag = null
                                (findViewById(R.id.txtKgPrevisto) as EditText).text.clear()
                                (findViewById(R.id.txtPreco) as EditText).text.clear()
                                (findViewById(R.id.txtObs) as EditText).text.clear()
                            }
                        }

                }
            }

        }

        // dialog que avisa sobre o cadastro viticola e caderno de campo
        if (showInfoCadViti) {
            // Both flags select the combined message, one flag selects its own message, and no
            // flag saves at once without a dialog.
            if (showInfoCadCampo) {
                msgFornecedor = getString(R.string.fornecedor_caderno_campo_e_cadastro_viticola_false)
            } else {
                msgFornecedor = getString(R.string.fornecedor_cadastro_viticola_false)

            }
        } else if (showInfoCadCampo) {
            msgFornecedor = getString(R.string.fornecedor_caderno_campo_false)
        } else {
            loader.execute()
        }

        // msgFornecedor stays empty only when no flag was set. Otherwise both onOk and onCancel
        // run the same save, so the dialog only informs and never blocks the save.
        if (msgFornecedor != "") {
            Dialog.showInfo(this, msgFornecedor, object : RespostaListener {
                override fun onOk() {
                    loader.execute()
                }

                override fun onCancel() {
                    loader.execute()
                }
            })
        }
    }

    /**
     * Opens a CadastroAuxiliarDialog over the supplier repository. Its callback shows the chosen
     * supplier on the button and keeps the object in the tag for onSalvar.
     */
    fun onFornecedor(v: View) {
        val genericFinderRepository = fornecedorRepository!!
        val dialog = CadastroAuxiliarDialog(
            this@AgendamentoActivity,
            genericFinderRepository
        ) { fornecedor ->
            (findViewById(R.id.btnFornecedor) as Button).text = fornecedor.toString()
            (findViewById(R.id.btnFornecedor) as Button).tag = fornecedor
        }
        dialog.show()
    }

    fun onInsumo(v: View) {
        val genericFinderRepository = insumoRepository!!
        val dialog = CadastroAuxiliarDialog(
            this@AgendamentoActivity,
            genericFinderRepository
        ) { insumo ->
            (findViewById(R.id.btnInsumo) as Button).text = insumo.toString()
            (findViewById(R.id.btnInsumo) as Button).tag = insumo
            // A new insumo may change the tipo, so the price section's visibility is checked
            // again.
            verifyTipoInsumo()
        }
        dialog.show()
    }

    /**
     * These locals are captured by the loader object: written in doInBackground and read in
     * onPostExecute.
     */
    fun configCampos() {
        var adapterTurno: SpinnerAdapter? = null
        var adapterUsuario: SpinnerAdapter? = null
        var adapterSafra: SpinnerAdapter? = null
        var selectedUsuario: Usuario? = null

        val loader = object : DataLoader("Aguarde...", this) {
            override fun doInBackground(vararg params: Any?): Any? {
                try {
                    // If no "email" preference is stored, "" is used as the lookup key.
                    usuarioLogado =
                        usuarioRepository!!.findByEmail(
                            sharedPref!!.getString(
                                "email",
                                ""
                            )!!
                        )
                    // New record: turno lists every Turno value, and the user and safra spinners
                    // list enabled entries. The loop branches simply run in order.
                    if (id == 0L) {
                        agendamento = Agendamento()
                        for (i in 0..2) {
                            if (i == 0) {
                                // combo de turno
                                val adapter = ArrayAdapter<Turno>(
                                    applicationContext,
                                    R.layout.spinner_item,
                                    Turno.values()
                                )
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                adapterTurno = adapter
                            } else if (i == 1) {
                                // combo de usuario
                                val adapter = ArrayAdapter<Usuario>(
                                    applicationContext, R.layout.spinner_item,
                                    usuarioRepository!!.findAllByEnable(true)
                                )
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                adapterUsuario = adapter
                                // New records select the logged-in user by default.
                                selectedUsuario = usuarioLogado
                            } else if (i == 2) {
                                // combo de safra
                                val adapter = ArrayAdapter<Safra>(
                                    applicationContext, R.layout.spinner_item,
                                    safraRepository!!.findAllByEnable(true)
                                )
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                adapterSafra = adapter
                            }
                        }
                    } else {
                        // Edit: the record is loaded by id, and its own user becomes the
                        // selection.
                        agendamento = agendamentoRepository!!.load(id)
                        for (i in 0..3) {
                            if (i == 0) {
                                // combo de turno
                                val adapter = ArrayAdapter<Turno>(
                                    applicationContext,
                                    R.layout.spinner_item,
                                    Turno.values()
                                )
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                adapterTurno = adapter
                            } else if (i == 1) {
                                // combo de usuario
                                val adapter = ArrayAdapter<Usuario>(
                                    applicationContext, R.layout.spinner_item,
                                    usuarioRepository!!.findAllByEnable(true)
                                )
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                adapterUsuario = adapter
                                // The record's user may be disabled and missing from this list, in
                                // which case getPosition later finds no match.
                                selectedUsuario = agendamento!!.usuario
                            } else if (i == 2) {
                                // combo de safra, com a safra do agendamento primeiro
                                var adapterList: MutableList<Safra> =
                                    mutableListOf(agendamento!!.safra!!)
                                safraRepository!!.findAllByEnable(true).forEach {
                                    // The record's safra goes first, followed by each enabled
                                    // safra the list does not already contain. For example, record
                                    // C with enabled [A, B] gives [C, A, B], and record A with
                                    // enabled [A, B] gives [A, B]. Since the safra spinner is
                                    // never given a selection, its default first item is the
                                    // record's own safra.
                                    if (!adapterList.contains(it)) adapterList.add(it)
                                }
                                val adapter =
                                    ArrayAdapter(applicationContext, R.layout.spinner_item, adapterList)
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                adapterSafra = adapter
                            }
                        }
                    }
                } catch (e: Exception) {
                    return e
                }
                return null
            }


            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                // Errors are reported and the spinners are left without adapters. On success the
                // adapters are attached and the user selection is applied.
                if (result is Exception) Delegate.processException(
                    this@AgendamentoActivity,
                    result
                )
                else {
                    //combo de turno
                    (findViewById(R.id.spTurno) as Spinner).adapter = adapterTurno!!
                    //combo de safra
                    (findViewById(R.id.spSafra) as Spinner).adapter = adapterSafra!!
                    //combo de usuario
                    (findViewById(R.id.spUsuario) as Spinner).adapter = adapterUsuario!!
                    (findViewById(R.id.spUsuario) as Spinner)
                        .setSelection((adapterUsuario as ArrayAdapter<Usuario>).getPosition(selectedUsuario))
                    //se estiver editando
                    if (id != 0L) {
                        // Edit mode: every field is filled from the loaded record. kgPrevisto goes
                        // through df, so 1250.0 shows as "1250". preco uses toString, so 12.5
                        // shows as "12.5". Fornecedor and insumo use !!, so an edited record must
                        // have both.
                        title = "Editar Agendamento"
                        with(agendamento!!) {
                            (findViewById(R.id.txtDataAgendamento) as Button).text =
                                dateFormat.format(agendamento!!.dataPrevista)
                            (findViewById(R.id.txtOrdem) as EditText).setText(this.numeroOrdem)
                            (findViewById(R.id.txtKgPrevisto) as EditText).setText(
                                this.kgPrevisto?.let { df.format(it) } ?: ""
                            )
                            (findViewById(R.id.txtPreco) as EditText).setText(this.preco?.toString() ?: "")
                            (findViewById(R.id.txtObs) as EditText).setText(this.observacao)
                            (findViewById(R.id.spTurno) as Spinner).setSelection(
                                (adapterTurno as ArrayAdapter<Turno>).getPosition(
                                    this.turnoPrevisto
                                )
                            )
                            (findViewById(R.id.btnFornecedor) as Button).text =
                                this.fornecedor!!.toString()
                            (findViewById(R.id.btnFornecedor) as Button).tag =
                                this.fornecedor
                            (findViewById(R.id.btnInsumo) as Button).text =
                                this.insumo!!.toString()
                            (findViewById(R.id.btnInsumo) as Button).tag = this.insumo

                        }
                    } else {
                        (findViewById(R.id.btnFornecedor) as Button).text = "Selecione"
                        (findViewById(R.id.btnInsumo) as Button).text = "Selecione"
                    }
                }
                // Runs on both the success and error paths, using whatever insumo tag is on the
                // button at that moment.
                verifyTipoInsumo()
            }
        }
        loader.execute()
    }

    fun verifyTipoInsumo() {
        // The comparison ignores case, so "UVA" or "Uva" hides the price section. A missing insumo
        // or tipo keeps it visible.
        if (((findViewById(R.id.btnInsumo) as Button).tag as? Insumo)?.tipo?.toLowerCase() == "uva") {
            (findViewById(R.id.layoutPreco) as LinearLayout).visibility = View.GONE
        } else {
            (findViewById(R.id.layoutPreco) as LinearLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Shows a dialog with a DatePicker and writes the picked date into the button that was
     * clicked, in dateFormat.
     */
    fun onDate(view: View) {
        val dialog = android.app.Dialog(this)
        dialog.setContentView(R.layout.date_dialog)
        dialog.setTitle("Selecionar data")
        val button = view as Button
        val picker = dialog.findViewById<DatePicker>(R.id.datePicker1)
        dialog.findViewById<Button>(R.id.btnDatePickerSelect).setOnClickListener {
            val calendar = Calendar.getInstance()
            // Starts from the current Calendar and overwrites only the day, month and year.
            // DatePicker.month and Calendar.MONTH both count from 0, so no offset is needed. The
            // time of day is kept, but dateFormat drops it.
            calendar.set(Calendar.DAY_OF_MONTH, picker.dayOfMonth)
            calendar.set(Calendar.MONTH, picker.month)
            calendar.set(Calendar.YEAR, picker.year)
            button.text = dateFormat.format(calendar.time)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Asks before leaving the screen. NO keeps the user on the form. YES opens another screen and
     * finishes this one without setting a result.
     */
    override fun onBackPressed() {
        Dialog.showQuestion(
                this,
                "Deseja sair desse cadastro agora?"
            ) { result ->
                if (result == DialogResult.YES) {
                    // Only edits route by the "from" extra, with the same choices as after saving.
                    // New records always return to HomeActivity.
                    if (id > 0) {
                        val f = intent.getStringExtra("from")
                        var act: Intent
                        when (f) {
                            "HomeActivity" -> act = Intent(this, HomeActivity::class.java)
                            "ResumoActivity" -> act = Intent(this, ResumoActivity::class.java)
                            "AgendamentosFornecedorActivity" -> {
                                act = Intent(
                                    this,
                                    AgendamentosFornecedorActivity::class.java
                                ).putExtra(
                                    "id",
                                    agendamento!!.fornecedor!!.id
                                )
                            }
                            else -> act = Intent(this, HomeActivity::class.java)
                        }
                        startActivityForResult(act, 500)
                    } else {
                        startActivityForResult(
                            Intent(this, HomeActivity::class.java),
                            500
                        )
                    }
                    // Runs after the next screen has been started on either path, so this form
                    // closes.
                    finish()
                }
            }
    }

    /**
     * The action bar's up arrow goes through onBackPressed, so it shows the same confirmation, and
     * true marks the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
