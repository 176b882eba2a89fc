/*
 * Declares Agendamento lookups by planned date excluding one status, ordered by planned shift, and
 * by supplier.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Agendamento
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Status

import java.util.Date

interface AgendamentoRepository : ResourceRepository<Agendamento> {

    /**
     * The status passed in is the one left out of the results.
     */
    fun findAllByDataPrevistaAndStatusNotOrderByTurnoPrevisto(dataPrevista: Date, status: Status): MutableList<Agendamento>

    fun findAllByFornecedor(fornecedor: Fornecedor): MutableList<Agendamento>
}
