/*
 * Adds a case-insensitive name search to ResourceRepository for the entities that extend it.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.EntityBase

interface GenericFinderRepository<T:EntityBase<T>> : ResourceRepository<T> {

    fun findAllByNomeIgnoreCaseAnyWhere(nome: String): MutableList<T>
}
