/*
 * Stores a context as a left-leaning chain: each node joins an earlier context to one later
 * element, and every operation recurses into the left side. Lookup checks the newer element first,
 * fold visits elements oldest first, and removal rebuilds only the nodes above the removed
 * element.
 */
package context;

import function.BinaryFunction;
import runtime.RuntimeHelpers;

/**
 * A context of two or more elements: the context {@code left} plus one element added after it.
 */
public final class CombinedContext implements ExecutionContext {
    private final ExecutionContext left;
    private final ContextElement element;

    public CombinedContext(ExecutionContext left, ContextElement element) {
        this.left = left;
        this.element = element;
    }

    @Override // context.ExecutionContext
    public <R> R fold(R initial, BinaryFunction operation) {
        return (R) operation.invoke(left.fold(initial, operation), element);
    }

    @Override // context.ExecutionContext
    public ContextElement get(Key key) {
        ContextElement found = element.get(key);
        return found != null ? found : left.get(key);
    }

    @Override // context.ExecutionContext
    public ExecutionContext minusKey(Key key) {
        if (element.get(key) != null) {
            return left;
        }
        ExecutionContext newLeft = left.minusKey(key);
        // An unchanged left means the key was absent, so this node is reused as it is.
        if (newLeft == left) {
            return this;
        }
        // A lone remaining element is already a context and needs no node around it.
        return newLeft == EmptyContext.INSTANCE ? element : new CombinedContext(newLeft, element);
    }

    @Override // context.ExecutionContext
    public ExecutionContext plus(ExecutionContext context) {
        RuntimeHelpers.checkParameter(context, "context");
        return RuntimeHelpers.plusContext(this, context);
    }
}
