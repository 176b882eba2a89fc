/*
 * Declares Compra lookups by supplier code and safra, optionally narrowed by species code.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Compra

interface CompraRepository : GenericFinderRepository<Compra> {

    fun findAllByCodigoFornecAndSafra(codFornec: Int, safra: Int): MutableList<Compra>;

    /**
     * The return type is non-null and expects a single match.
     */
    fun findByCodigoFornecAndCodEspecieAndSafra(codFornec: Int, codEspecie: Int, safra: Int): Compra;
}
