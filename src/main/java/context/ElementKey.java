/*
 * A stateless key type, shared through INSTANCE.
 */
package context;

public final class ElementKey implements Key {
    public static final ElementKey INSTANCE = new ElementKey();
}
