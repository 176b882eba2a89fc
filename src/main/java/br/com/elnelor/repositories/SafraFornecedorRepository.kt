/*
 * Declares SafraFornecedor lookups that match both a Fornecedor entity and a Safra entity.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Safra
import br.com.elnelor.models.SafraFornecedor

interface SafraFornecedorRepository : ResourceRepository<SafraFornecedor> {

    fun findAllByFornecedorAndSafra(fornecedor: Fornecedor, safra: Safra): MutableList<SafraFornecedor>
}
