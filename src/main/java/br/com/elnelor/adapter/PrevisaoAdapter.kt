/*
 * Feeds a list widget with one row per Previsao item. Each row inflates column_previsao, and an
 * inner ViewHolder stored in the row's tag keeps its TextViews so that recycled rows skip the
 * lookups. getView always fills the season, the input and the predicted kilograms. When a
 * delivered amount exists, it also fills the delivered kilograms and their difference from the
 * prediction, each formatted through NumberMask.applyReverse with the ???.???.??? mask.
 */
package br.com.elnelor.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.elnelor.NumberMask
import br.com.elnelor.R
import br.com.elnelor.models.Previsao

class PrevisaoAdapter(val items: MutableList<Previsao>, var activity: AppCompatActivity) : BaseAdapter() {
    val nm = NumberMask

    override fun getCount(): Int { return items.size }

    override fun getItem(position: Int): Any { return items[position] }

    override fun getItemId(position: Int): Long { return position.toLong() }

    /**
     * Built once per inflated row. The !! makes construction fail at once if column_previsao lacks
     * any of these ids.
     */
    inner class ViewHolder(var previsao: Previsao, view: View) {
        var safra = view.findViewById<TextView>(R.id.txtSafra)!!
        var insumo = view.findViewById<TextView>(R.id.txtInsumo)!!
        var kgPrevisto = view.findViewById<TextView>(R.id.txtKgPrevisto)!!
        var kgEntregue = view.findViewById<TextView>(R.id.txtKgEntregue)!!
        var diferenca = view.findViewById<TextView>(R.id.txtDiferenca)!!
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val previsao = items[position]
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = activity.layoutInflater.inflate(R.layout.column_previsao, parent, false)
            holder = ViewHolder(previsao, view)
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        view.tag = holder

        holder.safra.text = previsao.safra.toString()
        // A recycled holder still points at the item it was created for, so it is rebound to the
        // current one.
        holder.previsao = previsao
        holder.insumo.text = previsao.insumo.toString()
        // kgPrevisto must be non-null. toInt drops any fraction before masking.
        holder.kgPrevisto.text = nm.applyReverse(previsao.kgPrevisto!!.toInt(), "???.???.???")

        // Null and 0.0 both count as nothing delivered yet, so the delivered and difference
        // columns show dashes.
        if (previsao.kgEntregue == null || previsao.kgEntregue == 0.0) {
            holder.kgEntregue.text = "- - -"
            holder.diferenca.text = "- - -"
        } else {
            holder.kgEntregue.text = nm.applyReverse(previsao.kgEntregue!!.toInt(), "???.???.???")
            // Negating gives delivered minus predicted. Predicted 1000 and delivered 1200 give
            // 200, shown with a "+ " prefix. Delivered 800 gives -200, and zero also gets no
            // prefix.
            val diferenca = (previsao.kgPrevisto!! - previsao.kgEntregue!!) * -1
            if (diferenca > 0)
                holder.diferenca.text = "+ ${nm.applyReverse(diferenca.toInt(), "???.???.???")}"
            else
                holder.diferenca.text = nm.applyReverse(diferenca.toInt(), "???.???.???").toString()
        }

        return view
    }
}
