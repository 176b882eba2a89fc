/*
 * Selecione comes first, so it has ordinal 0, ahead of Manha, Tarde and Noite.
 */
package br.com.elnelor.models

enum class Turno {
  Selecione,
  Manha,
  Tarde,
  Noite
}
