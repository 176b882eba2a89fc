/*
 * Base repository for EntityBase types that adds server-id and syncOk lookups to RepositoryModel;
 * every repository here extends it, either directly or through GenericFinderRepository.
 */
package br.com.elnelor.repositories

import br.com.mobilemind.veloster.orm.RepositoryModel
import br.com.elnelor.models.EntityBase

interface ResourceRepository<T : EntityBase<T>> : RepositoryModel<T> {

    fun findByServerId(serverId: Long): T?

    fun findAllByServerId(serverId: Long): MutableList<T>

    fun findAllBySyncOk(syncOk: Boolean): MutableList<T>
}
