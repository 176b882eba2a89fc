/*
 * Builds a GenericAdapter over column_cadastro_auxuliar_conteudo rows. It passes a factory that
 * creates a ViewHolderCadastroAuxliar per row and a binder that shows the entity's string form.
 */
package br.com.elnelor.adapter

import android.view.View

import androidx.appcompat.app.AppCompatActivity

import br.com.elnelor.R

class CadastroAuxiliarConteudoAdapter<T>(activity: AppCompatActivity, items: MutableList<T>) : GenericAdapter<T>(
    activity, items, R.layout.column_cadastro_auxuliar_conteudo,
    fun(holder: GenericViewHolder<T>) {
        /**
         * The cast expects holders built by the factory lambda below.
         */
        holder as ViewHolderCadastroAuxliar
        holder.txtValorCadastro.text = "${holder.entity}"
    },
    { view: View, entity: T ->
        ViewHolderCadastroAuxliar(view, entity)
    }
)
