/*
 * Checks integers against optional lower and upper bounds, strict or inclusive, and with() starts
 * a check builder already holding such a validator.
 */
package gov.priretec.pmel.tws.util.ws.validation;

public class IntRangeValidator extends NumericRange<Integer> {

    public static ValidationCheck.ValidationCheckBuilder<Integer> with(Integer min, Integer max, boolean inclusive) {
        return ValidationCheck.<Integer>builder().validator(new IntRangeValidator(min, max, inclusive)) ;
    }

    public IntRangeValidator(Integer min, Integer max, boolean inclusive) {
        super(min, max, inclusive);
    }

    public boolean check(Integer check) {
        if ( null == check ) {
            return false ;
        }
        int ival = check.intValue() ;
        // A null bound is open, so with min 1, max null and inclusive, 5 passes and 0 fails.
        return _inclusive ?
               (null == _min || _min <= ival) && (null == _max || _max >= ival) :
               (null == _min || _min < ival) && (null == _max || _max > ival)    ;
    }

    public boolean check(String checkStr) {
        if ( null == checkStr ) {
            return false ;
        }
        // Integer.valueOf throws NumberFormatException on text that is not a decimal int, such as
        // "1.5".
        Integer ival = Integer.valueOf(checkStr) ;
        return check(ival) ;
    }
}
