/*
 * Repository for Endereco with only the inherited ResourceRepository lookups.
 */
package br.com.elnelor.repositories

import br.com.elnelor.models.Endereco

interface EnderecoRepository : ResourceRepository<Endereco>
