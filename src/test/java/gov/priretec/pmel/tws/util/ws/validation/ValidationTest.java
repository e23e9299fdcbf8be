/*
 * Exercises the validators in two ways: through their builders, whose built object's check() tests
 * the stored value, and directly through the check overloads that take an Integer or a String.
 */
package gov.priretec.pmel.tws.util.ws.validation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ValidationTest {

    @Test
    void checksRunThroughValidationCheck() {
        assertTrue(IntRangeValidator.with(1, 5, true).value(5).build().check());
        assertFalse(IntRangeValidator.with(1, 5, true).value(6).build().check());
        assertTrue(StringRegex.with("[A-Z]{2}\\d+").value("AB12").build().check());
        // The leading x makes the check fail, so a match found only inside the text does not
        // count.
        assertFalse(StringRegex.with("[A-Z]{2}\\d+").value("xAB12").build().check());
    }

    @Test
    void intRangeBoundsNullsAndText() {
        IntRangeValidator exclusive = new IntRangeValidator(1, 5, false);
        assertFalse(exclusive.check(5));
        assertFalse(exclusive.check(1));
        assertTrue(exclusive.check(4));
        // A null bound leaves that side open, so even the extreme int values pass.
        assertTrue(new IntRangeValidator(null, 5, true).check(Integer.MIN_VALUE));
        assertTrue(new IntRangeValidator(0, null, false).check(Integer.MAX_VALUE));
        assertFalse(exclusive.check((Integer) null));
        assertTrue(exclusive.check("3"));
        assertFalse(exclusive.check((String) null));
        assertThrows(NumberFormatException.class, () -> exclusive.check("three"));
    }
}
