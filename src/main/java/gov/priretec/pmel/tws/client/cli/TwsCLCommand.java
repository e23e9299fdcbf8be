/*
 * Defines a command-line command type that gives every instance the shared TWS options, along with
 * a fluent builder for it. The builder collects single settings and lazily created lists of
 * options, arguments and required option choices. build() copies those lists into read-only lists
 * and passes everything to the constructor, which hands it to CLCommand and then calls addOptions
 * with TwsCLOptions.standardOptions. Because build() copies, one builder can be reused or changed
 * after building without affecting commands already built.
 */
package gov.priretec.pmel.tws.client.cli;

import gov.priretec.pmel.tws.util.cli.CLCommand;
import gov.priretec.pmel.tws.util.cli.CLOption;
import gov.priretec.pmel.tws.util.cli.CommandProcessor;
import gov.priretec.pmel.tws.util.cli.OptionChoice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Command-line command that always carries the standard TWS options.
 */
public class TwsCLCommand extends CLCommand {

    /**
     * Both direct construction and build() pass through here, so addOptions is called with the
     * standard options for every TwsCLCommand, whatever options list is supplied.
     */
    public TwsCLCommand(String name, String command, String description, String methodName, List<CLOption> options, List<String> arguments, Collection<OptionChoice> requiredOptionChoices, Class<? extends CommandProcessor> handler) {
        super(name, command, description, methodName, options, arguments, requiredOptionChoices, handler );
        // Add the default options to all TWS commands.
        super.addOptions(TwsCLOptions.standardOptions);
    }

    public static TwsCLCommandBuilder twsCommandBuilder() {
        return new TwsCLCommandBuilder();
    }

    /**
     * Holds no synchronization. Each list field stays null until its first add; build() treats a
     * null list as empty, and toString() prints it as null.
     */
    public static class TwsCLCommandBuilder {
        private String name;
        private String command;
        private String description;
        private String methodName;
        private ArrayList<CLOption> options;
        private ArrayList<String> arguments;
        private ArrayList<OptionChoice> requiredOptionChoices;
        private Class<? extends CommandProcessor> handler;

        /**
         * Package-private, so code outside this package obtains a builder through
         * twsCommandBuilder().
         */
        TwsCLCommandBuilder() {
        }

        public TwsCLCommandBuilder name(String name) {
            this.name = name;
            return this;
        }

        public TwsCLCommandBuilder command(String command) {
            this.command = command;
            return this;
        }

        public TwsCLCommandBuilder description(String description) {
            this.description = description;
            return this;
        }

         public TwsCLCommandBuilder methodName(String methodName) {
            this.methodName = methodName;
            return this;
        }

        /**
         * Appends rather than replaces, so repeated calls accumulate and duplicates are kept. The
         * list is created on first use.
         */
        public TwsCLCommandBuilder option(CLOption option) {
            if (options == null) {
                options = new ArrayList<CLOption>();
            }
            options.add(option);
            return this;
        }

        /**
         * Adds every element of the given collection after any already collected. A null
         * collection makes addAll throw NullPointerException.
         */
        public TwsCLCommandBuilder options(Collection<? extends CLOption> options) {
            if (this.options == null) {
                this.options = new ArrayList<CLOption>();
            }
            this.options.addAll(options);
            return this;
        }

        /**
         * Leaves a list that was never used as null; in either case build() then sees zero
         * options.
         */
        public TwsCLCommandBuilder clearOptions() {
            if (options != null) {
                options.clear();
            }
            return this;
        }

        /**
         * Follows the same accumulate-on-append rule as option(), so the order of calls is the
         * order in which arguments reach the command.
         */
        public TwsCLCommandBuilder argument(String argument) {
            if (arguments == null) {
                arguments = new ArrayList<String>();
            }
            arguments.add(argument);
            return this;
        }

        public TwsCLCommandBuilder arguments(Collection<? extends String> arguments) {
            if (this.arguments == null) {
                this.arguments = new ArrayList<String>();
            }
            this.arguments.addAll(arguments);
            return this;
        }

        public TwsCLCommandBuilder clearArguments() {
            if (arguments != null) {
                arguments.clear();
            }
            return this;
        }

        public TwsCLCommandBuilder requiredOptionChoice(OptionChoice requiredOptionChoice) {
            if (requiredOptionChoices == null) {
                requiredOptionChoices = new ArrayList<OptionChoice>();
            }
            requiredOptionChoices.add(requiredOptionChoice);
            return this;
        }

        public TwsCLCommandBuilder requiredOptionChoices(Collection<? extends OptionChoice> requiredOptionChoices) {
            if (this.requiredOptionChoices == null) {
                this.requiredOptionChoices = new ArrayList<OptionChoice>();
            }
            this.requiredOptionChoices.addAll(requiredOptionChoices);
            return this;
        }

        public TwsCLCommandBuilder clearRequiredOptionChoices() {
            if (requiredOptionChoices != null) {
                requiredOptionChoices.clear();
            }
            return this;
        }

        public TwsCLCommandBuilder handler(Class<? extends CommandProcessor>  handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Each list is copied according to its size: zero or null gives Collections.emptyList(),
         * one gives a singletonList, and more gives an unmodifiable wrapper over a fresh ArrayList
         * copy. For example, after option(a) and option(b) the command receives a read-only [a,
         * b], and a later option(c) on this builder cannot change it. Single fields, including a
         * null name or handler, are passed through unchecked.
         */
        public TwsCLCommand build() {
            List<CLOption> options;
            switch (this.options == null ? 0 : this.options.size()) {
                case 0:
                    options = Collections.emptyList();
                    break;
                case 1:
                    options = Collections.singletonList(this.options.get(0));
                    break;
                default:
                    options = Collections.unmodifiableList(new ArrayList<CLOption>(this.options));
            }

            List<String> arguments;
            switch (this.arguments == null ? 0 : this.arguments.size()) {
                case 0:
                    arguments = Collections.emptyList();
                    break;
                case 1:
                    arguments = Collections.singletonList(this.arguments.get(0));
                    break;
                default:
                    arguments = Collections.unmodifiableList(new ArrayList<String>(this.arguments));
            }

            Collection<OptionChoice> requiredOptionChoices;
            switch (this.requiredOptionChoices == null ? 0 : this.requiredOptionChoices.size()) {
                case 0:
                    requiredOptionChoices = Collections.emptyList();
                    break;
                case 1:
                    requiredOptionChoices = Collections.singletonList(this.requiredOptionChoices.get(0));
                    break;
                default:
                    requiredOptionChoices = Collections.unmodifiableList(new ArrayList<OptionChoice>(this.requiredOptionChoices));
            }

            return new TwsCLCommand(name, command, description, methodName, options, arguments, requiredOptionChoices, handler);
        }

        /**
         * Shows the builder's raw state, so a list that was never added to appears as null rather
         * than [].
         */
        public String toString() {
            return "TwsCLCommand.TwsCLCommandBuilder(name=" + this.name + ", command=" + this.command + ", description=" + this.description + ", methodName=" + this.methodName + ", options=" + this.options + ", arguments=" + this.arguments + ", requiredOptionChoices=" + this.requiredOptionChoices + ", handler=" + this.handler + ")";
        }
    }
}
