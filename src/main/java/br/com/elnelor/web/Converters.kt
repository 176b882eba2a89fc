/*
 * Defines shared singleton converters that turn lists of each model into JSON array strings for
 * upload and parse response bodies back into lists. Each converter holds its own JSON instance,
 * built once for its model class.
 */
package br.com.elnelor.web

import br.com.mobilemind.api.droidutil.rest.WsEntityConverter
import br.com.mobilemind.api.json.JSON
import br.com.elnelor.models.Adiantamento
import br.com.elnelor.models.Compra
import br.com.elnelor.models.Fornecedor
import br.com.elnelor.models.Insumo
import br.com.elnelor.models.Pagamento
import br.com.elnelor.models.Safra
import br.com.elnelor.models.Usuario

/**
 * safraConverter, fornecedorConverter, usuarioConverter and insumoConverter accept a nullable list
 * in toEntity. The three converters for Compra, Pagamento and Adiantamento require a non-null
 * list.
 */
val safraConverter = object : WsEntityConverter<List<Safra>> {
    val json = JSON(Safra::class.java)
    override fun toEntity(entities: List<Safra>?): String {
        return json.toJSONArray(entities).toString()
    }

    // Every toObject accepts a nullable string and passes it straight to fromJSONArray, so the
    // body must be a JSON array of objects of that model.
    override fun toObject(value: String?): List<Safra> {
        return json.fromJSONArray(value)
    }
}

val fornecedorConverter = object : WsEntityConverter<List<Fornecedor>> {
    val json = JSON(Fornecedor::class.java)
    override fun toEntity(entities: List<Fornecedor>?): String {
        return json.toJSONArray(entities).toString()
    }

    override fun toObject(value: String?): List<Fornecedor> {
        return json.fromJSONArray(value)
    }
}

val usuarioConverter = object : WsEntityConverter<List<Usuario>> {
    val json = JSON(Usuario::class.java)
    override fun toEntity(entities: List<Usuario>?): String {
        return json.toJSONArray(entities).toString()
    }

    override fun toObject(value: String?): List<Usuario> {
        return json.fromJSONArray(value)
    }
}

val insumoConverter = object : WsEntityConverter<List<Insumo>> {
    val json = JSON(Insumo::class.java)
    override fun toEntity(entities: List<Insumo>?): String {
        return json.toJSONArray(entities).toString()
    }

    override fun toObject(value: String?): List<Insumo> {
        return json.fromJSONArray(value)
    }
}

val compraConverter = object : WsEntityConverter<List<Compra>> {
    val json = JSON(Compra::class.java)
    // This converter is typed to non-null lists, so a caller holding a nullable list must check it
    // before calling toEntity.
    override fun toEntity(entities: List<Compra>): String {
        return json.toJSONArray(entities).toString()
    }

    override fun toObject(value: String?): List<Compra> {
        return json.fromJSONArray(value)
    }
}

val pagamentoConverter = object : WsEntityConverter<List<Pagamento>> {
    val json = JSON(Pagamento::class.java)
    override fun toEntity(entities: List<Pagamento>): String {
        return json.toJSONArray(entities).toString()
    }

    override fun toObject(value: String?): List<Pagamento> {
        return json.fromJSONArray(value)
    }
}

val adiantamentoConverter = object : WsEntityConverter<List<Adiantamento>> {
    val json = JSON(Adiantamento::class.java)
    override fun toEntity(entities: List<Adiantamento>): String {
        return json.toJSONArray(entities).toString()
    }

    override fun toObject(value: String?): List<Adiantamento> {
        return json.fromJSONArray(value)
    }
}
