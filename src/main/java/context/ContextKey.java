/*
 * A key that carries an element factory and a base key. Nesting is flattened, so a chain of
 * ContextKeys resolves to the innermost key that is not a ContextKey.
 */
package context;

import function.UnaryFunction;

import provider.ElementFactory;

import runtime.RuntimeHelpers;

public abstract class ContextKey implements Key {
    public final UnaryFunction factory;
    public final Key baseKey;

    public ContextKey(Key key, ElementFactory factory) {
        RuntimeHelpers.checkParameter(key, "baseKey");
        this.factory = factory;
        this.baseKey = key instanceof ContextKey ? ((ContextKey) key).baseKey : key;
    }
}
