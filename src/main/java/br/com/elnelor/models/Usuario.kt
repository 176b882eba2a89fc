/*
 * Models a user with a name, an email and an enabled flag, stored in usuarios and mapped to JSON.
 * toString returns the name.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Table

@JsonEntity
@Table(name = "usuarios")
class Usuario(nome: String = "", email: String = "", enable: Boolean = true) : EntityBase<Usuario>() {
  /**
   * The constructor parameter nome fills the property called name.
   */
  @Column @JsonColumn var name: String = nome
  @Column @JsonColumn var email: String = email
  /**
   * Mapped to the JSON name enabled, as in Safra.
   */
  @Column @JsonColumn(name = "enabled") var enable: Boolean = enable

  override fun toString() = name
}
