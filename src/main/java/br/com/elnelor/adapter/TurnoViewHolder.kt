/*
 * Holds the shift label TextView of a column_turno header row for ResumoAdapter.
 */
package br.com.elnelor.adapter

import android.view.View
import android.widget.TextView
import br.com.elnelor.R
import br.com.elnelor.models.Agendamento

class TurnoViewHolder(var agendamento: Agendamento, view: View) {
    var turno = view.findViewById<TextView>(R.id.txtTurno)!!
}
