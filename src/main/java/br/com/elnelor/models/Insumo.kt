/*
 * Maps a row of the insumo table with two text fields, both defaulting to empty.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Table

@Table(name = "insumo")
@JsonEntity
class Insumo(
    @JsonColumn
    @Column
    var tipo: String = "",
    @JsonColumn
    @Column
    var nome: String = "",
) : EntityBase<Insumo>() {

    override fun toString(): String {
        // Shows only nome, so an empty nome renders as blank text.
        return nome
    }
}
