package br.com.elnelor.adapter

import android.view.View
import android.widget.TextView
import br.com.elnelor.R

/**
 * Generic holder for cadastro auxiliar in generic list, with generic type also.
 */
class ViewHolderCadastroAuxliar<T>(view: View, entity: T) : GenericViewHolder<T>(view, entity) {
    /**
     * Construction throws if the layout has no txtValorCadastro.
     */
    val txtValorCadastro = view.findViewById<TextView>(R.id.txtValorCadastro)!!
}
