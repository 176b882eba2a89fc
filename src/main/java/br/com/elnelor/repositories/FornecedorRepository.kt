/*
 * Declares a Fornecedor lookup by code that returns null when nothing matches.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Fornecedor

interface FornecedorRepository : GenericFinderRepository<Fornecedor> {
    fun findByCodigo(codigo: String): Fornecedor?
}
