/*
 * Declares the record stored in table agendamentos and mapped to JSON. Constructor parameters only
 * seed the properties, which hold the annotations. fornecedor, usuario, safra and insumo are
 * joined records, and the NotNull rules supply the message shown when a required value is missing.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Enumerated
import br.com.mobilemind.veloster.orm.annotations.JoinColumn
import br.com.mobilemind.veloster.orm.annotations.Table
import br.com.mobilemind.veloster.orm.validator.NotNull

import java.util.Date

@Table(name = "agendamentos")
@JsonEntity
class Agendamento(
        date: Date = Date(),
        numeroOrdem: String = "",
        turno: Turno = Turno.Selecione,
        fornecedor: Fornecedor? = null,
        safra: Safra = Safra(),
        usuario: Usuario? = null,
        insumo: Insumo? = null,
        kgPrevisto: Double = 0.0,
        kgEntregue: Double = 0.0,
        preco: Double = 0.0,
        obs: String = "",
        status: Status = Status.pendente
) : EntityBase<Agendamento>() {

    /**
     * Not a constructor parameter, so it starts null and is set only after construction.
     */
    @JsonColumn
    @Column(nullable = true)
    var graduacao: String? = null

    @JsonColumn(name = "num_ordem")
    @Column(nullable = true)
    var numeroOrdem: String = numeroOrdem

    /**
     * Has no JsonColumn, so it is stored in the table but not read from or written to JSON.
     */
    @Column
    var syncOk: Boolean = false

    @JsonColumn(name = "data_entrega_previsao", patternToDateConverter = "dd/MM/yyyy")
    @Column
    var dataPrevista: Date = date

    @JsonColumn(name = "turno_entrega_previsao")
    @Column
    @Enumerated
    @NotNull(message = "Por favor, selecione um turno")
    var turnoPrevisto: Turno? = turno.takeUnless { it == Turno.Selecione }
        set(value) {
            // Selecione becomes null, here and in the initializer, so the NotNull check reports the
            // turno message.
            field = if(value == Turno.Selecione) null else value
        }

    @JsonColumn(name = "fornecedor", useJavaBean = true, isComplexType = true)
    @Column
    @JoinColumn
    @NotNull(message = "Por favor, selecione um fornecedor")
    var fornecedor: Fornecedor? = fornecedor
        get() { lazy("fornecedor"); return field }

    /**
     * The JSON key is tecnico although the property is usuario.
     */
    @JsonColumn(name = "tecnico", useJavaBean = true, isComplexType = true)
    @Column
    @JoinColumn
    @NotNull(message = "Por favor, selecione um técnico")
    var usuario: Usuario? = usuario
        get() { lazy("usuario"); return field }

    @JsonColumn(name = "safra", useJavaBean = true, isComplexType = true)
    @Column
    @JoinColumn
    @NotNull(message = "Por favor, selecione uma safra")
    var safra: Safra? = safra
        get() { lazy("safra"); return field }

    @JsonColumn(name = "insumo", useJavaBean = true, isComplexType = true)
    @Column
    @JoinColumn
    @NotNull(message = "Por favor, selecione um insumo")
    var insumo: Insumo? = insumo
        get() { lazy("insumo"); return field }

    @JsonColumn(name = "kg_previsao")
    @Column
    @NotNull(message = "Por favor, informe a quantidade prevista")
    var kgPrevisto: Double? = kgPrevisto

    @JsonColumn(name = "kg_entregue")
    @Column(nullable = true)
    var kgEntregue: Double? = kgEntregue

    @JsonColumn
    @Column(nullable = true)
    var preco: Double? = preco

    @JsonColumn
    @Column
    var observacao: String = obs

    @JsonColumn
    @Column
    @Enumerated
    var status: Status = status

}
