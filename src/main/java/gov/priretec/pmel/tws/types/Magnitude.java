/*
 * Pairs a magnitude value with a type label and creates instances through a nested builder. The
 * builder stores whatever value and type it is given, and build() uses "Mw" only when type() was
 * never called. equals and hashCode both compare value and type, treating null fields as equal to
 * each other.
 */
package gov.priretec.pmel.tws.types;

public class Magnitude {

    private MagValue _value;
    private String   _type;


    /**
     * Shows the default in action: no type is set, so the printed text ends with "_type=Mw)".
     */
    public static void main(String[] args) {
        Magnitude m = builder().value(new MagValue(6.8)).build();
        System.out.println(m);
    }

    private static String defaultType() { return "Mw"; }

    /**
     * The constructor is package-private, so code outside this package must go through builder().
     */
    Magnitude(MagValue value, String type) {
        _value = value;
        _type = type;
    }

    /**
     * Gets a builder for a Magnitude.
     * @return the builder.
     */
    public static MagnitudeBuilder builder() {
        return new MagnitudeBuilder();
    }

    public MagValue value() {
        return _value;
    }

    public String type() {
        return _type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Magnitude)) {
            return false;
        }
        Magnitude other = (Magnitude) o;
        // The check runs with the roles reversed, so a subclass that overrides canEqual can refuse
        // a plain Magnitude and equality stays symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisValue = value();
        Object otherValue = other.value();
        if (thisValue == null ? otherValue != null : !thisValue.equals(otherValue)) {
            return false;
        }
        Object thisType = type();
        Object otherType = other.type();
        if (thisType == null ? otherType != null : !thisType.equals(otherType)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Magnitude;
    }

    @Override
    public int hashCode() {
        int result = 1;
        Object value = value();
        // 43 stands in for a null field; with both fields null, the result is (1*59+43)*59+43 =
        // 6061.
        result = result * 59 + (value == null ? 43 : value.hashCode());
        Object type = type();
        result = result * 59 + (type == null ? 43 : type.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Magnitude(_value=" + value() + ", _type=" + type() + ")";
    }

    /**
     *  Builder class for Magnitude.
     */
    public static class MagnitudeBuilder {
        private MagValue value;
        private String type;
        /**
         * Separates "never set" from "set to null", so an explicit type(null) builds a null type
         * instead of the default.
         */
        private boolean typeSet;

        MagnitudeBuilder() {}

        public MagnitudeBuilder value(MagValue value) {
            this.value = value;
            return this;
        }

        public MagnitudeBuilder type(String type) {
            this.type = type;
            typeSet = true;
            return this;
        }

        public Magnitude build() {
            String type = this.type;
            if (!typeSet) {
                // fall back to the default magnitude type when none was given
                type = Magnitude.defaultType();
            }
            return new Magnitude(value, type);
        }

        @Override
        public String toString() {
            return "Magnitude.MagnitudeBuilder(value=" + value + ", type$value=" + type + ")";
        }
    }
}
