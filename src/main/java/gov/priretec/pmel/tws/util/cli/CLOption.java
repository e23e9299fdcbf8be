/*
 * Describes one command-line option and formats it for help text. Instances are made through
 * CLOptionBuilder, which starts with requiresValue true and everything else null or false.
 * defaultFlag gives the short form used in toString, and usageString gives a full, aligned detail
 * line.
 */
package gov.priretec.pmel.tws.util.cli;

import gov.priretec.pmel.tws.util.StringUtils;

/**
 * One command-line option: a name, a short flag (-x) and/or a long flag (--xxx), and how it is described.
 */
public class CLOption {
    private String _name;
    private String _flag;
    private String _longFlag;
    private boolean _requiresValue;
    private String _description;
    private String _defaultValue;
    private boolean _requiredOption;

    /**
     * Only the package, subclasses and CLOptionBuilder can call this; nothing is validated, so all
     * seven values are stored as given.
     */
    protected CLOption(String name, String flag, String longFlag, boolean requiresValue,
            String description, String defaultValue, boolean requiredOption) {
        _name = name;
        _flag = flag;
        _longFlag = longFlag;
        _requiresValue = requiresValue;
        _description = description;
        _defaultValue = defaultValue;
        _requiredOption = requiredOption;
    }

    public static CLOptionBuilder builder() {
        return new CLOptionBuilder();
    }

    /**
     * Only adds the prefix: shortOptionFlag("v") gives "-v", and longOptionFlag("verbose") gives
     * "--verbose".
     */
    public static String shortOptionFlag(String flag) {
        return "-" + flag;
    }

    public static String longOptionFlag(String longFlag) {
        return "--" + longFlag;
    }

    public String name() {
        return _name;
    }

    public String flag() {
        return _flag;
    }

    public String longFlag() {
        return _longFlag;
    }

    /**
     * A null or empty flag counts as absent.
     */
    public boolean hasShortFlag() {
        return !StringUtils.emptyOrNull(_flag);
    }

    public boolean hasLongFlag() {
        return !StringUtils.emptyOrNull(_longFlag);
    }

    /**
     * The short flag where there is one, else the long flag; "<value>" follows when the option takes one.
     */
    public String defaultFlag() {
        String flag = hasShortFlag() ? shortOptionFlag(_flag) : longOptionFlag(_longFlag);
        // For example, flag "p" with a value gives "-p <value>"; only longFlag "verbose" without a
        // value gives "--verbose".
        return _requiresValue ? flag + " <value>" : flag;
    }

    /**
     * One line of usage detail, the name padded to nameWidth so options line up.
     */
    public String usageString(int nameWidth) {
        // The width is raised to at least 1, since a zero width would not form a valid format; a
        // name longer than the width is not cut.
        StringBuilder b = new StringBuilder(String.format("%-" + Math.max(nameWidth, 1) + "s", _name)).append(" : ");
        if (hasShortFlag()) {
            b.append(shortOptionFlag(_flag));
        }
        if (hasLongFlag()) {
            // The comma appears only when both flags exist. With name "port", width 6, flags "p"
            // and "port", a value, description "Port" and default "8080", the line is "port   :
            // -p, --port <value>  Port [default: 8080]".
            b.append(hasShortFlag() ? ", " : "").append(longOptionFlag(_longFlag));
        }
        if (_requiresValue) {
            b.append(" <value>");
        }
        // A null description prints as nothing, leaving the two spaces.
        b.append("  ").append(_description == null ? "" : _description);
        if (_requiredOption) {
            b.append(" (required)");
        }
        if (_defaultValue != null) {
            b.append(" [default: ").append(_defaultValue).append("]");
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return "CLOption(" + _name + " " + defaultFlag() + ")";
    }

    public static class CLOptionBuilder {
        private String name;
        private String flag;
        private String longFlag;
        /**
         * Options take a value unless requiresValue(false) is called.
         */
        private boolean requiresValue = true;
        private String description;
        private String defaultValue;
        private boolean requiredOption;

        CLOptionBuilder() {
        }

        public CLOptionBuilder name(String name) {
            this.name = name;
            return this;
        }

        public CLOptionBuilder flag(String flag) {
            this.flag = flag;
            return this;
        }

        public CLOptionBuilder longFlag(String longFlag) {
            this.longFlag = longFlag;
            return this;
        }

        public CLOptionBuilder requiresValue(boolean requiresValue) {
            this.requiresValue = requiresValue;
            return this;
        }

        public CLOptionBuilder description(String description) {
            this.description = description;
            return this;
        }

        public CLOptionBuilder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public CLOptionBuilder requiredOption(boolean requiredOption) {
            this.requiredOption = requiredOption;
            return this;
        }

        /**
         * Builds with the values set so far; unset fields stay null or false.
         */
        public CLOption build() {
            return new CLOption(name, flag, longFlag, requiresValue, description, defaultValue, requiredOption);
        }
    }
}
