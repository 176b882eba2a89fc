/*
 * Declares Pagamento lookups by supplier code and safra, on top of the generic finder.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Pagamento

interface PagamentoRepository : GenericFinderRepository<Pagamento> {
    fun findAllByCodigoFornecAndSafra(codigoFornec: Int, safra: Int): MutableList<Pagamento>
}
