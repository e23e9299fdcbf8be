package gov.priretec.pmel.tws.types;

import gov.priretec.pmel.tws.util.Logging;
import gov.priretec.pmel.tws.util.StringUtils;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Longitudes can be represented in (at least) two different notions, straddling -180 to +180 or spanning 0 to 360.  Any of which are
 * good and proper (within their respective scopes) but they should not be mixed and matched.  Longitude will centeralize how these are managed.
 *
 */
public class Longitude extends ScaledDecimal {

    private static Logger logger = Logging.getLogger(Longitude.class);

    private static final long serialVersionUID = 268222272433402958L;

    private static Type DEFAULT_TYPE = Type._180;

    private Type _type = Type.unspecified;

    public static void setDefaultType(Type t) {
        DEFAULT_TYPE = t;
    }

    /**
     * Widens to double and applies the same range check as the double overload.
     */
    private static double validate(int v, Type t) throws IllegalArgumentException {
        return validate((double)v, t);
    }

    /**
     * Checks the BigDecimal's double value; the original scale plays no part in the check.
     */
    private static double validate(BigDecimal v, Type t) throws IllegalArgumentException {
        return validate(v.doubleValue(), t);
    }

    /**
     * Bounds are inclusive. _180 accepts both -180 and +180, and _360 accepts both 0 and 360. The
     * value is returned unchanged, so callers can pass the result straight into super().
     */
    private static double validate(double v, Type t) throws IllegalArgumentException {
        switch(t) {
            case _180 :
                if ( v > 180.0 || v < -180.0 ) throw new IllegalArgumentException("Illegal Longitude value: " + v);
                break;
            case _360 :
                if ( v > 360.0 || v < 0.0 ) throw new IllegalArgumentException("Illegal Longitude value: " + v);
                break;
            case unspecified:
                // Let it go.  We are not validating anything here.
                break;
            default:
                break;
        }

        return v;
    }

    /**
     * Wraps an out-of-range value by whole turns of 360 instead of rejecting it. In _180, 192
     * becomes -168, -192 becomes 168 and 392 becomes 32. In _360, -142 becomes 218 and 392 becomes
     * 32.
     */
    public static double coerce(double v, Type t) throws IllegalArgumentException {
        switch(t) {
            case _180 :
                if ( v > 180.0 ) {
                    logger.debug("coercing longitude value " + v + " to +/- 180");
                    return adjust180(v, -360.0);
                }
                if ( v < -180.0) {
                    logger.debug("coercing longitude value " + v + " to +/- 180");
                    return adjust180(v, 360.0);
                }
                break;
            case _360 :
                // 360 itself is wrapped to 0 here, even though validate() accepts 360 for _360.
                if (v >= 360.0) {
                    return adjust360(v, -360.0);
                }
                if (v < 0.0) {
                    return adjust360(v, 360.0);
                }
                break;
            case unspecified:
                // Let it go.  We are not coercing anything here.
                break;
            default:
                break;
        }
        return v;
    }

    /**
     * Adds the adjustment repeatedly until the value lands in [-180, 180]. For example, 750 takes
     * two steps (750, 390, 30). The caller must pass an adjustment whose sign moves the value
     * toward the range.
     */
    private static double adjust180(double v, double adjustment) {
        if ( v >= -180.0 && v <= 180.0 ) return v;
        return adjust180(v + adjustment, adjustment);
    }

    /**
     * The target interval is half-open, [0, 360), so the result is never 360.
     */
    private static double adjust360(double v, double adjustment) {
        if ( v >= 0.0 && v < 360.0) return v;
        return adjust360(v + adjustment, adjustment);
    }

    /**
     * Prints each sample coerced first with the _180 default, then again after the default is
     * switched to _360.
     */
    public static void main(String[] args) {
        double d = 142.0;
        System.out.println(d + ": " + Coerce(d));
        d = -142.0;
        System.out.println(d + ": " + Coerce(d));
        d = -192.0;
        System.out.println(d + ": " + Coerce(d));
        d = 192.0;
        System.out.println(d + ": " + Coerce(d));
        d = 392.0;
        System.out.println(d + ": " + Coerce(d));
        setDefaultType(Type._360);
        d = 142.0;
        System.out.println(d + ": " + Coerce(d));
        d = -142.0;
        System.out.println(d + ": " + Coerce(d));
        d = -192.0;
        System.out.println(d + ": " + Coerce(d));
        d = 192.0;
        System.out.println(d + ": " + Coerce(d));
        d = 392.0;
        System.out.println(d + ": " + Coerce(d));

    }

    /**
     * Uses whatever DEFAULT_TYPE holds at call time, so a prior setDefaultType() call changes the
     * result.
     */
    public static Longitude Coerce(double v) throws IllegalArgumentException {
        return Coerced(v, DEFAULT_TYPE);
    }

    public static Longitude Validated(double value, Type t) throws IllegalArgumentException {
        return new Longitude(Longitude.validate(value, t), t);
    }

    /**
     * The result's type is unspecified, not t. The value is checked against t first, and then the
     * scaled constructor stores Type.unspecified.
     */
    public static Longitude Validated(double value, Type t, int scale) throws IllegalArgumentException {
        return new Longitude(validate(value, t), scale);
    }

    /**
     * Keeps the BigDecimal's scale, for example 2 for "142.50", while the value itself passes
     * through double.
     */
    public static Longitude Validated(BigDecimal value, Type t) throws IllegalArgumentException {
        return new Longitude(validate(value.doubleValue(), t), value.scale());
    }

    public static Longitude Coerced(double value, Type t) throws IllegalArgumentException {
        return new Longitude(coerce(value, t), t);
    }

    /**
     * As with Validated(double, Type, int), the result carries Type.unspecified after coercion to
     * t.
     */
    public static Longitude Coerced(double value, Type t, int scale) throws IllegalArgumentException {
        return new Longitude(coerce(value, t), scale);
    }

    public static Longitude Coerced(BigDecimal value, Type t) throws IllegalArgumentException {
        return new Longitude(coerce(value.doubleValue(), t), value.scale());
    }

    // The following constructors validate the value against the default type.
    public Longitude(int longitude) {
        this(longitude, DEFAULT_TYPE);
    }

    public Longitude(double longitude) {
        this(longitude, DEFAULT_TYPE);
    }

    public Longitude(BigDecimal decimalLongitude) {
        this(decimalLongitude, DEFAULT_TYPE);
    }

    /**
     * validate() runs inside the super() argument because nothing may execute before super(). An
     * out-of-range value throws before any instance exists.
     */
    private Longitude(int longitude, Type type) {
        super(validate(longitude, type));
        _type = type;
    }

    private Longitude(double longitude, Type type) {
        super(validate(longitude, type));
        _type = type;
    }

    private Longitude(BigDecimal longitude, Type type) {
        super(validate(longitude, type));
        _type = type;
    }

    // Have the scaled super handle this
    private Longitude(double lon, int scale) {
        this(lon, Type.unspecified, scale);
    }

    // Have the scaled super handle this
    private Longitude(double longitude, Type type, int scale) {
        super(validate(longitude, type), scale);
        _type = type;
    }

    public static Longitude from(String longitudeString) {
        return from(longitudeString, DEFAULT_TYPE);
    }

    /**
     * Empty or null input gives null rather than an exception. Numeric text is checked against t,
     * while text like "100E" is always read in the _180 range, whatever t is.
     */
    public static Longitude from(String longitudeString, Type t) {
        if ( StringUtils.emptyOrNull(longitudeString)) return null;
        Longitude lon = null;
        try {
            BigDecimal dec = new BigDecimal(longitudeString);
            // We keep the scale but use the double value so that the Scaled class will do only what it should to the value
            // but keep the scale as specified.
            lon = new Longitude(dec.doubleValue(), t, dec.scale());
        } catch (NumberFormatException e) {
            // We can try to parse something like "100E" but only like that.  If fails, we fail.
            lon = fromColloquialString(longitudeString);
        }

        return lon;
    }

    public Longitude as(Type t) {
        if (_type.equals(t)) return this;
        // The copy keeps this value's scale. Because it is built through the scaled constructor,
        // its type is unspecified rather than t.
        Longitude asT = new Longitude(coerce(doubleValue(), t), scale());
        return asT;
    }

    public Type getType() {
        return _type;
    }

    public enum Type {
        _180,
        _360,
        unspecified;
    }

    /**
     * This will convert from a range of -180 to 180 to something like "80W" and as such should not bee seen as
     * an absolute correct conversion but rather a minimally useful one for some interfaces.
     * @return the absolute value followed by "E" or "W"
     */
    public String colloquialString(){
        // Converts to the -180..180 form first, so a _360 value such as 280 prints as "80W".
        Longitude _180 = this.as(Type._180);
        String ew = _180.doubleValue() < 0 ? "W" : "E";
        return _180.abs().toString() + ew;
    }

    /**
     * Parses the colloquial style of longitude (eg, 82.5W, 157.5 E, 75E, etc).  Any direction other than E is
     * treated as W.
     * @param lonStr
     * @return the validated longitude in the -180 to 180 range
     */
    public static Longitude fromColloquialString(String lonStr) {
        try {
            // All spaces are removed first, so "157.5 E" and "157.5E" parse the same way. The last
            // character must be the direction letter.
            String lon = lonStr.replaceAll(" ", "");
            String dir = lon.substring(lon.length() - 1);
            double v = Double.parseDouble( lon.substring(0, lon.length() - 1));
            // Only "E", in either case, is positive. "W" and any other letter negate the number.
            int mult = "E".equalsIgnoreCase(dir) ? 1 : -1;
            // Any failure, including an out-of-range result or a string too short to split, is
            // rethrown as IllegalArgumentException with the cause attached.
            return Validated(mult * v, Type._180);
        } catch(Exception ex) {
            throw new IllegalArgumentException("Poorly formatted longitude string", ex);
        }
    }

}
