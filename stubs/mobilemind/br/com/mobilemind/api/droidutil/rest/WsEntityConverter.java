// Stand-in for the br.com.mobilemind REST client: converts between a request/response body and
// an entity (no nullability annotations, so Kotlin may override with nullable or non-null types).
package br.com.mobilemind.api.droidutil.rest;

public interface WsEntityConverter<T> {
    String toEntity(T entity);

    T toObject(String value);
}
