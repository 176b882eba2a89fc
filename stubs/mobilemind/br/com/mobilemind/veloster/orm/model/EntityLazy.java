// Stand-in for the br.com.mobilemind veloster ORM: an entity whose entity-typed fields, when read from the
// database, hold only the referenced id until the model's getter calls lazy(field) to load them.
package br.com.mobilemind.veloster.orm.model;

import br.com.mobilemind.veloster.tools.VelosterRepository;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class EntityLazy<T> implements Entity<T> {
    // field name -> placeholder (id only) put there by the ORM; not a column
    private transient Map<String, Object> lazyPending;

    public EntityLazy() {
    }

    /** Called by the ORM when it fills fieldName with a placeholder holding only the id. */
    public final synchronized void markLazy(String fieldName, Object placeholder) {
        if (lazyPending == null) {
            lazyPending = new HashMap<>();
        }
        lazyPending.put(fieldName, placeholder);
    }

    /** Replaces the placeholder in fieldName by the full entity, once; does nothing otherwise. */
    protected void lazy(String fieldName) {
        Object placeholder;
        synchronized (this) {
            placeholder = lazyPending == null ? null : lazyPending.remove(fieldName);
        }
        if (placeholder == null) {
            return;
        }
        Field field = VelosterRepository.getVeloster(getClass()).field(fieldName);
        try {
            if (field.get(this) != placeholder) {
                return; // the field was set by the app since it was loaded
            }
            Object full = VelosterRepository.getVeloster(field.getType()).load(((Entity<?>) placeholder).getId());
            if (full != null) {
                field.set(this, full);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
