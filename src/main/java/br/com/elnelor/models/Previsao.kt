/*
 * Models a supplier's forecast of kilograms of an input in a harvest, stored in previsoes and
 * mapped to JSON. Reads of the three associations call lazy with their property name, while writes
 * go straight to the field.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.JoinColumn
import br.com.mobilemind.veloster.orm.annotations.Table
import br.com.mobilemind.veloster.orm.validator.NotNull

/**
 * Representa a previsão de quantidade entregue por um fornecedor
 * em uma determinada Safra
 */

@JsonEntity
@Table(name = "previsoes")
class Previsao(safra : Safra = Safra(),
               fornecedor : Fornecedor = Fornecedor(),
               insumo : Insumo = Insumo(),
               kgPrevisto: Double = 0.0,
               obs: String = ""): EntityBase<Previsao>(){

  /**
   * Has no annotations at all, unlike every other property here, and starts as null.
   */
  var kgEntregue: Double? = null

  @Column @JsonColumn var removido: Boolean = false
  /**
   * Column only: unlike removido, it has no JsonColumn annotation.
   */
  @Column var syncOk: Boolean = false

  // os getters das associações carregam a entidade sob demanda
  @Column @JoinColumn @NotNull(message = "Por favor, selecione uma safra")
  @JsonColumn(name = "safra", isComplexType = true, useJavaBean = true)
  var safra : Safra? = safra
    get() {
      // Each read of safra passes through this call before the field is returned; the default
      // setter does not call it.
      lazy("safra")
      return field
    }

  @Column @JoinColumn @NotNull(message = "Por favor, selecione um fornecedor")
  @JsonColumn(name = "fornecedor", isComplexType = true, useJavaBean = true)
  var fornecedor : Fornecedor? = fornecedor
    get() {
      lazy("fornecedor")
      return field
    }

  @Column @JoinColumn @NotNull(message = "Por favor, selecione um insumo")
  @JsonColumn(name = "insumo", isComplexType = true, useJavaBean = true)
  var insumo : Insumo? = insumo
    get() {
      lazy("insumo")
      return field
    }

  /**
   * Mapped to the JSON name quantidade. The constructor passes a non-null Double that defaults to
   * 0.0, so NotNull only rejects a later null assignment.
   */
  @Column @NotNull(message = "Por favor, informe a quantidade prevista")
  @JsonColumn(name = "quantidade")
  var kgPrevisto: Double? = kgPrevisto

  @Column @JsonColumn var observacao: String = obs
}
