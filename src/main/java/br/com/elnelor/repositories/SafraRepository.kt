/*
 * Declares a Safra lookup by its enable flag.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Safra

interface SafraRepository : ResourceRepository<Safra> {

    fun findAllByEnable(enable: Boolean): MutableList<Safra>
}
