// Stand-in for the br.com.mobilemind veloster ORM: an entity with a local id.
package br.com.mobilemind.veloster.orm.model;

public interface Entity<T> {
    Long getId();

    void setId(Long id);
}
