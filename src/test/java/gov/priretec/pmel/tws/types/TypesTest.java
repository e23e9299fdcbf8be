/*
 * Exercises the geographic and seismic value types. Latitude and longitude are parsed from plain
 * or hemisphere-lettered text, longitudes are converted between the 180 and 360 ranges, and
 * locations, magnitudes, ocean basins, depths, key-value pairs and case-insensitive string types
 * are built and compared. Most numeric checks go through a helper that compares BigDecimal values
 * regardless of scale. The last test captures standard output to check two demonstration main
 * methods, then restores the stream and the shared default longitude type.
 */
package gov.priretec.pmel.tws.types;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class TypesTest {

    /**
     * Smallest concrete subclass, so the generic string-type factory and its equality can be
     * tested.
     */
    public static class Station extends AbstractStringType {
        public Station(String v) { super(v); }
    }

    /**
     * compareTo ignores scale, so 6.8 and 6.80 count as equal where equals would not.
     */
    private static void same(double expected, BigDecimal actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual), "got " + actual);
    }

    @Test
    void latitudeAndLongitudeFromNumericAndColloquialText() {
        // A trailing S or W makes the value negative and N or E leaves it positive, with or
        // without a space before the letter.
        same(-12.5, Latitude.from("12.5S"));
        same(12.5, Latitude.from("12.50"));
        same(157.5, Longitude.from("157.5 E"));
        same(-82.5, Longitude.from("82.5W"));
        assertEquals("10.5S", Latitude.from("-10.5").colloquialString());
        assertNull(Longitude.from(""));
        // 200 is refused under the default type but valid for _360, and it reads back as 160W
        // because 200 - 360 = -160.
        Longitude l = Longitude.from("200", Longitude.Type._360);
        assertEquals(Longitude.Type._360, l.getType());
        assertEquals("160W", l.colloquialString());
    }

    @Test
    void outOfRangeNumbersAreRefusedNotReadColloquially() {
        // Out-of-range numbers raise instead of being wrapped, and a hemisphere letter with no
        // number is refused too.
        assertThrows(IllegalArgumentException.class, () -> Latitude.from("95"));
        assertThrows(IllegalArgumentException.class, () -> Longitude.from("200"));
        assertThrows(IllegalArgumentException.class, () -> Longitude.from("E"));
    }

    @Test
    void longitudeCoercionAndAs() {
        // Coerced wraps into the target range: 192 - 360 = -168 and 392 - 360 = 32 for _180, while
        // -142 + 360 = 218 and 360 becomes 0 for _360.
        same(-168, Longitude.Coerced(192, Longitude.Type._180));
        same(32, Longitude.Coerced(392, Longitude.Type._180));
        same(218, Longitude.Coerced(-142, Longitude.Type._360));
        same(0, Longitude.Coerced(360, Longitude.Type._360));
        // Validated refuses instead of wrapping; a valid -170 converts to -170 + 360 = 190 for
        // _360, and asking for its own type returns the same instance.
        assertThrows(IllegalArgumentException.class, () -> Longitude.Validated(190, Longitude.Type._180));
        same(190, Longitude.Validated(-170, Longitude.Type._180).as(Longitude.Type._360));
        Longitude w = Longitude.Validated(-170, Longitude.Type._180);
        assertSame(w, w.as(Longitude.Type._180));
    }

    @Test
    void geoLocationWrapsLongitudeAndChecksLatitude() {
        // The longitude 190 is wrapped to -170 while the latitude 91 is refused, so a location
        // coerces only its longitude.
        GeoLocation g = new GeoLocation(10.0, 190.0);
        assertEquals("[10,-170]", g.toString());
        assertEquals(g, new GeoLocation(new Latitude(10.0), Longitude.Coerced(-170, Longitude.Type._180)));
        assertThrows(IllegalArgumentException.class, () -> new GeoLocation(91.0, 0.0));
    }

    @Test
    void magnitudeBuilderAndMagValue() {
        // With no type set the magnitude reports Mw, while an explicit null type is kept as null.
        Magnitude m = Magnitude.builder().value(new MagValue(6.83)).build();
        assertEquals("Mw", m.type());
        same(6.8, m.value());
        assertEquals("Ml", Magnitude.builder().type("Ml").build().type());
        assertNull(Magnitude.builder().type(null).build().type());
        assertEquals(m, Magnitude.builder().value(MagValue.from("6.8")).type("Mw").build());
        assertNull(MagValue.from(""));
        assertEquals("5.25", MagValue.from("5.25").toString());
        assertEquals("0.05", new MagValue(0.05).toString());
    }

    @Test
    void oceanBasinDepthKeyValAndStringTypes() {
        // Basin lookup ignores case for both codes and single letters; toString gives the
        // capitalised name and code() the upper-case code, and unknown input raises.
        assertEquals(OceanBasin.pacific, OceanBasin.forCode("pac"));
        assertEquals(OceanBasin.indian, OceanBasin.forChar('I'));
        assertEquals("Atlantic", OceanBasin.forChar('a').toString());
        assertEquals("ATL", OceanBasin.atlantic.code());
        assertThrows(IllegalArgumentException.class, () -> OceanBasin.forCode("ARC"));
        assertThrows(IllegalArgumentException.class, () -> OceanBasin.forChar('x'));
        // The second argument is the number of decimals: 12.3456 to two places is 12.35.
        same(12.35, new Depth(12.3456, 2));
        // Pairs with a null value must still be equal and hash alike.
        assertEquals(KeyVal.as("k", null), new KeyVal("k", null));
        assertEquals(KeyVal.as("k", null).hashCode(), new KeyVal("k", null).hashCode());
        // The stored value keeps its case, but equality and hashing ignore it, and a blank string
        // yields null.
        Station s = AbstractStringType.fromString("Apia", Station.class);
        assertEquals("Apia", s.v());
        assertEquals(s, new Station("APIA"));
        assertEquals(s.hashCode(), new Station("APIA").hashCode());
        assertNull(AbstractStringType.fromString(" ", Station.class));
    }

    @Test
    void mainsRunAndPrint() {
        // The finally block restores System.out and resets the default longitude type to _180, so
        // the main methods leave no shared state for other tests.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Longitude.main(new String[0]);
            Magnitude.main(new String[0]);
        } finally {
            System.setOut(out);
            Longitude.setDefaultType(Longitude.Type._180);
        }
        String printed = buf.toString();
        // Each input is expected to be printed with its coerced value, as 192.0 gives -168 and
        // -142.0 gives 218.
        assertTrue(printed.contains("192.0: -168"), printed);
        assertTrue(printed.contains("-142.0: 218"), printed);
        assertTrue(printed.contains("Magnitude(_value=6.8, _type=Mw)"), printed);
    }
}
