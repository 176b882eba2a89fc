/*
 * Gives every model a local key, a server key read from the JSON "id" field and a creation time,
 * and compares models by their local key.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Id
import br.com.mobilemind.veloster.orm.model.Entity
import br.com.mobilemind.veloster.orm.model.EntityLazy
import java.util.Date

open class EntityBase<T : Entity<T>> : EntityLazy<T>() {

    @Id
    @Column(name = "id")
    private var id: Long = 0

    @JsonColumn(name = "id")
    @Column(name = "server_id", nullable = true)
    var serverId: Long = 0

    @Column
    var createdAt: Date = Date()

    override fun setId(id: Long?) {
        // A null id throws NullPointerException here because the field is non-null.
        this.id = id!!
    }

    override fun getId(): Long {
        return id
    }

    override fun equals(other: Any?): Boolean {
        // Only local ids are compared, so any two unsaved entities, both with id 0, are equal.
        return other is EntityBase<*> && other.getId() == this.getId()
    }

    inline fun <reified R : Any> isSameType(obj: R, other: Any?) = other is R
}
