/*
 * Models a harvest with start and end dates, a description and an enabled flag, stored in safras
 * and mapped to JSON.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Table

import java.util.Date

/**
 * Representa uma safra.
 */

@JsonEntity
@Table(name = "safras")
class Safra(descricao: String = "", inicio: Date = Date(), fim: Date = Date(), enable: Boolean = true): EntityBase<Safra>() {
  /**
   * The pattern has only year, month and day fields. Both dates default to the moment of
   * construction.
   */
  @Column @JsonColumn(name = "data_inicio", patternToDateConverter = "yyyy-MM-dd") var inicio: Date = inicio
  @Column @JsonColumn(name = "data_fim", patternToDateConverter = "yyyy-MM-dd") var fim: Date = fim
  @Column @JsonColumn var descricao: String = descricao
  @Column @JsonColumn(name = "enabled") var enable: Boolean = enable

  /**
   * The description alone is the text form of a harvest.
   */
  override fun toString() = descricao
}
