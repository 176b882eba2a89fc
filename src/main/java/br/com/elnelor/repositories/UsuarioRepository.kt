/*
 * Declares Usuario lookups by enable flag and by email, where the email lookup returns null when
 * no user matches.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Usuario

interface UsuarioRepository : ResourceRepository<Usuario> {

    fun findAllByEnable(enable: Boolean): MutableList<Usuario>

    fun findByEmail(email: String): Usuario?
}
