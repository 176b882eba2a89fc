/*
 * Shows, for one date, the Agendamento records grouped by Turno next to that day's Meta goals,
 * plus three totals: goal, scheduled and remaining. onCreate restores the date from shared
 * preferences, zeroes its time and calls loadItems. loadItems queries both repositories on a
 * DataLoader and fills the adapter and totals when it finishes. Picking a date, the actions chosen
 * in onItemClick and an OK activity result all end in loadItems, and every query reads the shared
 * field cal.
 */
package br.com.elnelor

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.mobilemind.veloster.tools.VelosterRepository
import br.com.elnelor.adapter.ResumoAdapter
import br.com.elnelor.loaders.DataLoader
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Meta
import br.com.elnelor.models.Status
import br.com.elnelor.models.Turno
import br.com.elnelor.repositories.AgendamentoRepository
import br.com.elnelor.repositories.MetaRepository
import br.com.elnelor.support.AcoesAgendamento
import br.com.elnelor.support.Delegate
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar

class ResumoActivity : AppCompatActivity(), AdapterView.OnItemClickListener {
    /**
     * Goal per Turno, rebuilt with zeros for all three shifts on each load, so a shift with no
     * Meta row shows a goal of 0.
     */
    var metasTurno: MutableMap<Turno, Double> = mutableMapOf()

    var sharedPref: SharedPreferences? = null
    /**
     * The selected day; onCreate and onSelectDate both set its time to midnight, and loadItems
     * passes cal.time to both queries.
     */
    var cal = Calendar.getInstance()
    var metaGeral: Double = 0.0
    val df = DecimalFormat("#.##")

    var agendamentoRepository: AgendamentoRepository? = null
    var metaRepository: MetaRepository? = null
    var adapter: ResumoAdapter? = null

    var acoesAgendamento: AcoesAgendamento? = null

    val numberMask = NumberMask
    /**
     * dateFormat is the form shown on the button; apiDateFormat is the form stored under the
     * preference key data_selecionada.
     */
    var dateFormat = SimpleDateFormat("dd/MM/yyyy")
    var apiDateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resumo)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        agendamentoRepository =
            VelosterRepository.getDynamicFinder(AgendamentoRepository::class.java, Agendamento::class.java)
        metaRepository =
            VelosterRepository.getDynamicFinder(MetaRepository::class.java, Meta::class.java)
        adapter = ResumoAdapter(ArrayList(), this@ResumoActivity)

        // With CEILING and the pattern "#.##", 1.231 formats as "1.24", rounding up rather than to
        // the nearest value.
        df.roundingMode = RoundingMode.CEILING

        acoesAgendamento = AcoesAgendamento(this)
        // Whatever action AcoesAgendamento runs ends by invoking this callback, which reloads the
        // list.
        acoesAgendamento!!.callback = { loadItems() }
        // With no saved date the default is today formatted with apiDateFormat, so a first launch
        // shows today.
        this.cal.time = apiDateFormat.parse(sharedPref!!.getString("data_selecionada", this.apiDateFormat.format(this.cal.time)))
        findViewById<Button>(R.id.btnData).text = dateFormat.format(cal.time)

        this.cal.set(Calendar.HOUR_OF_DAY, 0)
        this.cal.set(Calendar.MINUTE, 0)
        this.cal.set(Calendar.SECOND, 0)
        this.cal.set(Calendar.MILLISECOND, 0)
        findViewById<Button>(R.id.btnData).text = dateFormat.format(cal.time)

        // The adapter is attached afterwards, which is harmless because its items are only
        // replaced in onPostExecute.
        loadItems()

        findViewById<ListView>(R.id.listViewResumo).adapter = adapter
        findViewById<ListView>(R.id.listViewResumo).onItemClickListener = this
    }

    /**
     * totalGeral is local but captured: doInBackground writes it and onPostExecute reads it when
     * the work finishes.
     */
    fun loadItems() {
        var totalGeral = 0.0
        object : DataLoader("Carregando.. Aguarde...", this@ResumoActivity) {
            // Filled in the background; the shown list takes it on the UI thread.
            val items = ArrayList<Agendamento>()
            override fun doInBackground(vararg params: Any?): Any? {
                // Reset before each query so that repeated loads do not add to the previous goal.
                metaGeral = 0.0
                metasTurno = mutableMapOf(
                    Turno.Manha to 0.0,
                    Turno.Tarde to 0.0,
                    Turno.Noite to 0.0
                )
                try {
                    // Each Meta overwrites its shift's entry, but metaGeral adds every row. With
                    // two Manha metas of 100 and 50, metasTurno[Manha] is 50 and metaGeral is 150.
                    // A null turno throws here and ends up in the catch.
                    metaRepository!!.findAllByData(cal.time).forEach {
                        metasTurno[it.turno!!] = it.quantidade
                        metaGeral += it.quantidade
                    }

                    // Cancelled records are left out of both the grouped list and totalGeral.
                    val agendamentos = agendamentoRepository!!.findAllByDataPrevistaAndStatusNotOrderByTurnoPrevisto(cal.time, br.com.elnelor.models.Status.cancelado)


                    // ====  Agendamentos por turno ====
                    for (t in arrayListOf(Turno.Manha, Turno.Tarde, Turno.Noite)) {
                        // Each shift yields a header row, its records, then a total row. The total
                        // truncates each kgPrevisto, so 10.7 and 5.6 sum to 15, and it carries the
                        // shift goal in kgEntregue. Records whose turnoPrevisto is none of the
                        // three fall in no group but still count in totalGeral.
                        val ags = agendamentos.filter { it.turnoPrevisto == t }
                        items.add(
                            Agendamento(turno = t, obs = getString(R.string.view_adicional_turno))
                        )
                        items.addAll(ags)
                        items.add(
                            Agendamento(
                                kgPrevisto = ags.sumBy { a -> a.kgPrevisto!!.toInt() }.toDouble(),
                                kgEntregue = metasTurno[t] ?: 0.0,
                                obs = getString(R.string.view_adicional_total)
                            )
                        )
                    }

                    // === Totalização ====
                    totalGeral = agendamentos.sumBy { a -> a.kgPrevisto!!.toInt() }.toDouble()
                    return null

                } catch (e: Exception) {
                    // The exception is returned rather than thrown so that onPostExecute can
                    // report it on the UI thread.
                    return e
                }
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if (result is Exception)
                    Delegate.processException(this@ResumoActivity, result)
                else {
                    // The remaining figure is metaGeral minus totalGeral and goes negative when
                    // more is scheduled than planned. For example, 1000 minus 1200 gives -200.
                    findViewById<TextView>(R.id.txtResumoMeta).text = "${numberMask.applyReverse(metaGeral.toInt(), "???.???.??0")} KG"
                    findViewById<TextView>(R.id.txtResumoAgendado).text = "${numberMask.applyReverse(totalGeral.toInt(), "???.???.??0")} KG"
                    findViewById<TextView>(R.id.txtResumoDisponivel).text =
                        "${numberMask.applyReverse((metaGeral - totalGeral).toInt(), "???.???.??0")} KG"
                    // The list is replaced only on success; after a failure the previous rows stay
                    // on screen.
                    adapter!!.items.clear()
                    adapter!!.items.addAll(items)
                    adapter!!.notifyDataSetChanged()
                }
            }
        }.execute()
    }

    // ======== Area do Date Picker =======
    fun onSelectDate(view: View) {
        val dialog = Dialog(this@ResumoActivity)
        dialog.setContentView(R.layout.date_dialog)
        dialog.setTitle("Selecionar data")

        val btnData = view as Button
        val datePicker = dialog.findViewById<View>(R.id.datePicker1) as DatePicker
        val btnSelect = dialog.findViewById<View>(R.id.btnDatePickerSelect) as Button

        // Confirming stores the day with commit, which writes synchronously, so the preference
        // holds the new date before the reload starts.
        btnSelect.setOnClickListener {
            cal.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
            cal.set(Calendar.MONTH, datePicker.month)
            cal.set(Calendar.YEAR, datePicker.year)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            with(sharedPref!!.edit()) {
                putString("data_selecionada", apiDateFormat.format(cal.time))
                commit()
            }

            btnData.text = dateFormat.format(cal.time)
            dialog.dismiss()
            loadItems()
        }
        dialog.show()
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        // The marker rows added in loadItems are matched by their resource strings and ignored. A
        // record with status entregue only gets an info message.
        if (adapter!!.items[position].observacao == getString(R.string.view_adicional_turno)) return
        if (adapter!!.items[position].observacao == getString(R.string.view_adicional_total)) return
        if (adapter!!.items[position].status == Status.entregue) {
            br.com.mobilemind.api.droidutil.dialog.Dialog.showInfo(
                this@ResumoActivity,
                "Esse agendamento já foi entregue, portanto não pode ser alterado."
            )
            return
        }

        // Choice 0 cancels a record with syncOk and removes one without it; any other choice edits
        // it.
        br.com.mobilemind.api.droidutil.dialog.Dialog.showOptions(this@ResumoActivity, arrayOf("Remover", "Editar")) { _, which ->
            if (which == 0) {
                if (adapter!!.items[position].syncOk)
                    acoesAgendamento!!.cancelarAgendamento(this@ResumoActivity, adapter!!.items[position])
                else
                    acoesAgendamento!!.removerAgendamento(this@ResumoActivity, adapter!!.items[position])
            } else {
                acoesAgendamento!!.editarAgendamento(this@ResumoActivity, adapter!!.items[position])
            }
        }.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // requestCode is not checked, so any screen that returns RESULT_OK triggers a reload.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            loadItems()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The result is set before super.onBackPressed finishes this screen, and HomeActivity is
        // then started with request code 500.
        setResult(RESULT_OK)
        super.onBackPressed()
        startActivityForResult(Intent(this@ResumoActivity, HomeActivity::class.java), 500)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar's up arrow takes the same path as the back button, including the restart
        // of HomeActivity.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
