/*
 * Binds a mutable list of Compra items into rows inflated from column_compra, showing each
 * purchase's description with its total quantity and value formatted through NumberMask. Rows are
 * recycled: the first bind of a view builds a ViewHolder and stores it in the view's tag, and
 * later binds read it back, so any convertView passed in must come from this adapter.
 */
package br.com.elnelor.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.elnelor.NumberMask
import br.com.elnelor.R
import br.com.elnelor.models.Compra

class CompraAdapter(val items: MutableList<Compra>, var activity: AppCompatActivity) : BaseAdapter() {

    val nm = NumberMask

    /**
     * Caches the row's three text views; compra is reassigned on every bind because a recycled row
     * shows a different item than the one it was built with.
     */
    inner class ViewHolder(var compra: Compra, view: View) {
        var especie: TextView = view.findViewById(R.id.txtCompraEspecie)
        var quantidade: TextView = view.findViewById(R.id.txtCompraQuantidade)
        var valor: TextView = view.findViewById(R.id.txtCompraValor)
    }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any? = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val compra = items[position]

        var view = convertView
        val holder: ViewHolder
        if (view == null) {
            view = activity.layoutInflater.inflate(R.layout.column_compra, parent, false)
            holder = ViewHolder(compra, view)
        } else {
            holder = view.tag as ViewHolder
        }
        view.tag = holder
        holder.compra = compra

        holder.especie.text = compra.descricao
        holder.quantidade.text = nm.quantidade(compra.totalQuantidadeVariedade)
        holder.valor.text = nm.dinheiro(compra.totalValorVariedade)

        return view
    }
}
