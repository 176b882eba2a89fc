/*
 * Maps a row of the fornecedores table with a joined Endereco. Constructor parameters only seed
 * mutable properties declared in the body, where each property carries its own ORM and JSON
 * annotations. Reading endereco first asks the entity to load that association. toString and
 * equals use codigo, nome and the local id.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.JoinColumn
import br.com.mobilemind.veloster.orm.annotations.Table

@Table(name = "fornecedores")
@JsonEntity
class Fornecedor(
    nome: String = "",
    telefone: String = "",
    endereco: Endereco = Endereco(),
    enabled: Boolean = true,
    numeroCadastro: String = "",
    codigo: String = "",
    caderno: Boolean = true
) : EntityBase<Fornecedor>() {

    /**
     * The JSON key differs from the property name, so this value is read from and written to
     * num_cad_vinicola.
     */
    @JsonColumn(name = "num_cad_vinicola")
    @Column
    var numeroCadastro: String = numeroCadastro

    @JsonColumn
    @Column
    var codigo: String = codigo

    @JsonColumn
    @Column
    var nome: String = nome

    @JsonColumn
    @Column
    var telefone: String = telefone

    /**
     * Annotated both as a nested JSON value using bean accessors and as a join column to another
     * entity.
     */
    @JsonColumn(name = "endereco", isComplexType = true, useJavaBean = true)
    @Column
    @JoinColumn
    var endereco: Endereco = endereco
        get() {
            // loads the joined address on first access
            lazy("endereco")
            return field
        }

    @JsonColumn
    @Column
    var enabled: Boolean = enabled

    override fun toString(): String {
        return "$codigo - $nome"
    }

    override fun equals(other: Any?): Boolean {
        // Null or any other type is unequal; otherwise only local ids are compared, so two unsaved
        // suppliers are equal.
        if (other !is Fornecedor)
            return false

        return other.getId() == this.getId()
    }

}
