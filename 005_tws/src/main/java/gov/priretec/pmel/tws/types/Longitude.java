package gov.priretec.pmel.tws.types;

import gov.priretec.pmel.tws.util.Logging;
import gov.priretec.pmel.tws.util.StringUtils;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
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
     * setDefaultType changes it for all callers.
     */
    private static Type DEFAULT_TYPE = Type._180;
    private Type _type = Type.unspecified;
    public enum Type {
        _180,
        _360,
        unspecified
    }

    public static void setDefaultType(Type t) {
        DEFAULT_TYPE = t;
    }

    private static double validate(int v, Type t) throws IllegalArgumentException { return validate((double)v, t); }
    private static double validate(BigDecimal v, Type t) throws IllegalArgumentException { return validate(v.doubleValue(), t); }
    /**
     * Bounds are inclusive: -180..180 for _180 and 0..360 for _360. An unspecified type accepts
     * any value.
     */
    private static double validate(double v, Type t) throws IllegalArgumentException {
    switch (t) {
      case _180: if ((v > 180.0) || (v < -180.0)) throw new IllegalArgumentException("Illegal Longitude value: " + v);
      break;
        case _360: if ((v > 360.0) || (v < 0.0)) throw new IllegalArgumentException("Illegal Longitude value: " + v);
            break;
        case unspecified: return v;
      default:
    }
    return v;
  }

  /**
   * Wraps by whole turns of 360 until the value is in range. For example, under _180, 192 becomes
   * -168 and -192 becomes 168. Under _360, 392 becomes 32 and -142 becomes 218. The _360 range
   * excludes 360, which maps to 0.
   */
  public static double coerce(double v, Type t) throws IllegalArgumentException {
      switch (t) {
          case _180:
              if (v > 180.0) {
                  logger.debug("coercing longitude value "+v+" to +/- 180");
                  return adjust180(v, -360.0);
              } else if (v < -180.0) {
                  logger.debug("coercing longitude value "+v+" to +/- 180");
                  return adjust180(v, 360.0);
              }
              break;
          case _360:
              if (v >= 360.0) {
                  return adjust360(v, -360.0);
              } else if (v < 0.0) {
                  return adjust360(v, 360.0);
              }
              break;
          case unspecified:
              return v;
      }
      return v;
  }

    private static double adjust180(double v, double adjustment) {
        if (v >= -180 && v <= 180) return v;
        // Recursion runs once per turn, so very large inputs recurse deeply.
        return adjust180(v+adjustment, adjustment);
    }

    private static double adjust360(double v, double adjustment) {
        if (v >= 0 && v < 360) return v;
        return adjust360(v+adjustment, adjustment);
    }

    public static void main(String[] args) {

        double d = 142.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));
        d = -142.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));
        d = -192.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));
        d = 192.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));
        d = 392.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));

        setDefaultType(Type._360);
        d = 142.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));
        d = -142.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));
        d = -192.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));
        d = 192.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));
        d = 392.0;
        System.out.println(""+d+": "+ Longitude.Coerce(d));
    }

    public static Longitude Coerce(double v) throws IllegalArgumentException {
        return Coerced(v, DEFAULT_TYPE);
    }
    /**
     * Unlike the Coerced forms, this rejects out-of-range values instead of wrapping them.
     */
    public static Longitude Validated(double value, Type t) throws IllegalArgumentException {
        return new Longitude(validate(value, t), t);
    }
    public static Longitude Validated(double value, Type t, int scale) throws IllegalArgumentException {
    // Versions that take a scale produce a Longitude whose type is unspecified, whatever t was.
    return new Longitude(validate(value, t), scale);
  }
    public static Longitude Validated(BigDecimal value, Type t) throws IllegalArgumentException {
        return new Longitude(validate(value.doubleValue(), t), value.scale());
    }
    public static Longitude Coerced(double value, Type t) throws IllegalArgumentException {
        return new Longitude(coerce(value, t), t);
    }
    public static Longitude Coerced(double value, Type t, int scale) throws IllegalArgumentException {
    return new Longitude(coerce(value, t), scale);
  }
    public static Longitude Coerced(BigDecimal value, Type t) throws IllegalArgumentException {
        return new Longitude(coerce(value.doubleValue(), t), value.scale());
    }


    public Longitude(int longitude) {
        this(longitude, DEFAULT_TYPE);
    }

    public Longitude(double longitude) {
        this(longitude, DEFAULT_TYPE);
    }

    public Longitude(BigDecimal decimalLongitude) {
        this(decimalLongitude, DEFAULT_TYPE);
    }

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


    /**
     * The type is unspecified, so validation accepts any value.
     */
    private Longitude(double lon, int scale) {
        this(lon, Type.unspecified, scale);
    }
    private Longitude(double longitude, Type type, int scale) {
        super(validate(longitude, type), scale);
        _type = type;
    }



    /**
     * Return a Longitude object from a lon String if numeric, or if derived string
     * @param longitudeString the string representing Longitude.  Either numeric or colloquial string
     * @return Longitude object.
     */
    public static Longitude from(String longitudeString) {
        return from(longitudeString, DEFAULT_TYPE);
    }
    public static Longitude from(String longitudeString, Type t) {
        if(StringUtils.emptyOrNull(longitudeString)) return null;
        Longitude lon = null;
        try {
            BigDecimal dec = new BigDecimal(longitudeString);
            // The range is checked against t. A non-numeric string falls back to colloquial
            // parsing, which always assumes _180.
            lon = new Longitude(dec.doubleValue(), t, dec.scale());
        } catch(NumberFormatException e) { // Not a valid number, so try colloquial string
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
        // Values of type unspecified always get rewrapped. The result is also unspecified, so
        // calling this again rewraps it again.
        if (_type.equals(t)) return this;
        Longitude asT = new Longitude(coerce(doubleValue(), t), scale());
        return asT;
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
     * @return Longitude string.
     */
    public String colloquialString() {
        // Converts to -180..180 first, so 200 prints as "160W".
        Longitude _180 = as(Type._180);
        String ew = (_180.doubleValue() < 0) ? "W" : "E";
        return _180.abs().toString()+ew;
    }

    public static Longitude fromColloquialString(String lonStr) {
        try {
            String lon = lonStr.replaceAll(" ", "");
            String dir = lon.substring(lon.length()-1);
            double v = Double.parseDouble(lon.substring(0, lon.length()-1));
            // Any letter other than E or e means west.
            int mult = ("E".equalsIgnoreCase(dir)) ? 1 : -1;
            return Validated(mult * v, Type._180);
        } catch(Exception ex) {
            throw new IllegalArgumentException("Poorly formatted longitude string", ex);
        }
    }
}
