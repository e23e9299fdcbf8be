package gov.priretec.pmel.tws.types;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Super for scaled (significant figures) numeric types.
 * <p/>
 * <p/>
 */
public class ScaledDecimal extends BigDecimal {
    private static final long serialVersionUID = -9073498716265630754L;

    /**
     * Total digits equals the integer digits plus the smaller of the value's own decimals and the
     * requested scale. For example, v=12.3456 and scale=2 gives p=6 and s=4, so 4 digits, which
     * makes 12.35. At least one digit is kept, so a value below the requested scale, such as 0.05
     * with scale 1, keeps its first significant digit (0.05).
     */
    public static MathContext getScaledContext(double v, int scale) {
        // get the precision of the big decimal input
        BigDecimal bigD = new BigDecimal(String.valueOf(v));
        int p = bigD.precision();
        int s = bigD.scale();
        // but if the scale from the inputs is less than the requested scale, use it
        int sp = Math.min(s,scale) + (p-s);
        return new MathContext(Math.max(sp, 1));
    }
    private final static int _defaultScale = 4;


    public ScaledDecimal(double val) {
        this(val, defaultScale());
    }

    public ScaledDecimal(double val, int scale) {
        super(val, getScaledContext(val, scale));
    }

    public ScaledDecimal(String valueString) {
        super(valueString);
    }

    public ScaledDecimal(BigDecimal decimalValue) {
        // Passes through double, so digits beyond double precision and scales above 4 are lost.
        super(decimalValue.doubleValue(), getScaledContext(decimalValue.doubleValue(), _defaultScale));
    }

    protected static int defaultScale() {
        return _defaultScale;
    }
}
