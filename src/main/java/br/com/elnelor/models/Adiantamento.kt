/*
 * Declares the record stored in table adiantamentos and mapped to JSON. Each constructor property
 * is both a column and a JSON field; JsonColumn gives the key where it differs from the property
 * name, and data is parsed from dd/MM/yyyy text. Default values for every parameter also give a
 * no-argument constructor.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Table

import java.util.Date

@Table(name = "adiantamentos")
@JsonEntity
class Adiantamento(
        @Column
        @JsonColumn
        var safra : Int = 0,
        @Column
        @JsonColumn(name = "codigo_fornec")
        var codigoFornec : Int = 0,
        @Column
        @JsonColumn(name = "data", patternToDateConverter = "dd/MM/yyyy")
        var data : Date = Date(),
        @Column
        @JsonColumn(name = "valor_adiantado")
        var valorAdiantado : Double = 0.0,
        @Column(nullable = true)
        @JsonColumn(name = "historico")
        var historico : String = ""
) : EntityBase<Adiantamento>()
