package gov.priretec.pmel.tws.types;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Locale;

/**
 * Simple string type wrapper we can extend for various veil-of-semantics uses.
 */
public abstract class AbstractStringType implements Comparable<AbstractStringType>, Serializable {

    private static final long serialVersionUID = 5742245548696440947L;


    /**
     * Constructor
     *
     * @param v - the string value, not null or empty.
     * @throws IllegalArgumentException - if there are problems.
     */
    protected AbstractStringType(String v) throws IllegalArgumentException {
        // Validate String value
        if ( (v == null) || (v.trim().length() == 0)) {
            throw new IllegalArgumentException("Null String");
        }
        _v = v;
    }

    /**
     * Builds an instance of the given subclass through its public one-String constructor, found by
     * reflection.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractStringType> T fromString(String s, Class<?> ofClass) {
        T t = null;
        try {
            Class<T> specificClass = (Class<T>) ofClass;
            Constructor<T> c = specificClass.getConstructor(new Class<?>[] { String.class });
            // Any failure, such as a missing constructor or a blank value rejected by the
            // constructor, is printed and leaves the result null.
            t = c.newInstance(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }


    private final String _v;
    /**
     * Get the String value.
     *
     * @return the String.
     */
    public String v() {
        return _v;
    }

    @Override
    public String toString() {
        return _v;
    }

    @Override
    public int hashCode() {
        return _v.toLowerCase(Locale.ROOT).hashCode();// should hashCode be final? @@@
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        // Passes only when the other object's class is this class or a superclass of it, so
        // a.equals(b) can differ from b.equals(a) across subclasses.
        if (!other.getClass().isAssignableFrom(getClass())) return false;
        // Equality ignores case, and so does hashCode, but compareTo does not.
        return _v.equalsIgnoreCase(((AbstractStringType) other).v());
    }

    @Override
    public int compareTo(AbstractStringType o) {
        return _v.compareTo(o.v());
    }
}
