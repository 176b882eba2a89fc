/*
 * Maps a row of the pagamentos table, and FinanceiroFornecedor.totalPago sums its vlPgto values.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Table
import java.util.Date

/**
 * dt_pgto is parsed day-first as dd/MM/yyyy, unlike Meta's year-first pattern, and safra and
 * codigo_fornec use the same JSON keys as Compra.
 */
@Table(name = "pagamentos")
@JsonEntity
class Pagamento(

    @JsonColumn
    @Column
    var safra: Int = 0,

    @JsonColumn(name = "codigo_fornec")
    @Column
    var codigoFornec: Int = 0,

    @JsonColumn(name = "dt_pgto", patternToDateConverter = "dd/MM/yyyy")
    @Column
    var dtPgto: Date = Date(),

    @JsonColumn(name = "vl_pgto")
    @Column
    var vlPgto: Double = 0.0,

    ) : EntityBase<Pagamento>()
