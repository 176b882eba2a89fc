/*
 * Lists three states whose lowercase names are exactly their name() values.
 */
package br.com.elnelor.models

enum class Status() {
  pendente,
  entregue,
  cancelado
}
