/*
 * Holds logic that contexts share: parameter null checks, matching one element against a key, and
 * joining two contexts. plusContext folds the added context's elements onto the first one,
 * removing each element's key before appending it, so a later element replaces an earlier one of
 * the same key and ends up last.
 */
package runtime;

import context.CombinedContext;
import context.ContextElement;
import context.ContextKey;
import context.EmptyContext;
import context.ExecutionContext;
import context.Key;

public final class RuntimeHelpers {
    private RuntimeHelpers() {
    }

    public static void checkParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter " + name + " must not be null");
        }
    }

    /**
     * A ContextKey also finds an element kept under its base key, as its factory makes it.
     */
    public static ContextElement getElement(ContextElement element, Key key) {
        if (key instanceof ContextKey) {
            ContextKey contextKey = (ContextKey) key;
            Key elementKey = element.getKey();
            // The element matches under the key itself or its base key, but the factory may still
            // turn it down by returning null.
            if (elementKey == contextKey || elementKey == contextKey.baseKey) {
                return (ContextElement) contextKey.factory.invoke(element);
            }
            return null;
        }
        return element.getKey() == key ? element : null;
    }

    public static ExecutionContext minusKey(ContextElement element, Key key) {
        return getElement(element, key) != null ? EmptyContext.INSTANCE : element;
    }

    /**
     * Adds each element of other in turn; one of the same key already there is replaced.
     */
    public static ExecutionContext plusContext(ExecutionContext context, ExecutionContext other) {
        // Joining the empty context gives back the first context itself.
        if (other == EmptyContext.INSTANCE) {
            return context;
        }
        return other.fold(context, (accumulated, added) -> {
            ContextElement element = (ContextElement) added;
            ExecutionContext rest = ((ExecutionContext) accumulated).minusKey(element.getKey());
            return rest == EmptyContext.INSTANCE ? element : new CombinedContext(rest, element);
        });
    }
}
