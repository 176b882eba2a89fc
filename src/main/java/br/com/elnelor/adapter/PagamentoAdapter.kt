/*
 * Binds Pagamento entries into rows inflated from column_pagamento, showing the payment date as
 * day/month/two-digit year and the amount through NumberMask.dinheiro. Rows are recycled through
 * the view tag in the same way as the other adapters, and the holder's pagamento is reassigned on
 * each bind.
 */
package br.com.elnelor.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.elnelor.NumberMask
import br.com.elnelor.R
import br.com.elnelor.models.Pagamento
import java.text.SimpleDateFormat

class PagamentoAdapter(val items: MutableList<Pagamento>, var activity: AppCompatActivity) : BaseAdapter() {

    /**
     * Created once per adapter and reused for every row, so no new formatter is built on each
     * bind.
     */
    var dateFormat = SimpleDateFormat("dd/MM/yy")
    val nm = NumberMask

    inner class ViewHolder(var pagamento: Pagamento, view: View) {
        var data: TextView = view.findViewById(R.id.txtPagamentoData)
        var valor: TextView = view.findViewById(R.id.txtPagamentoValor)
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any? = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val pagamento = items[position]

        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = activity.layoutInflater.inflate(R.layout.column_pagamento, parent, false)
            holder = ViewHolder(pagamento, view)
        } else {
            holder = view.tag as ViewHolder
        }
        // The tag is written even for a recycled view, which already holds this same holder.
        view.tag = holder
        holder.pagamento = pagamento

        holder.data.text = dateFormat.format(pagamento.dtPgto)
        holder.valor.text = nm.dinheiro(pagamento.vlPgto)

        return view
    }
}
