/*
 * Supplies list rows for Adiantamento items by index. getView inflates column_adiantamento only
 * when no recycled row is passed in, and keeps the row's TextView lookups in a ViewHolder stored
 * in the view's tag. On every call it rewrites the date, history and amount for the current
 * position, so a reused row never keeps text from an earlier item.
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
import br.com.elnelor.models.Adiantamento

import java.text.SimpleDateFormat

@SuppressLint("SimpleDateFormat", "ViewHolder")
class AdiantamentoAdapter(val items: MutableList<Adiantamento>, var activity: AppCompatActivity) : BaseAdapter() {

    val nm = NumberMask
    /**
     * This one formatter serves every row; the pattern gives day/month/two-digit year.
     */
    var dateFormat = SimpleDateFormat("dd/MM/yy")

    override fun getCount() = items.size

    override fun getItem(position: Int): Any = items[position]

    /**
     * The id is the position itself, so an item's id changes when earlier items are inserted or
     * removed.
     */
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        val adiantamento = items[position]
        val holder: ViewHolder
        val view: View
        if (convertView == null) {
            view = activity.layoutInflater.inflate(R.layout.column_adiantamento, parent, false)
            holder = ViewHolder(adiantamento, view)
        } else {
            view = convertView
            // A recycled row already carries a ViewHolder because every row this adapter returns
            // has its tag set just below.
            holder = convertView.tag as ViewHolder
        }
        view.tag = holder
        holder.apply {
            this.adiantamento = adiantamento

            data.text = dateFormat.format(adiantamento.data)
            historico.text = adiantamento.historico
            valor.text = nm.dinheiro(adiantamento.valorAdiantado)
            // Blank or whitespace-only history hides the field with GONE so it takes no space; the
            // else branch must run because a recycled row may have been hidden for a previous
            // item.
            if (adiantamento.historico.trim().isEmpty()) {
                historico.visibility = View.GONE
            } else {
                historico.visibility = View.VISIBLE
            }
        }

        return view
    }

    /**
     * Looks up the three TextViews once per inflated row so later binds skip findViewById.
     */
    inner class ViewHolder(var adiantamento: Adiantamento, view: View) {

        var data: TextView = view.findViewById(R.id.txtAdiantamentoData)
        var historico: TextView = view.findViewById(R.id.txtAdiantamentoHistorico)
        var valor: TextView = view.findViewById(R.id.txtAdiantamentoValor)
    }
}
