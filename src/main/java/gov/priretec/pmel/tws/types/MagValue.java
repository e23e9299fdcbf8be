/*
 * Decimal magnitude type whose double constructor keeps at most one decimal place, while from
 * turns blank text into null.
 */
package gov.priretec.pmel.tws.types;

import gov.priretec.pmel.tws.util.StringUtils;

import java.math.BigDecimal;

public class MagValue extends ScaledDecimal {
    protected static int defaultScale() { return 1; } // this is not a nice thing

    public MagValue(int val) {
        super(val);
    }

    public MagValue(double val) {
        // For example, 5.67 has three digits and two decimals, so the context allows two digits
        // and the value becomes 5.7.
        super(val, defaultScale());
    }

    public MagValue(String valueString) {
        super(valueString);
    }

    public static MagValue from(String valueString) {
      if(StringUtils.emptyOrNull(valueString)) return null;
      return new MagValue(valueString);
    }

    public MagValue(BigDecimal magValue) {
        super(magValue);
    }


}
