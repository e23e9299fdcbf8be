/*
 * Defines a command-line command: its name, invoking word, description, method name, options,
 * positional argument names, required option choices and handler class, plus help text built from
 * them. The nested builder collects these values and snapshots them into immutable lists before
 * calling the protected constructor. The constructor indexes every option into a flag map and a
 * name map through addOptionFlags, and lookups go through those maps. The same maps are updated
 * when options are added later, and equals, hashCode and toString cover every field, the derived
 * maps included.
 */
package gov.priretec.pmel.tws.util.cli;

import gov.priretec.pmel.tws.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

/**
 * Instances are mutable after construction, since arguments and options can still be appended and
 * the protected setters can swap whole collections.
 */
public class CLCommand {
    @NonNull
    private String _name;
    @NonNull
    private String _command;
    private String _description;
    private String _methodName;
    private List<CLOption> _options;
    /**
     * Keyed by the strings that CLOption.shortOptionFlag and CLOption.longOptionFlag produce, so
     * one option with both flags has two entries here.
     */
    private Map<String, CLOption> _optionFlagMap;
    /**
     * Keyed by option name; unlike the flag map, a repeated name is not rejected and the later
     * option replaces the earlier one.
     */
    private Map<String, CLOption> _optionNameMap;
    private List<String> _arguments;
    private Collection<OptionChoice> _requiredOptionChoices;
    private Class<? extends CommandProcessor> _handler;
    
    /**
     * Requires a non-null options list, because buildOptionsMap iterates it at once; the builder
     * always passes a list, an empty one when no options were given.
     */
    protected CLCommand(String name, String command, String description, String methodName, 
            List<CLOption> options, List<String> arguments, Collection<OptionChoice> requiredOptionChoices,
            Class<? extends CommandProcessor> handler) {
        
        // A name or command for which StringUtils.emptyOrNull is true is rejected with
        // NullPointerException, so build() fails here when either was never set.
        if ( StringUtils.emptyOrNull(name) ) {
            throw new NullPointerException("name");
        }
        if ( StringUtils.emptyOrNull(command) ) {
            throw new NullPointerException("command");
        }
        _name = name;
        _command = command;
        _description = description;
        _methodName = methodName;
        _options = options;
        _arguments = arguments;
        _requiredOptionChoices = requiredOptionChoices;
        _handler = handler;
        // Must run after _options is assigned, since it reads that field; a flag clash among the
        // given options makes the constructor throw IllegalStateException.
        buildOptionsMap();
    }
    
    /**
     * Starts both maps empty, so the maps reflect only the options passed to the constructor.
     */
    private void buildOptionsMap() {
        _optionFlagMap = new HashMap<>();
        _optionNameMap = new HashMap<>();
        for ( CLOption option : _options ) {
            addOptionFlags(option);
        }
    }
    
    /**
     * For name "list", description "show items", command "ls", arguments ["dir"] and no options,
     * the result is "list  :  show items", a newline, a tab, then "ls [dir] " with a trailing
     * space from the separator before the empty options list.
     */
    public String usageString() {
        return new StringBuilder(_name)
                .append("  :  ")
                .append(_description)
                .append("\n\t")
                .append(_command)
                .append(argumentsList())
                .append(" ")
                .append(optionsList())
                .toString();
    }

    /**
     * Each argument name is wrapped in brackets and preceded by a space; ["a","b"] gives " [a]
     * [b]", and an empty list gives "".
     */
    private String argumentsList() {
        StringBuilder b = new StringBuilder();
        for ( String arg : _arguments ) {
            b.append(" [")
                .append(arg)
                .append("]");
        }
        return b.toString();
    }

    /**
     * Each option contributes a space and its defaultFlag(), in list order.
     */
    private String optionsList() {
        StringBuilder b = new StringBuilder();
        for ( CLOption opt : _options ) {
            b.append(" ")
                .append(opt.defaultFlag());
        }
        return b.toString();
    }
    
    /**
     * Extends usageString with one indented line per option, each built with the same width from
     * CLOptions.getMaxNameLength so all option lines receive one shared value.
     */
    public String usageDetail() {
        StringBuilder b = new StringBuilder(usageString());
        int maxLen = CLOptions.getMaxNameLength(_options);
        if ( !_options.isEmpty() ) {
            b.append("\n  Options:\n");
            for ( CLOption opt : _options ) {
                b.append(new StringBuilder("  ")
                        .append(opt.usageString(maxLen))
                        .toString())
                    .append("\n");
            }
        }
        // Required choices are listed even when there are no options, each on its own line ending
        // in " is required".
        for ( OptionChoice choice : _requiredOptionChoices ) {
            b.append(choice).append(" is required\n");
        }
        return b.toString();
    }

    /**
     * Lists from the builder are Collections.emptyList, singletonList or unmodifiableList, none of
     * which is an ArrayList, so the first add copies into an ArrayList and later adds reuse that
     * copy.
     */
    public void addArgument(String arg) {
        if ( ! _arguments.getClass().equals(ArrayList.class) ) {
            _arguments = new ArrayList<>(_arguments);
        }
        _arguments.add(arg);
    }

    /**
     * Same copy-on-first-write rule as addArgument, then every element of args is appended in
     * iteration order.
     */
    public void addArguments(Collection<String> args) {
        if ( ! _arguments.getClass().equals(ArrayList.class) ) {
            _arguments = new ArrayList<>(_arguments);
        }
        _arguments.addAll(args);
    }

    /**
     * After the list step, addOptionFlags indexes opt, so a flag already used by another option
     * makes this call throw IllegalStateException.
     */
    public void addOption(CLOption opt) {
        if ( ! _options.getClass().equals(HashSet.class) ) {
            _options = new ArrayList<>(_options);
            _options.add(opt);
        }
        addOptionFlags(opt);
    }
    
    /**
     * Map.put returns the option previously stored under the key, so a non-null result means two
     * options share that flag; the new option has already replaced the old one in the map when the
     * exception is thrown.
     */
    private void addOptionFlags(CLOption opt) {
        CLOption exist = null;
        if ( opt.hasShortFlag() )  {
            exist = _optionFlagMap.put(CLOption.shortOptionFlag(opt.flag()), opt);
            if ( exist != null ) {
                throw new IllegalStateException("Command " + _name + " has conflicting short flag options " + opt + ", " + exist);
            }
        }
        // The long flag is checked against the same map as short flags, so a short key and a long
        // key only clash if the helper strings are equal.
        if ( opt.hasLongFlag() ) {
            exist = _optionFlagMap.put(CLOption.longOptionFlag(opt.longFlag()), opt);
            if ( exist != null ) {
                throw new IllegalStateException("Command has conflicting long flag options " + opt + ", " + exist);
            }
        }
        _optionNameMap.put(opt.name(), opt);
    }

    /**
     * Options are added one at a time in order; if one throws, those before it stay added.
     */
    public void addOptions(Collection<CLOption> options) {
        for ( CLOption opt : options ) {
            addOption(opt);
        }
    }
    
    /**
     * Looks up by the given option's name only, so it returns whichever registered option has that
     * name, which may be a different instance.
     */
    public CLOption getOption(CLOption option) {
        return getOptionByName(option.name());
    }
    
    public CLOption getOptionByName(String optionName) {
        return _optionNameMap.get(optionName);
    }

    /**
     * These protected setters replace a collection without rebuilding the maps, so a caller
     * changing options must also supply matching flag and name maps.
     */
    protected CLCommand options(List<CLOption> _options) {
        this._options = _options;
        return this;
    }

    protected CLCommand optionFlagMap(Map<String, CLOption> _optionFlagMap) {
        this._optionFlagMap = _optionFlagMap;
        return this;
    }

    protected CLCommand optionNameMap(Map<String, CLOption> _optionNameMap) {
        this._optionNameMap = _optionNameMap;
        return this;
    }

    @NonNull
    public String name() {
        return _name;
    }

    @NonNull
    public String command() {
        return _command;
    }

    public String description() {
        return _description;
    }

    public String methodName() {
        return _methodName;
    }

    public List<CLOption> options() {
        return _options;
    }

    public Map<String, CLOption> optionFlagMap() {
        return _optionFlagMap;
    }

    public Map<String, CLOption> optionNameMap() {
        return _optionNameMap;
    }

    public List<String> arguments() {
        return _arguments;
    }

    public Collection<OptionChoice> requiredOptionChoices() {
        return _requiredOptionChoices;
    }

    public Class<? extends CommandProcessor> handler() {
        return _handler;
    }

    /**
     * Compares every field including the derived maps, so two commands built from the same values
     * but with different argument or option lists after later adds are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if ( o == this ) {
            return true;
        }
        if ( !(o instanceof CLCommand) ) {
            return false;
        }
        CLCommand other = (CLCommand) o;
        // Calling canEqual on the other object keeps equality symmetric when a subclass overrides
        // canEqual to accept only its own type.
        if ( !other.canEqual(this) ) {
            return false;
        }
        if ( !same(name(), other.name()) ) {
            return false;
        }
        if ( !same(command(), other.command()) ) {
            return false;
        }
        if ( !same(description(), other.description()) ) {
            return false;
        }
        if ( !same(methodName(), other.methodName()) ) {
            return false;
        }
        if ( !same(options(), other.options()) ) {
            return false;
        }
        if ( !same(optionFlagMap(), other.optionFlagMap()) ) {
            return false;
        }
        if ( !same(optionNameMap(), other.optionNameMap()) ) {
            return false;
        }
        if ( !same(arguments(), other.arguments()) ) {
            return false;
        }
        if ( !same(requiredOptionChoices(), other.requiredOptionChoices()) ) {
            return false;
        }
        if ( !same(handler(), other.handler()) ) {
            return false;
        }
        return true;
    }

    // Null-safe equality of two field values.
    private static boolean same(Object mine, Object theirs) {
        return mine == null ? theirs == null : mine.equals(theirs);
    }

    protected boolean canEqual(Object other) {
        return other instanceof CLCommand;
    }

    /**
     * Each field is folded in as result * 59 + hash(field), starting from 1, over the same fields
     * equals compares, so equal commands get equal hashes.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + hash(name());
        result = result * PRIME + hash(command());
        result = result * PRIME + hash(description());
        result = result * PRIME + hash(methodName());
        result = result * PRIME + hash(options());
        result = result * PRIME + hash(optionFlagMap());
        result = result * PRIME + hash(optionNameMap());
        result = result * PRIME + hash(arguments());
        result = result * PRIME + hash(requiredOptionChoices());
        result = result * PRIME + hash(handler());
        return result;
    }

    /**
     * A null field contributes 43 instead of failing on hashCode.
     */
    private static int hash(Object value) {
        return value == null ? 43 : value.hashCode();
    }

    @Override
    public String toString() {
        return "CLCommand(_name=" + name() + ", _command=" + command()
                + ", _description=" + description() + ", _methodName=" + methodName()
                + ", _options=" + options() + ", _optionFlagMap=" + optionFlagMap()
                + ", _optionNameMap=" + optionNameMap() + ", _arguments=" + arguments()
                + ", _requiredOptionChoices=" + requiredOptionChoices() + ", _handler="
                + handler() + ")";
    }
    
    /**
     * Class that provides a <code>Builder</code> for <code>CLCommand</code>.
     */
    public static class CLCommandBuilder {

      private String name;
      private String command;
      private String description;
      private String methodName;
      /**
       * Builder lists stay null until the first add, which build() treats the same as an empty
       * list.
       */
      private ArrayList<CLOption> options;
      private ArrayList<String> arguments;
      private ArrayList<OptionChoice> requiredOptionChoices;
      private Class<? extends CommandProcessor> handler;

      /**
       * Do not use directly.  Use the <code>builder()</code> function
       * defined for the related type.
       */
      CLCommandBuilder() {
    
        super();
      }  // constructor

      public CLCommandBuilder name(String name) {
        this.name = name;
        return this;
      }

      public CLCommandBuilder command(String command) {
        this.command = command;
        return this;
      }

      public CLCommandBuilder description(String description) {
        this.description = description;
        return this;
      }

      public CLCommandBuilder methodName(String methodName) {
        this.methodName = methodName;
        return this;
      }
      
      /**
       * Creates the list lazily; a null option is accepted and stored.
       */
      public CLCommandBuilder option(CLOption option) {
        if (options == null) {
          options = new ArrayList<CLOption>();
        }
        this.options.add(option);
        return this;
      }
      
      /**
       * Unlike the single-value adder, a null collection throws NullPointerException, while null
       * elements inside it are copied as they are.
       */
      public CLCommandBuilder options(Collection<? extends CLOption> options) {
        if (options == null) {
          throw new NullPointerException("options cannot be null");
        }
        if (this.options == null) {
          this.options = new ArrayList<CLOption>();
        }
        this.options.addAll(options);
        return this;
      }
      
      /**
       * Empties the list but keeps it, so build() then yields an empty options list.
       */
      public CLCommandBuilder clearOptions() {
        if (options != null) {
          this.options.clear();
        }
        return this;
      }
    
      /**
       * Same lazy creation as option; arguments keep insertion order, which is the order
       * usageString prints them.
       */
      public CLCommandBuilder argument(String argument) {
        if (arguments == null) {
          arguments = new ArrayList<String>();
        }
        this.arguments.add(argument);
        return this;
      }
      
      public CLCommandBuilder arguments(Collection<? extends String> arguments) {
        if (arguments == null) {
          throw new NullPointerException("arguments cannot be null");
        }
        if (this.arguments == null) {
          this.arguments = new ArrayList<String>();
        }
        this.arguments.addAll(arguments);
        return this;
      }
      
      public CLCommandBuilder clearArguments() {
        if (arguments != null) {
          this.arguments.clear();
        }
        return this;
      }
      
      /**
       * A null choice is stored and later printed as "null is required" by usageDetail.
       */
      public CLCommandBuilder requiredOptionChoice(OptionChoice requiredOptionChoice) {
        if (requiredOptionChoices == null) {
          requiredOptionChoices = new ArrayList<OptionChoice>();
        }
        this.requiredOptionChoices.add(requiredOptionChoice);
        return this;
      }
      
      public CLCommandBuilder requiredOptionChoices(Collection<? extends OptionChoice> requiredOptionChoices) {
        if (requiredOptionChoices == null) {
          throw new NullPointerException("requiredOptionChoices cannot be null");
        }
        if (this.requiredOptionChoices == null) {
          this.requiredOptionChoices = new ArrayList<OptionChoice>();
        }
        this.requiredOptionChoices.addAll(requiredOptionChoices);
        return this;
      }
      
      public CLCommandBuilder clearRequiredOptionChoices() {
        if (requiredOptionChoices != null) {
          this.requiredOptionChoices.clear();
        }
        return this;
      }

      public CLCommandBuilder handler(Class<? extends CommandProcessor> handler) {
        this.handler = handler;
        return this;
      }
      
      /**
       * Each list is snapshotted, so changing the builder after build() does not alter the built
       * command and the builder can be reused.
       */
      public CLCommand build() {
        List<CLOption> options;
        // Zero elements give Collections.emptyList, one gives singletonList, and more give an
        // unmodifiable copy; for example three options are copied into a new ArrayList and
        // wrapped.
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
    
        // Name and command checks happen only here in the constructor, so an incomplete builder
        // fails at build() time, not while values are set.
        return new CLCommand(name, command, description, methodName, options, arguments, requiredOptionChoices, handler);
      }

      @Override
      public String toString() {
        return "CLCommand.CLCommandBuilder(name=" + name + ", command=" + command
            + ", description=" + description + ", methodName=" + methodName
            + ", options=" + options + ", arguments=" + arguments
            + ", requiredOptionChoices=" + requiredOptionChoices + ", handler=" + handler + ")";
      }
    }
    /**
     * Static factory function used to return builder object for 
     * an instance of this type.
     *
     * @return a builder object for an instance of this type.
     */
    public static CLCommandBuilder builder() {
      // Each call returns a new builder with every field unset.
      return new CLCommandBuilder();
    }  // builder()

}
