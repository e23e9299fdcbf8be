/*
 * Validates strings against a regular expression, and with() wraps one in a check builder.
 */
package gov.priretec.pmel.tws.util.ws.validation;

public class StringRegex implements Validator<String> {

    public static ValidationCheck.ValidationCheckBuilder<String> with(String pattern) {
        return ValidationCheck.<String>builder().validator(new StringRegex(pattern)) ;
    }

    private String _regex ;

    public StringRegex(String regexPattern) {
        _regex = regexPattern ;
    }

    public boolean check(String str) {
        // String.matches needs the whole string to match, so "a+" rejects "aab".
        return str.matches(_regex) ;
    }

    public String toString() {
        return "value matches \"" + _regex + "\"" ;
    }
}
