package context;

/**
 * Identifies the elements of an {@link ExecutionContext}: a context holds at most one element per key.
 */
public interface Key {
}
