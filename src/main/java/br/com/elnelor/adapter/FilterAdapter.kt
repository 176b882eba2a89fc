/*
 * An ArrayAdapter whose count and items come from an ArrayFilter built over the given repository
 * rather than from ArrayAdapter's own list, so the rows shown are whatever that filter currently
 * holds.
 */
package br.com.elnelor.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import br.com.elnelor.models.EntityBase
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.repositories.GenericFinderRepository

class FilterAdapter<T : EntityBase<T>>(context: Context, resource: Int, textViewResourceId: Int,
                                       repository: GenericFinderRepository<T>)
    : ArrayAdapter<T>(context, resource, textViewResourceId), Filterable {

    var selectedItem: Fornecedor? = null

    /**
     * Created in init with this adapter and the repository, and also returned by getFilter, so
     * filtering and row lookup share one source.
     */
    private val mFilter: ArrayFilter<T>

    init {
        mFilter = ArrayFilter(this, repository)
    }

    override fun getCount(): Int = mFilter.items.size

    override fun getItem(position: Int): T? = mFilter.items[position]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return super.getView(position, convertView, parent)
    }

    override fun getFilter(): Filter = mFilter
}
