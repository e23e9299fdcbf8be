/*
 * Offers a shared entry point that starts an empty, untyped check builder.
 */
package gov.priretec.pmel.tws.util.ws.validation;

public class AbstractBaseValidator {

    public static ValidationCheck.ValidationCheckBuilder<?> of() {
        return ValidationCheck.builder() ;
    }

}
