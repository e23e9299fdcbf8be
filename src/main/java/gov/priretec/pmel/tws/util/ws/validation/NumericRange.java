/*
 * Holds the bounds and inclusive flag shared by numeric range validators, leaves the comparison to
 * subclasses and renders the range as text.
 */
package gov.priretec.pmel.tws.util.ws.validation;

public abstract class NumericRange<T extends Number> implements Validator<T> {
    protected T       _min ;
    protected T       _max ;
    protected boolean _inclusive ;

    public NumericRange(T min, T max, boolean inclusive) {
        _min = min ;
        _max = max ;
        _inclusive = inclusive ;
    }

    public abstract boolean check(T check) ;

    public String toString() {
        // A null bound is left out, so min 0, max null and strict gives "0 < v".
        return _inclusive ?
                     ((_min != null ? _min + " <= " : "")
                      + "v"
                      + (_max != null ? " <=  " + _max : "")) :
                     ((_min != null ? _min + " < " : "")
                      + "v"
                      + (_max != null ? " <  " + _max : "")) ;
    }
}
