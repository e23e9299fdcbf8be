package gov.priretec.pmel.tws.types;

/**
 * Magnitude and value type.
 * <p/>
 */
public class Magnitude {
    public static void main(String[] args) {
        Magnitude m = Magnitude.builder().value(new MagValue(6.8)).build();
        System.out.println(m);
    }
    private static String defaultType() { return "Mw"; }


    private MagValue _value;
    private String _type;

    /**
     * Package-private constructor. Outside the package, build instances with builder().
     */
    Magnitude(MagValue value, String type) {
        _value = value;
        _type = type;
    }

    /**
     * Gets a builder for a Magnitude.
     * @return the builder.
     */
    public static MagnitudeBuilder builder() { return new MagnitudeBuilder(); }

    public MagValue value() {
        return _value;
    }

    public String type() {
        return _type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Magnitude)) return false;
        Magnitude other = (Magnitude) o;
        // canEqual lets a subclass refuse to equal a plain Magnitude, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) return false;
        Object this$value = value();Object other$value = other.value();
        if (this$value == null ? other$value != null : !this$value.equals(other$value)) {
            return false;
        }
        Object this$type = type();Object other$type = other.type();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Magnitude;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $value = value();
        result = result * 59 + ($value == null ? 43 : $value.hashCode());
        Object $type = type();
        result = result * 59 + ($type == null ? 43 : $type.hashCode());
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
         * The flag tracks whether type() was called, so an explicit type(null) stays null. Only
         * never calling it gives "Mw".
         */
        private boolean type$set;

        MagnitudeBuilder() {
        }

        public MagnitudeBuilder value(MagValue value) {
            this.value = value;
            return this;
        }

        public MagnitudeBuilder type(String type) {
            this.type = type;
            this.type$set = true;
            return this;
        }

        public Magnitude build() {
            // A value that was never set stays null. Nothing is checked here.
            return new Magnitude(this.value, this.type$set ? this.type : Magnitude.defaultType());
        }

        public String toString() {
            return "Magnitude.MagnitudeBuilder(value=" + this.value + ", type=" + this.type + ")";
        }
    }
}
