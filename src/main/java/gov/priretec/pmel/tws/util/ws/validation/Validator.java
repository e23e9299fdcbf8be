/*
 * Contract for a test on a typed value or on its text form.
 */
package gov.priretec.pmel.tws.util.ws.validation;

public interface Validator<T> {
    boolean check(T check) ;
    boolean check(String check) ;
}
