/*
 * Pairs a value with the validator that judges it, built fluently: set value and validator in
 * either order, call build(), then call check(), which passes the stored value to the validator.
 */
package gov.priretec.pmel.tws.util.ws.validation;

public class ValidationCheck<T> {
    private T _value ;
    private Validator<T> _validator ;

    public ValidationCheck(T value, Validator<T> validator) {
        _value = value ;
        _validator = validator ;
    }

    /**
     * A check built without a validator throws NullPointerException here.
     */
    public boolean check() {
        return _validator.check(_value) ;
    }

    public String toString() {
        return "value:" + _value + ", check:" + _validator ;
    }

    public static <T> ValidationCheckBuilder<T> builder() {
        return  new ValidationCheckBuilder<>() ;
    }

    public T value() {
        return _value ;
    }
    public Validator<T> validator() {
        return _validator ;
    }

    public static class ValidationCheckBuilder<T> {
        private T value ;
        private Validator<T> validator ;

        /**
         * Package-private, so outside callers start from builder() or the validators' static
         * with() methods.
         */
        ValidationCheckBuilder() {}

        public ValidationCheckBuilder<T> value(T value) {
            this.value = value ;
            return this ;
        }
        public ValidationCheckBuilder<T> validator(Validator<T> validator) {
            this.validator = validator ;
            return this ;
        }
        /**
         * Any field not set stays null in the built check.
         */
        public ValidationCheck<T> build() {
            return new ValidationCheck<T>(value, validator) ;
        }
        public String toString() {
            return "ValidationCheck.ValidationCheckBuilder(" +
                   "value="+value+", " +
                   "validator="+validator+")" ;
        }
    }
}
