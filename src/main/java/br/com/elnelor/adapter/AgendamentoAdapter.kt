/*
 * Supplies list rows for Agendamento items, showing supplier name, input and planned weight in KG.
 * Rows are inflated from column_agendamento only when no recycled view is given, and a ViewHolder
 * kept in the tag caches the views. Each call rebinds all fields and the background colour from
 * the item at that position.
 */
package br.com.elnelor.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import br.com.elnelor.NumberMask
import br.com.elnelor.R
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Status

@SuppressLint("SetTextI18n", "ViewHolder")
class AgendamentoAdapter(val items: MutableList<Agendamento>, var activity: AppCompatActivity) : BaseAdapter() {

    val nm = NumberMask

    override fun getCount() = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        val agendamento = items[position]
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = activity.layoutInflater.inflate(R.layout.column_agendamento, parent, false)
            holder = ViewHolder(agendamento, view)
        } else {
            view = convertView
            // Reuses the holder set on the tag when this row was first built.
            holder = convertView.tag as ViewHolder
        }
        view.tag = holder
        holder.apply {
            this.agendamento = agendamento

            // fornecedor and kgPrevisto are asserted non-null, so an item missing either throws
            // NullPointerException while its row is drawn.
            fornecedor.text = agendamento.fornecedor!!.nome
            insumo.text = "${agendamento.insumo}"
            // toInt truncates the planned weight before masking, so 1500.7 is masked as 1500.
            quantidade.text = "${nm.applyReverse(agendamento.kgPrevisto!!.toInt(), "???.???.???")} KG"

            // Delivered items get the light-blue background; the else branch restores the normal
            // colour so a recycled row does not keep the blue from a delivered item.
            if (agendamento.status == Status.entregue) {
                layout.setBackgroundColor(activity.resources.getColor(R.color.colorLightBlue))
            } else {
                layout.setBackgroundColor(activity.resources.getColor(R.color.colorListItem))
            }
        }

        return view
    }

    /**
     * Caches the three text fields and the row layout whose background marks delivery.
     */
    inner class ViewHolder(var agendamento: Agendamento, view: View) {

        var fornecedor: TextView = view.findViewById(R.id.txtFornecedor)
        var insumo: TextView = view.findViewById(R.id.txtInsumo)
        var quantidade: TextView = view.findViewById(R.id.txtQuantidade)

        var layout: LinearLayout = view.findViewById(R.id.layoutColumnAgendamento)
    }
}
