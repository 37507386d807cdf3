/*
 * A two-argument callback on plain objects, used as the fold step.
 */
package function;

public interface BinaryFunction {
    Object invoke(Object first, Object second);
}
