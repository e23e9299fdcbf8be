package gov.priretec.pmel.tws.types;

/**
 * Pairs a Latitude with a Longitude. Neither field is null-checked, so toString fails on a null
 * part.
 */
public class GeoLocation {
  Latitude _lat;
  Longitude _lon;

  @Override
  public String toString() {
    return "[" + _lat.toString() + "," + _lon.toString() + "]";
  }

  public String displayString() {
    return "lat: " + _lat.toString() + ", lon: " + _lon.toString();
  }

  public GeoLocation(Latitude lat, Longitude lon) {
    _lat = lat;
    _lon = lon;
  }

  public GeoLocation(double lat, double lon) {
    // Out-of-range longitudes are wrapped into -180..180 here, for example 190 becomes -170.
    // Out-of-range latitudes still throw.
    this(new Latitude(lat), Longitude.Coerced(lon, Longitude.Type._180));
  }

  public GeoLocation(double lat, int latScale, double lon, int lonScale) {
    this(new Latitude(lat, latScale), Longitude.Coerced(lon, Longitude.Type._180, lonScale));
  }

  public Latitude getLat() {
    return _lat;
  }

  public Longitude getLon() {
    return _lon;
  }
}
