package gov.priretec.pmel.tws.types;

import gov.priretec.pmel.tws.util.Logging;
import gov.priretec.pmel.tws.util.StringUtils;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Wrapper for a double representing 2 semantically equivalent longitude representations: -180 to 180 and 0 to 360.
 *
 * Longitude type.  The scale is kept, to maintain the significant figures of the inputs.
 *
 * Longitude runs -180/180 or 0/360 in different contexts; the Type records which one
 * a value is expressed in.  Values outside the range of a Type can be "coerced" into it.
 */
public class Longitude extends ScaledDecimal {

    private static Logger logger = Logging.getLogger(Longitude.class);

    private static final long serialVersionUID = 268222272433402958L;

    /**
     * This default is shared by every constructor and from(String) that takes no Type.
     * Static and mutable: setDefaultType changes the type for every later call that relies on the
     * default, across all threads.
     */
    private static Type DEFAULT_TYPE = Type._180;

    private Type _type = Type.unspecified;

    public static void setDefaultType(Type t) {
        DEFAULT_TYPE = t;
    }

    public enum Type {
       _180, _360, unspecified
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
     * Bounds are inclusive at both ends, so 180, -180, 0 and 360 all pass; unspecified accepts any
     * value.
     */
    private static double validate(double v, Type t) throws IllegalArgumentException {
        switch (t) {
            case _180:
                if (v > 180. || v < -180.) {
                    throw new IllegalArgumentException("Illegal Longitude value: " + v);
                }
                break;
            case _360:
                if (v > 360. || v < 0.) {
                    throw new IllegalArgumentException("Illegal Longitude value: " + v);
                }
                break;
            case unspecified:
                // No control here, leave the value as is.
                break;
        }
        return v;
    }

    /**
     * Wraps by whole turns of 360 instead of rejecting. For _180, 192 becomes -168 and -192
     * becomes 168; for _360, -142 becomes 218 and 392 becomes 32. 360 itself maps to 0 under _360,
     * while 180 stays 180 under _180.
     */
    public static double coerce(double v, Type t) throws IllegalArgumentException {
        switch (t) {
            case _180:
                if (v > 180.) {
                    logger.debug("coercing longitude value " + v + " to +/- 180");
                    return adjust180(v, -360.);
                } else if (v< -180.) {
                    logger.debug("coercing longitude value " + v + " to +/- 180");
                    return adjust180(v, 360.);
                } else {
                    return v;
                }
            case _360:
                // 360 itself is wrapped to 0 here, even though validate() accepts 360 for _360.
                if (v >= 360.) {
                    return adjust360(v, -360.);
                } else if (v < 0.) {
                    return adjust360(v, 360.);
                } else {
                    return v;
                }
            case unspecified:
                // Let it go.  We are not coercing anything here.
                return v;
            default:
                return v;
        }
    }

    /**
     * Recurses once per 360 step, so the depth grows with the size of the input; NaN or infinity
     * never reach the range and recurse without end.
     */
    private static double adjust180(double v, double adjustment) {
        if ( v >= -180. && v <= 180.) {
            return v;
        } else {
            return  adjust180(v+adjustment, adjustment);
        }
    }

    /**
     * The target interval is half-open, [0, 360), so the result is never 360.
     */
    private static double adjust360(double v, double adjustment) {
        if (v >=0. && v < 360.) {
            return v;
        } else {
            return adjust360(v+adjustment, adjustment);
        }
    }

    /**
     * Prints each sample under _180 and again under _360; it leaves the process-wide default set
     * to _360.
     */
    public static void main(String[] args) {
        double d = 142;
        System.out.println(d + ": " + Coerce(d));
        d = -142;
        System.out.println(d + ": " + Coerce(d));
        d = -192;
        System.out.println(d + ": " + Coerce(d));
        d = 192;
        System.out.println(d + ": " + Coerce(d));
        d = 392;
        System.out.println(d + ": " + Coerce(d));
        setDefaultType(Type._360);
        d = 142;
        System.out.println(d + ": " + Coerce(d));
        d = -142;
        System.out.println(d + ": " + Coerce(d));
        d = -192;
        System.out.println(d + ": " + Coerce(d));
        d = 192;
        System.out.println(d + ": " + Coerce(d));
        d = 392;
        System.out.println(d + ": " + Coerce(d));
    }

    /**
     * Uses whatever DEFAULT_TYPE holds at call time, so a prior setDefaultType() call changes the
     * result.
     */
    public static Longitude Coerce(double v) throws IllegalArgumentException {
        return Coerced(v, DEFAULT_TYPE);
    }

    /**
     * Create a new Longitude object from a validated decimal value.
     * Unlike the Coerced forms, this rejects out-of-range values instead of wrapping them.
     * @param value Longitude as decimal
     * @param t Type (_180, _360, unspecified)
     * @return Validated Longitude object
     * @throws IllegalArgumentException If the number is outside the legal range of the type
     */
    public static Longitude Validated(double value, Type t) throws IllegalArgumentException {
        return new Longitude(validate(value, t), t);
    }

    /**
     * Create a new Longitude object from a validated decimal value specified at a given precision.
     * @param value Longitude as decimal
     * @param t Type (_180, _360, unspecified)
     * @param scale Number of digits after the decimal point to consider significant
     * @return Validated Longitude object
     * @throws IllegalArgumentException If the number is outside the legal range of the type
     */
    public static Longitude Validated(double value, Type t, int scale) throws IllegalArgumentException {
        return new Longitude(validate(value, t), t, scale);
    }


    /**
     * Create a new Longitude object from a validated BigDecimal value.
     * @param value Longitude as decimal
     * @param t Type (_180, _360, unspecified)
     * @return Validated Longitude object
     * @throws IllegalArgumentException If the number is outside the legal range of the type
     */
    public static Longitude Validated(BigDecimal value, Type t) throws IllegalArgumentException {
        // Keeps the BigDecimal scale, so "150.50" still holds two decimal places after conversion
        // to double.
        return new Longitude(validate(value.doubleValue(), t), t, value.scale());
    }

    /**
     * Force the value to be valid and then create a Longitude Object
     * @param value Double value
     * @param t Type (_180, _360, unspecified)
     * @return Valid Longitude instance
     * @throws IllegalArgumentException If the coerced value is not valid for the type
     */
    public static Longitude Coerced(double value, Type t) throws IllegalArgumentException {
            return new Longitude(coerce(value, t), t);
        }

    /**
     * Create a new Longitude object from a coerced decimal value specified at a given precision.
     * @param value Longitude as decimal
     * @param t Type (_180, _360, unspecified)
     * @param scale Number of digits after the decimal point to consider significant
     * @return Coerced Longitude object
     */
    public static Longitude Coerced(double value, Type t, int scale) throws IllegalArgumentException {
        return new Longitude(coerce(value, t), t, scale);
    }


    public static Longitude Coerced(BigDecimal value, Type t) throws IllegalArgumentException {
        return new Longitude(coerce(value.doubleValue(), t), t, value.scale());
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
        super(validate(longitude,type));
        _type = type;
    }
    private Longitude(double longitude, Type type) {
        super(validate(longitude,type));
        _type = type;
    }
    private Longitude(BigDecimal longitude, Type type) {
        super(validate(longitude, type));
        _type = type;
    }

    /**
     * Only as() uses this, so a longitude built through it reports unspecified.
     */
    // Have the scaled super handle this
    private Longitude(double lon, int scale) {
        this(lon, Type.unspecified, scale);
    }

    // Have the scaled super handle this
    private Longitude(double longitude, Type type, int scale) {
        super(validate(longitude, type), scale);
        _type = type;
    }


    /**
     * Determine a Longitude object from the passed string. The string is understood either to represent a raw
     * double or colloquial string.
     *
     * We attempt to determine the BigDecimal value of the string and create
     * a Longitude with that value. If that fails, we will fallback to an attempt to parse it colloquially, e.g. 152W.
     *
     * @param longitudeString Longitude as a decimal or colloquial string
     * @return Longitude of the default type, or null if the string is empty or null
     */
    public static Longitude from(String longitudeString) {
        return from(longitudeString, DEFAULT_TYPE);
    }

    /**
     * Create a Longitude of the specified type from the passed string. See {@link #from(String)}
     *
     * @param longitudeString Longitude as a decimal or colloquial string
     * @param t Type of the created Longitude
     * @return Longitude, or null if the string is empty or null
     */
    public static Longitude from(String longitudeString, Type t) {
        if (StringUtils.emptyOrNull(longitudeString)) {
            return null;
        }
        Longitude lon = null;
        try {
            BigDecimal dec = new BigDecimal(longitudeString);
            // A number outside the range of t throws IllegalArgumentException here, not
            // NumberFormatException, so it is not retried in colloquial form.
            // We keep the scale but use the double value so that the Scaled class will do only what it should to the value
            // but keep the scale as specified.
            lon = new Longitude(dec.doubleValue(), t, dec.scale());
        } catch (NumberFormatException e) {
            // Ok, see if we can work with it colloquially.
            // We can try to parse something like "100E" but only like that.  If fails, we fail.
            lon = fromColloquialString(longitudeString);
        }
        return lon;
    }

    /**
     * Return this object in terms of a different Longitude Type.
     * @param t - the Type
     * @return this object in terms of a different Longitude Type.
     */
    public Longitude as(Type t) {
        // A value with unspecified type is always re-created, even when it already lies within the
        // range of t.
        if (_type.equals(t)) {
            return this;
        } else {
            // The result is made with unspecified type, so calling as() again on it re-coerces
            // each time.
            return new Longitude(coerce(doubleValue(), t), scale());
        }
    }

    /**
     * Return the type of this object, from the Longitude.Type enum
     * @return the type for this object.
     */
    public Type getType() {
        return _type;
    }

    /**
     * Return colloquial string for Longitude object; All longitudes returned in W,E -180,180 format.
     * This will convert from a range of -180 to 180 to something like "80W" and as such should not bee seen as
     * an absolute correct conversion but rather a minimally useful one for some interfaces.
     * @return the absolute value followed by "E" or "W"
     */
    public String colloquialString() {
        // Converts to the -180..180 form first, so a _360 value such as 280 prints as "80W".
        Longitude lon180 = as(Type._180);
        // Both 0 and 180 read as "E", since only negative values count as west.
        String ew = lon180.doubleValue() < 0. ? "W" : "E";
        return new StringBuilder().append(lon180.abs().toString()).append(ew).toString();
    }

    /**
     * Parses the colloquial style of longitude (eg, 82.5W, 157.5 E, 75E, etc).  A direction other than E or W
     * is refused.
     * @param lonStr
     * @return the validated longitude in the -180 to 180 range
     */
    public static Longitude fromColloquialString(String lonStr) {
        try {
            // Only spaces are removed; the last remaining character is taken as the direction
            // letter.
            String lon = lonStr.replaceAll(" ", "");
            String dir = lon.substring(lon.length()-1);
            double v = Double.parseDouble(lon.substring(0, lon.length()-1));
            if (!"E".equalsIgnoreCase(dir) && !"W".equalsIgnoreCase(dir)) {
                throw new IllegalArgumentException("Illegal Longitude direction: " + dir);
            }
            int mult = "E".equalsIgnoreCase(dir) ? 1 : -1;
            return Validated(mult * v, Type._180);
        } catch (Exception ex) {
            // Empty input, a missing number, a direction other than E or W, or a value beyond 180
            // after the sign is applied all end up as this one exception.
            throw new IllegalArgumentException("Poorly formatted longitude string", ex);
        }
    }
}
