/*
 * Lets a single context element act as a whole context. It holds one key and folds over itself as
 * the only entry. Lookup, key removal and combining are delegated to RuntimeHelpers, so a subclass
 * only has to supply its key.
 */
package context;

import function.BinaryFunction;
import runtime.RuntimeHelpers;

public abstract class AbstractContextElement implements ContextElement {
    private final Key key;

    public AbstractContextElement(Key key) {
        this.key = key;
    }

    @Override // context.ExecutionContext
    public <R> R fold(R r, BinaryFunction operation) {
        // Folding a lone element applies the operation once, to the seed and this element.
        RuntimeHelpers.checkParameter(operation, "operation");
        return (R) operation.invoke(r, this);
    }

    @Override // context.ExecutionContext
    public ContextElement get(Key key) {
        return RuntimeHelpers.getElement(this, key);
    }

    @Override // context.ContextElement
    public Key getKey() {
        return this.key;
    }

    @Override // context.ExecutionContext
    public ExecutionContext minusKey(Key key) {
        return RuntimeHelpers.minusKey(this, key);
    }

    @Override // context.ExecutionContext
    public ExecutionContext plus(ExecutionContext context) {
        RuntimeHelpers.checkParameter(context, "context");
        return RuntimeHelpers.plusContext(this, context);
    }
}
