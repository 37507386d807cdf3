/*
 * Declares what every context offers: fold, lookup and removal by key, and joining.
 */
package context;

import function.BinaryFunction;

public interface ExecutionContext {
    <R> R fold(R initial, BinaryFunction operation);

    ContextElement get(Key key);

    ExecutionContext minusKey(Key key);

    ExecutionContext plus(ExecutionContext context);
}
