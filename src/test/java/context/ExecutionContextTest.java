/*
 * Checks the context operations with small labelled elements: joining, lookup and removal by key,
 * replacement of same-key elements, the empty context as identity, ContextKey matching through a
 * base key, and refusal of null parameters. labels folds a context into its element labels joined
 * in order, so one string shows which elements remain and where.
 */
package context;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ExecutionContextTest {
    /**
     * A key matched by identity, shared by every test.
     */
    private static final Key NAME = new Key() {
    };

    private static class Named extends AbstractContextElement {
        final String label;

        Named(Key key, String label) {
            super(key);
            this.label = label;
        }
    }

    private static final class Special extends Named {
        Special(Key key) {
            super(key, "special");
        }
    }

    private static String labels(ExecutionContext context) {
        return context.fold("", (text, element) -> text + ((Named) element).label);
    }

    @Test
    public void elementsJoinFindAndLeaveByKey() {
        Named a = new Named(NAME, "a");
        Named b = new Named(ElementKey.INSTANCE, "b");
        ExecutionContext both = a.plus(b);

        assertSame(a, both.get(NAME));
        assertSame(b, both.get(ElementKey.INSTANCE));
        assertEquals("ab", labels(both));
        // Removing a's key leaves b on its own, returned unwrapped.
        assertSame(b, both.minusKey(NAME));
        assertSame(EmptyContext.INSTANCE, both.minusKey(NAME).minusKey(ElementKey.INSTANCE));
    }

    @Test
    public void laterElementReplacesOneOfTheSameKey() {
        Named a = new Named(NAME, "a");
        Named b = new Named(ElementKey.INSTANCE, "b");
        Named c = new Named(NAME, "c");

        // Adding c drops a and puts c after b.
        ExecutionContext joined = a.plus(b).plus(c);
        assertEquals("bc", labels(joined));
        assertSame(c, joined.get(NAME));
        // The right-hand a shares c's key and replaces it, leaving a then b.
        assertEquals("ab", labels(c.plus(a.plus(b))));
        // Each step replaces the lone element, so the very instance a comes back.
        assertSame(a, a.plus(new Named(NAME, "x")).plus(a));
    }

    @Test
    public void emptyContextIsTheIdentity() {
        Named a = new Named(NAME, "a");
        assertSame(a, EmptyContext.INSTANCE.plus(a));
        assertSame(a, a.plus(EmptyContext.INSTANCE));
        assertNull(EmptyContext.INSTANCE.get(NAME));
        assertSame(EmptyContext.INSTANCE, EmptyContext.INSTANCE.minusKey(NAME));
        // An unchanged start shows the operation was never called.
        assertEquals("start", EmptyContext.INSTANCE.fold("start", (text, element) -> text + "?"));
    }

    @Test
    public void contextKeyFindsWhatItsFactoryAcceptsUnderTheBaseKey() {
        // Accepts only Special elements kept under NAME; others map to null.
        ContextKey specialKey = new ContextKey(NAME, element -> element instanceof Special ? element : null) {
        };
        ContextKey narrowerKey = new ContextKey(specialKey, element -> element) {
        };
        Special special = new Special(NAME);
        Named plain = new Named(NAME, "plain");

        // A ContextKey built on another ContextKey takes that key's base, NAME.
        assertSame(NAME, narrowerKey.baseKey);
        assertSame(special, special.get(specialKey));
        assertNull(plain.get(specialKey));
        assertSame(plain, plain.minusKey(specialKey));
        assertSame(EmptyContext.INSTANCE, special.minusKey(specialKey));
        assertNull(new Named(ElementKey.INSTANCE, "other").get(specialKey));
        // special is the newer element, so lookup finds it before reaching b.
        assertSame(special, new Named(ElementKey.INSTANCE, "b").plus(special).get(specialKey));
    }

    @Test
    public void nullParametersAreRefusedByName() {
        Named a = new Named(NAME, "a");
        NullPointerException refused = assertThrows(NullPointerException.class, () -> a.plus(null));
        assertTrue(refused.getMessage().contains("context"));
        assertThrows(NullPointerException.class, () -> a.fold("", null));
        assertThrows(NullPointerException.class, () -> EmptyContext.INSTANCE.get(null));
        // A null base key is refused when the key is built.
        assertThrows(NullPointerException.class, () -> new ContextKey(null, element -> element) {
        });
    }
}
