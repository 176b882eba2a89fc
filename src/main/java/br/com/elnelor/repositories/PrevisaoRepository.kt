/*
 * Declares a Previsao lookup by Fornecedor, on top of the ResourceRepository lookups.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Previsao

interface PrevisaoRepository : ResourceRepository<Previsao> {

    fun findAllByFornecedor(fornecedor: Fornecedor): MutableList<Previsao>
}
