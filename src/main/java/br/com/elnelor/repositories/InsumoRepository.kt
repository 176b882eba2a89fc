/*
 * Repository for Insumo that only uses the inherited generic finder methods.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Insumo

interface InsumoRepository : GenericFinderRepository<Insumo> {
}
