/*
 * Depth value stored as a ScaledDecimal, built from an int, double, string or BigDecimal, each
 * handed straight to the superclass.
 */
package gov.priretec.pmel.tws.types;

import java.math.BigDecimal;

/**
 * Wrapper for a double representing depth.
 *
 */
public class Depth extends ScaledDecimal {

    private static final long serialVersionUID = 5727782688939141474L;

    public Depth(int depth) {
        super(depth);
    }

    public Depth(double depth) {
        super(depth);
    }
    /**
     * The digit count goes to ScaledDecimal together with the value, with no check made here.
     */
    public Depth(double depth, int digits) {
        super(depth, digits);
    }

    public Depth(String depthString) {
        super(depthString);
    }

    public Depth(BigDecimal decimalValue) {
        super(decimalValue);
    }
}
