/*
 * Holds one row of the enderecos table, which Fornecedor joins to, and renders it as a single line
 * of text.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Table

@Table(name = "enderecos")
@JsonEntity
class Endereco(

    @JsonColumn
    @Column
    var estado: String = "",

    @JsonColumn
    @Column
    var cidade: String = "",

    @JsonColumn
    @Column
    var bairro: String = "",

    @JsonColumn
    @Column
    var rua: String = "",

    @JsonColumn
    @Column
    var numero: String = "",

    @JsonColumn
    @Column(nullable = true)
    var observacao: String? = null,

    ) : EntityBase<Endereco>()
{
    override fun toString(): String {
        // Observacao and its trailing comma appear only when it has non-blank text; for example,
        // rua "A", numero "1" and observacao null give "A, 1, " followed by bairro, cidade, " - "
        // and estado.
        return "${rua}, ${numero}, ${if(observacao.isNullOrEmpty() || observacao.isNullOrBlank()) "" else "$observacao, "}${bairro}, ${cidade} - $estado"
    }
}
