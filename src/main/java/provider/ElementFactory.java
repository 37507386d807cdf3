package provider;

import function.UnaryFunction;

/**
 * Makes the element a {@code context.ContextKey} finds out of an element kept under its base key,
 * or null where that element is not one of its kind.
 */
public interface ElementFactory extends UnaryFunction {
}
