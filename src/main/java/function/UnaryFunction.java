/*
 * A one-argument callback on plain objects, the base of ElementFactory.
 */
package function;

public interface UnaryFunction {
    Object invoke(Object value);
}
