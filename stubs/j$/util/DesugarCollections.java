// Stand-in for the desugaring runtime's j$.util.DesugarCollections (not served by any registry).
// The JDK's synchronized wrappers with a caller-given lock are not public, so a proxy takes the lock.
package j$.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Set;

public final class DesugarCollections {
    private DesugarCollections() {
    }

    public static <T> Collection<T> bridge_synchronizedCollection(Collection<T> c, Object mutex) {
        return synchronizedView(Collection.class, c, mutex);
    }

    public static <T> Set<T> bridge_synchronizedSet(Set<T> s, Object mutex) {
        return synchronizedView(Set.class, s, mutex);
    }

    // Every call on the view, equals and hashCode included, runs on the target while holding mutex.
    @SuppressWarnings("unchecked")
    private static <V> V synchronizedView(Class<?> type, Object target, Object mutex) {
        return (V) Proxy.newProxyInstance(DesugarCollections.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            synchronized (mutex) {
                try {
                    return method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
    }
}
