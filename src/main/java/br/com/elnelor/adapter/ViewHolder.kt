/*
 * Holds the supplier, input and quantity TextViews and the background LinearLayout of a
 * column_agendamento row. The !! fails construction if an id is missing.
 */
package br.com.elnelor.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import br.com.elnelor.R
import br.com.elnelor.models.Agendamento

class ViewHolder(var agendamento: Agendamento, view: View) {
    var fornecedor = view.findViewById<TextView>(R.id.txtFornecedor)!!
    var insumo = view.findViewById<TextView>(R.id.txtInsumo)!!
    var quantidade = view.findViewById<TextView>(R.id.txtQuantidade)!!
    var layout = view.findViewById<LinearLayout>(R.id.layoutColumnAgendamento)!!
}
