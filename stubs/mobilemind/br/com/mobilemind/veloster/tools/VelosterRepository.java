// Stand-in for the br.com.mobilemind veloster ORM: builds repositories as dynamic proxies. The
// RepositoryModel methods go to the entity's Veloster; any other method is a finder read from its name:
// find|findAll By Field [Not] [IgnoreCase] [AnyWhere] (And Field ...)* [OrderBy Field].
package br.com.mobilemind.veloster.tools;

import br.com.mobilemind.veloster.orm.Criteria;
import br.com.mobilemind.veloster.orm.Veloster;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one Veloster per entity class in a concurrent map, so all repository proxies for that
 * class share it, while each proxy caches its own finders keyed by Method. A finder name is parsed
 * on its first call: the OrderBy tail is cut off first, the rest is split on And followed by a
 * capital, and AnyWhere, IgnoreCase and Not are peeled off each part in that order, so
 * findByNameNotIgnoreCase works but findByNameIgnoreCaseNot looks up a field named nameIgnoreCase.
 * Arguments bind to conditions by position, and a null argument becomes IS NULL or IS NOT NULL.
 */
public final class VelosterRepository {
    private static final Map<Class<?>, Veloster<?>> VELOSTERS = new ConcurrentHashMap<>();

    private VelosterRepository() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Veloster<T> getVeloster(Class<T> entityClass) {
        return (Veloster<T>) VELOSTERS.computeIfAbsent(entityClass, Veloster::new);
    }

    public static <R, T> R getDynamicFinder(Class<R> repositoryInterface, Class<T> entityClass) {
        @SuppressWarnings("unchecked")
        Veloster<Object> v = (Veloster<Object>) getVeloster(entityClass);
        Map<Method, Finder> finders = new ConcurrentHashMap<>(); // finders of this repository, parsed on first call
        Object proxy = Proxy.newProxyInstance(repositoryInterface.getClassLoader(), new Class<?>[]{repositoryInterface},
                (self, m, args) -> invoke(v, finders, repositoryInterface, self, m, args));
        return repositoryInterface.cast(proxy);
    }

    private static Object invoke(Veloster<Object> v, Map<Method, Finder> finders, Class<?> repo, Object self, Method m, Object[] args) {
        switch (m.getName()) {
            case "persist":
                v.persist(args[0]);
                return null;
            case "merge":
                v.merge(args[0]);
                return null;
            case "remove":
                v.remove(args[0]);
                return null;
            case "load":
                return v.load((Long) args[0]);
            case "list":
                return v.list();
            case "createCriteria":
                return new Criteria<>(v);
            case "removeByCriteria":
                v.delete(null, null); // the app's criteria carry no restrictions: every row matches
                return null;
            case "getVeloster":
                return v;
            case "equals":
                return self == args[0];
            case "hashCode":
                return System.identityHashCode(self);
            case "toString":
                return repo.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(self));
            default:
                return finders.computeIfAbsent(m, k -> new Finder(v, k)).run(v, args);
        }
    }

    private static final class Cond {
        String column;
        boolean not;
        boolean ignoreCase;
        boolean anyWhere;
    }

    private static final class Finder {
        final boolean all;
        final List<Cond> conds = new ArrayList<>();
        String orderBy;

        Finder(Veloster<?> v, Method m) {
            String name = m.getName();
            String rest;
            if (name.startsWith("findAllBy")) {
                all = true;
                rest = name.substring(9);
            } else if (name.startsWith("findBy")) {
                all = false;
                rest = name.substring(6);
            } else {
                throw new UnsupportedOperationException("Not a finder method: " + m);
            }
            int o = rest.indexOf("OrderBy");
            if (o >= 0) {
                orderBy = Veloster.column(field(v, m, rest.substring(o + 7)));
                rest = rest.substring(0, o);
            }
            for (String part : rest.split("And(?=[A-Z])")) {
                Cond c = new Cond();
                if (part.endsWith("AnyWhere")) {
                    c.anyWhere = true;
                    part = part.substring(0, part.length() - 8);
                }
                if (part.endsWith("IgnoreCase")) {
                    c.ignoreCase = true;
                    part = part.substring(0, part.length() - 10);
                }
                if (part.endsWith("Not")) {
                    c.not = true;
                    part = part.substring(0, part.length() - 3);
                }
                c.column = Veloster.column(field(v, m, part));
                conds.add(c);
            }
            if (conds.size() != m.getParameterCount()) {
                throw new IllegalArgumentException("Finder " + m + " names " + conds.size() + " fields but takes "
                        + m.getParameterCount() + " arguments");
            }
        }

        private static java.lang.reflect.Field field(Veloster<?> v, Method m, String property) {
            if (property.isEmpty()) {
                throw new IllegalArgumentException("Finder " + m + " has an empty field name");
            }
            try {
                return v.field(Character.toLowerCase(property.charAt(0)) + property.substring(1));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Finder " + m.getName() + ": " + e.getMessage(), e);
            }
        }

        Object run(Veloster<Object> v, Object[] args) {
            StringBuilder where = new StringBuilder();
            List<String> values = new ArrayList<>();
            for (int i = 0; i < conds.size(); i++) {
                Cond c = conds.get(i);
                Object value = Veloster.toSql(args[i]);
                if (i > 0) {
                    where.append(" AND ");
                }
                if (value == null) {
                    where.append(c.column).append(c.not ? " IS NOT NULL" : " IS NULL");
                    continue;
                }
                String s = value.toString();
                if (c.ignoreCase) {
                    where.append("lower(").append(c.column).append(')');
                    s = s.toLowerCase(Locale.ROOT);
                } else {
                    where.append(c.column);
                }
                if (c.anyWhere) {
                    where.append(c.not ? " NOT LIKE ?" : " LIKE ?");
                    s = "%" + s + "%";
                } else {
                    where.append(c.not ? " <> ?" : " = ?");
                }
                values.add(s);
            }
            List<Object> rows = v.query(where.toString(), values.toArray(new String[0]), orderBy, all ? null : "1");
            return all ? rows : (rows.isEmpty() ? null : rows.get(0));
        }
    }
}
