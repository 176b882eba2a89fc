// Stand-in for the br.com.mobilemind veloster ORM: a query over one entity. The app adds no
// restrictions, so it matches every row.
package br.com.mobilemind.veloster.orm;

import java.util.List;

public class Criteria<T> {
    private final Veloster<T> veloster;

    public Criteria(Veloster<T> veloster) {
        this.veloster = veloster;
    }

    public List<T> list() {
        return veloster.query(null, null, null, null);
    }
}
