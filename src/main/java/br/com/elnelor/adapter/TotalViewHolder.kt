/*
 * Holds the target, scheduled and available TextViews of a column_total_turno row for
 * ResumoAdapter's totals rows.
 */
package br.com.elnelor.adapter

import android.view.View
import android.widget.TextView
import br.com.elnelor.R
import br.com.elnelor.models.Agendamento

class TotalViewHolder(var agendamento: Agendamento, view: View) {
    var meta = view.findViewById<TextView>(R.id.txtMeta)!!
    var agendado = view.findViewById<TextView>(R.id.txtAgendado)!!
    var disponivel = view.findViewById<TextView>(R.id.txtDisponivel)!!
}
