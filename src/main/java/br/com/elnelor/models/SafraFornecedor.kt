/*
 * Links a supplier to a harvest with two checklist flags and an optional input, stored in
 * safra_fornecedor. Each association getter calls lazy with its property name before returning the
 * field.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Table

@JsonEntity
@Table(name = "safra_fornecedor")
class SafraFornecedor(cadernoCampoOk: Boolean = false, cadastroViticolaOk: Boolean = false,
                      fornecedor : Fornecedor = Fornecedor(),
                      safra : Safra = Safra()): EntityBase<SafraFornecedor>() {

  // os getters das associações carregam a entidade sob demanda
  @Column(nullable = true)
  @JsonColumn(isComplexType = true, useJavaBean = true)
  var insumo : Insumo? = null
    get() {
      // insumo is not a constructor parameter, so it stays null until assigned, which the nullable
      // column permits.
      lazy("insumo")
      return field
    }

  @JsonColumn(name = "caderno_campo_ok")
  @Column var cadernoCampoOk : Boolean = cadernoCampoOk

  @JsonColumn(name = "cadastro_viticola_ok")
  @Column var cadastroViticolaOk : Boolean = cadastroViticolaOk

  /**
   * Unlike Previsao, fornecedor and safra are non-null types without NotNull, defaulting to new
   * empty instances.
   */
  @JsonColumn(isComplexType = true, useJavaBean = true)
  @Column var fornecedor : Fornecedor = fornecedor
    get() {
      lazy("fornecedor")
      return field
    }

  @JsonColumn(isComplexType = true, useJavaBean = true)
  @Column var safra : Safra = safra
    get() {
      lazy("safra")
      return field
    }
}
