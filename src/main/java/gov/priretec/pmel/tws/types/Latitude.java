package gov.priretec.pmel.tws.types;

import gov.priretec.pmel.tws.util.StringUtils;

import java.math.BigDecimal;

public class Latitude extends ScaledDecimal {


    private static double validate(double v) throws IllegalArgumentException {
        if ( (v > 90.0) || (v < -90.0)) throw new IllegalArgumentException("Illegal Latitude value: " + v);
        return v;
    }

    /**
     * This constructor and the BigDecimal one do not range-check the value.
     */
    public Latitude(int latitude) {
        super(latitude);
    }

    public Latitude(double latitude) {
        super(validate(latitude));
    }

    public Latitude(double latitude, int scale) {
        super(validate(latitude), scale);
    }

    public Latitude(BigDecimal decimalLatitude) {
        super(decimalLatitude);
    }


    /**
     * Return a Latitude object from a lat String if numeric, or if derived string
     * @param latitudeString the string representing Latitude.  Either numeric or colloquial string
     * @return Latitude object.
     */
    public static Latitude from(String latitudeString) {
      if(StringUtils.emptyOrNull(latitudeString)) return null;
      Latitude lat = null;
      try {
          // Numeric text keeps its written scale, so "12.50" has a scale of 2.
          BigDecimal dec = new BigDecimal(latitudeString);
          lat = new Latitude(dec.doubleValue(), dec.scale());
      } catch (NumberFormatException e) { // Not a valid number, so try colloquial string
          // An out-of-range number throws above rather than being read colloquially ("95" as 9S).
          lat = fromColloquialString(latitudeString);
      }
      return lat;
    }

    /**
     * Return colloquial string for Latitude object; 10S, 20N, etc.
     * @return Latitude string.
     */
    public String colloquialString() {
        String ns = (doubleValue() < 0) ? "S" : "N";
        // The result carries no sign. For example, -10.5 gives "10.5S".
        return abs().toString()+ns;
    }

    public static Latitude fromColloquialString(String latStr) {
        String lat = latStr.replaceAll(" ", "");
        String dir = lat.substring(lat.length()-1);
        // The last character is the hemisphere, N or S in either case.
        if (!"N".equalsIgnoreCase(dir) && !"S".equalsIgnoreCase(dir)) throw new IllegalArgumentException("Illegal Latitude direction: " + latStr);
        double v = Double.parseDouble(lat.substring(0, lat.length()-1));
        int mult = ("N".equalsIgnoreCase(dir)) ? 1 : -1;
        return new Latitude(mult * v);
    }
}
