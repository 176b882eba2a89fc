/*
 * Renders a schedule summary list that picks one of three row layouts per item. An item whose
 * observacao equals the view_adicional_turno string becomes a shift header, and one equal to
 * view_adicional_total becomes a totals row. Every other item becomes a regular delivery row. Each
 * branch keeps its own holder type in the view's tag and reuses a recycled view only when that tag
 * already holds the matching holder type.
 */
package br.com.elnelor.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import br.com.elnelor.NumberMask
import br.com.elnelor.R
import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Status
import br.com.elnelor.models.Turno

class ResumoAdapter(val items: MutableList<Agendamento>, var activity: AppCompatActivity) : BaseAdapter() {
    val nm = NumberMask

    override fun getCount(): Int { return items.size }

    override fun getItem(position: Int): Any { return items[position] }

    /**
     * The id is just the position, so ids follow the list order.
     */
    override fun getItemId(position: Int): Long { return position.toLong() }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val agendamento = items[position]
        val view: View

        if (agendamento.observacao == activity.getString(R.string.view_adicional_turno)) {
            val holder: TurnoViewHolder

            if (convertView == null) {
                view = activity.layoutInflater.inflate(R.layout.column_turno, parent, false)
                holder = TurnoViewHolder(agendamento, view)
            } else {
                // A recycled view may come from another row kind. Casting its tag then fails, as
                // it also does when the tag is null, and a fresh column_turno layout is inflated
                // instead.
                view = try {
                    convertView.tag as TurnoViewHolder
                    convertView
                } catch (ex: Exception) {
                    activity.layoutInflater.inflate(R.layout.column_turno, parent, false)
                }

                // A freshly inflated view has no tag, so this cast fails and a new holder is
                // built. A reused view keeps its existing holder.
                holder = try {
                    view.tag as TurnoViewHolder
                } catch (ex: Exception) {
                    TurnoViewHolder(agendamento, view)
                }
            }

            view.tag = holder
            holder.agendamento = agendamento
            // Manha gets a fixed label. Other shifts use the uppercased toString of the enum
            // value.
            if (agendamento.turnoPrevisto != Turno.Manha)
                holder.turno.text = "TURNO DA ${agendamento.turnoPrevisto.toString().toUpperCase()}"
            else
                holder.turno.text = "TURNO DA MANHÃ"

            return view
        }

        if (agendamento.observacao == activity.getString(R.string.view_adicional_total)){
            // On a totals item, kgEntregue holds the target and kgPrevisto holds the scheduled
            // amount. Both must be non-null.
            val meta = agendamento.kgEntregue!!
            val totalHolder: TotalViewHolder

            if (convertView == null) {
                view = activity.layoutInflater.inflate(R.layout.column_total_turno, parent, false)
                totalHolder = TotalViewHolder(agendamento, view)
            } else {
                view = try {
                    convertView.tag as TotalViewHolder
                    convertView
                } catch (ex: Exception) {
                    activity.layoutInflater.inflate(R.layout.column_total_turno, parent, false)
                }

                totalHolder = try {
                    view.tag as TotalViewHolder
                } catch (ex: Exception) {
                    TotalViewHolder(agendamento, view)
                }
            }

            view.tag = totalHolder
            totalHolder.agendamento = agendamento
            totalHolder.agendado.text = "${nm.applyReverse(agendamento.kgPrevisto!!.toInt(), "???.???.???")} KG"
            totalHolder.meta.text = "${nm.applyReverse(meta.toInt(), "???.???.???")} KG"
            // Available is target minus scheduled. Target 50000 and scheduled 32000 give 18000. An
            // overbooked target gives a negative value, which is passed to the mask unchanged.
            totalHolder.disponivel.text = "${nm.applyReverse((meta - agendamento.kgPrevisto!!).toInt(), "???.???.???")} KG"

            return view
        }

        val holder: ViewHolder

        if (convertView == null) {
            view = activity.layoutInflater.inflate(R.layout.column_agendamento, parent, false)
            holder = ViewHolder(agendamento, view)
        } else {
            // Same recycling check as the other branches, applied to the column_agendamento layout
            // and ViewHolder.
            view = try {
                convertView.tag as ViewHolder
                convertView
            } catch (ex: Exception) {
                activity.layoutInflater.inflate(R.layout.column_agendamento, parent, false)
            }

            holder = try {
                view.tag as ViewHolder
            } catch (ex: Exception) {
                ViewHolder(agendamento, view)
            }
        }

        view.tag = holder
        holder.agendamento = agendamento
        holder.fornecedor.text = agendamento.fornecedor!!.nome
        holder.insumo.text = agendamento.insumo.toString()
        holder.quantidade.text = "${nm.applyReverse(agendamento.kgPrevisto!!.toInt(), "???.???.???")} KG"
        // Both branches set a colour because a recycled row would otherwise keep the previous
        // item's background. Delivered items get the light blue one.
        if (agendamento.status == Status.entregue) {
            holder.layout.setBackgroundColor(activity.resources.getColor(R.color.colorLightBlue))
        } else {
            holder.layout.setBackgroundColor(activity.resources.getColor(R.color.colorListItem))
        }

        return view
    }
}
