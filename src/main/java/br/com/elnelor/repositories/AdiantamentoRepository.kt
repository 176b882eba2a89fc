/*
 * Declares Adiantamento lookups by supplier code and safra, on top of the generic finder.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Adiantamento

interface AdiantamentoRepository : GenericFinderRepository<Adiantamento> {
    fun findAllByCodigoFornecAndSafra(codFornec:Int, safra: Int): MutableList<Adiantamento>
}
