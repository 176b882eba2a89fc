/*
 * Maps a row of the meta table that holds a Turno, a quantity and a start date.
 */
package br.com.elnelor.models

import br.com.mobilemind.api.json.annotations.JsonColumn
import br.com.mobilemind.api.json.annotations.JsonEntity
import br.com.mobilemind.veloster.orm.annotations.Column
import br.com.mobilemind.veloster.orm.annotations.Enumerated
import br.com.mobilemind.veloster.orm.annotations.Table
import java.util.Date

/**
 * turno may stay null, and data is parsed from the JSON key data_inicio as yyyy-MM-dd, defaulting
 * to the time of construction.
 */
@Table(name = "meta")
@JsonEntity
class Meta(

    @JsonColumn
    @Column
    @Enumerated
    var turno: Turno? = null,

    @JsonColumn
    @Column
    var quantidade: Double = 0.0,

    @JsonColumn(name = "data_inicio", patternToDateConverter = "yyyy-MM-dd")
    @Column
    var data: Date = Date(),

    ) : EntityBase<Meta>()
