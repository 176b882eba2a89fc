/*
 * Maps one row of the compras table to and from JSON, renaming four keys to snake_case; the local
 * id, the server id and the creation time come from EntityBase.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Table

/**
 * Every field has a default, so the class can be built with no arguments and filled afterwards;
 * FinanceiroFornecedor adds up the two totals across all purchases.
 */
@Table(name = "compras")
@JsonEntity
class Compra(

    @JsonColumn
    @Column
    var safra: Int = 0,

    @JsonColumn(name = "codigo_fornec")
    @Column
    var codigoFornec: Int = 0,

    @JsonColumn(name = "razao_social")
    @Column
    var razaoSocial: String = "",

    @JsonColumn(name = "cod_especie")
    @Column
    var codEspecie: Int = 0,

    @JsonColumn
    @Column
    var descricao: String = "",

    @JsonColumn(name = "total_quantidade_variedade")
    @Column
    var totalQuantidadeVariedade: Double = 0.0,

    @JsonColumn(name = "total_valor_variedade")
    @Column
    var totalValorVariedade: Double = 0.0,

    ) : EntityBase<Compra>()
