/*
 * Pairs a latitude and longitude, plus elevation and depth fields, into one value compared by all
 * four; the double constructors wrap longitude into the -180 to 180 range.
 */
package gov.priretec.pmel.tws.types;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@EqualsAndHashCode
@Accessors(fluent = true, prefix = "_")
public class GeoLocation {

    @Override
    public String toString() {
        return new StringBuilder().append("[").append(_latitude.toString()).append(",")
                                  .append(_longitude.toString()).append("]").toString();
    }

    public String displayString() {
        return new StringBuilder().append("lat: ").append(_latitude.toString()).append(", lon: ")
                                  .append(_longitude.toString()).toString();
    }

    Latitude _latitude;
    Longitude _longitude;
    ScaledDecimal _elevation;
    Depth _depth;

    public GeoLocation(Latitude lat, Longitude lon ) {
        this._latitude = lat;
        this._longitude = lon;
    }

    public GeoLocation(double lat, double lon) {
        // Out-of-range longitude is wrapped, not rejected: 190 becomes 190 - 360 = -170; latitude
        // goes to its own constructor unchanged.
        this(new Latitude(lat), Longitude.Coerced(lon, Longitude.Type._180));
    }

    public GeoLocation(double lat, int latScale, double lon, int lonScale) {
        this(new Latitude(lat, latScale), Longitude.Coerced(lon, Longitude.Type._180, lonScale));
    }

    public Latitude getLat() {
        return _latitude;
    }

    public Longitude getLon() {
        return _longitude;
    }

}
