// Stand-in for the br.com.mobilemind veloster ORM: the base repository interface; other methods of
// sub-interfaces are dynamic finders implemented by VelosterRepository.getDynamicFinder.
package br.com.mobilemind.veloster.orm;

import java.util.List;

public interface RepositoryModel<T> {
    void persist(T entity);

    void merge(T entity);

    void remove(T entity);

    T load(Long id);

    List<T> list();

    Criteria<T> createCriteria();

    void removeByCriteria(Criteria<T> criteria);

    Veloster<T> getVeloster();
}
