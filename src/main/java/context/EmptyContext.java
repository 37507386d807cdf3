/*
 * The neutral context, which holds no elements. fold returns the seed untouched, get finds
 * nothing, minusKey returns itself, and plus yields the other context.
 */
package context;

import java.io.Serializable;

import function.BinaryFunction;
import runtime.RuntimeHelpers;

public final class EmptyContext implements ExecutionContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override // context.ExecutionContext
    public final Object fold(Object obj, BinaryFunction operation) {
        return obj;
    }

    @Override // context.ExecutionContext
    public final ContextElement get(Key key) {
        RuntimeHelpers.checkParameter(key, "key");
        return null;
    }

    @Override // context.ExecutionContext
    public final ExecutionContext minusKey(Key key) {
        RuntimeHelpers.checkParameter(key, "key");
        return this;
    }

    @Override // context.ExecutionContext
    public final ExecutionContext plus(ExecutionContext context) {
        RuntimeHelpers.checkParameter(context, "context");
        // Adding to the empty context returns the other context itself, so empty plus X is X with
        // no wrapper around it.
        return context;
    }

    public int hashCode() {
        return 0;
    }

    public String toString() {
        return "EmptyCoroutineContext";
    }
}
