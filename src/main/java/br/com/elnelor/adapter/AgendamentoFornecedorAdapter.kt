/*
 * Supplies list rows for a supplier's Agendamento items, showing planned date, input, scheduled
 * weight, delivered weight and graduation. A row is inflated only when no recycled view is passed
 * in, and its ViewHolder travels in the view tag. Each getView call sets every field, so optional
 * fields fall back to a "- - -" placeholder instead of keeping stale text.
 */
package br.com.elnelor.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import br.com.elnelor.NumberMask
import br.com.elnelor.R
import br.com.elnelor.models.Agendamento

import java.text.SimpleDateFormat

@SuppressLint("SimpleDateFormat", "ViewHolder")
class AgendamentoFornecedorAdapter(val items: MutableList<Agendamento>, var activity: AppCompatActivity) : BaseAdapter() {

    val nm = NumberMask
    /**
     * Shared formatter for every row, giving day/month/two-digit year.
     */
    var dateFormat = SimpleDateFormat("dd/MM/yy")

    override fun getCount() = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        val agendamento = items[position]
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = activity.layoutInflater.inflate(R.layout.column_agendamento_fornecedor, parent, false)
            holder = ViewHolder(agendamento, view)
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        view.tag = holder
        holder.apply {
            this.agendamento = agendamento

            data.text = dateFormat.format(agendamento.dataPrevista)
            insumo.text = "${agendamento.insumo}"
            // kgPrevisto must be non-null, and its fraction is dropped by toInt before masking.
            agendado.text = "${nm.applyReverse(agendamento.kgPrevisto!!.toInt(), "???.???.???")}"

            // Both null and exactly 0.0 show the placeholder; a value like 0.4 passes this check
            // and is then masked as 0 after toInt.
            if (agendamento.kgEntregue != null && agendamento.kgEntregue != 0.0) {
                entregue.text = "${nm.applyReverse(agendamento.kgEntregue!!.toInt(), "???.???.???")}"
            } else {
                entregue.text = "- - -"
            }
            // Only null graduation gets the placeholder; any other value is shown through its
            // string form.
            if (agendamento.graduacao != null) {
                graduacao.text = "${agendamento.graduacao}"
            } else {
                graduacao.text = "- - -"
            }
        }

        return view
    }

    /**
     * Caches the five text fields of one inflated row.
     */
    inner class ViewHolder(var agendamento: Agendamento, view: View) {

        var data: TextView = view.findViewById(R.id.txtData)
        var insumo: TextView = view.findViewById(R.id.txtInsumo)
        var agendado: TextView = view.findViewById(R.id.txtAgendado)
        var entregue: TextView = view.findViewById(R.id.txtEntregue)
        var graduacao: TextView = view.findViewById(R.id.txtGraduacao)
    }
}
