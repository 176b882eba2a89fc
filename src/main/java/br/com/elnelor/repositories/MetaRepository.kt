/*
 * Declares a Meta lookup by date, on top of the ResourceRepository lookups.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Meta

import java.util.Date

interface MetaRepository : ResourceRepository<Meta> {

    fun findAllByData(data: Date): MutableList<Meta>;
}
