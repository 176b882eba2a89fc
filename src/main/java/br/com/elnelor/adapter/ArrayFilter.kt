/*
 * Runs name searches for a FilterAdapter. performFiltering queries the repository with the typed
 * prefix. publishResults then replaces items with the hits and refreshes or invalidates the
 * adapter depending on the count.
 */
package br.com.elnelor.adapter

import android.widget.Filter

import br.com.elnelor.models.EntityBase
import br.com.elnelor.repositories.GenericFinderRepository

class ArrayFilter<T : EntityBase<T>>(val adapter: FilterAdapter<T>, var repository: GenericFinderRepository<T>) : Filter() {

    private var lock: Any? = null
    val items = mutableListOf<T>()

    override fun performFiltering(prefix: CharSequence?): FilterResults? {

        val results = FilterResults()
        // A null prefix or one under three characters returns empty results with count 0: "ab"
        // clears the list, "abc" searches.
        if (prefix != null && prefix.length > 2) {
            // Realizar a pesquisa
            repository.findAllByNomeIgnoreCaseAnyWhere(prefix.toString()).apply {
                results.values = this
                results.count = this.size
            }
        }
        return results
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {

        // Clearing first keeps earlier hits from mixing with the new set.
        items.clear()
        if (results.values != null) {
            items.addAll(results.values as List<T>)
        }

        // With zero hits the adapter is invalidated rather than just refreshed.
        if (results.count > 0) {
            adapter.notifyDataSetChanged()
        } else {
            adapter.notifyDataSetInvalidated()
        }
    }
}
