/*
 * Three ocean basins, each with a display name returned by toString and a three-letter code;
 * forChar and forCode look one up while ignoring case, and throw IllegalArgumentException when
 * nothing matches.
 */
package gov.priretec.pmel.tws.types;

/**
 * Ocean basin
 */
public enum OceanBasin {
    pacific("Pacific", "PAC"),
    atlantic("Atlantic", "ATL"),
    indian("Indian", "IND");
    private String _code;
    private String _capitalized;

    @Override
    public String toString() {
        return _capitalized;
    }

    /**
     * Only the first letter of the display name is matched, so 'P' or 'p' gives pacific.
     */
    public static OceanBasin forChar(char c) {
        switch (c) {
            case 'p':
            case 'P':
                return pacific;
            case 'a':
            case 'A':
                return atlantic;
            case 'i':
            case 'I':
                return indian;
        }
        throw new IllegalArgumentException("Basin not found for : " + c);
    }

    public static OceanBasin forCode(String code) {
        // A null code fails here with NullPointerException before reaching the
        // IllegalArgumentException below.
        switch (code.toUpperCase()) {
            case "PAC":
                return pacific;
            case "ATL":
                return atlantic;
            case "IND":
                return indian;
        }

        throw new IllegalArgumentException("OceanBasin not found for : " + code);
    }

    OceanBasin(String capitalized, String code) {
        this._capitalized = capitalized;
        this._code = code;
    }

    public String code() {return _code;}


}
