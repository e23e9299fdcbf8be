/*
 * Pairs a group of options with an alternate group that can stand in for it, each group a
 * collection of CLOption. The builder collects options into lists it creates on first use, and
 * build() turns them into read-only lists that later builder calls cannot change. equals and
 * hashCode compare both collections by value, and canEqual keeps equality symmetric with
 * subclasses.
 */
package gov.priretec.pmel.tws.util.cli;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A grouping of options used either in combination (with different values) or in the alternative to one another.
 *
 */
public class OptionChoice {
	@Override
	public String toString() {
		// Prints names joined by " and " inside each bracket, e.g. options a, b and alternate c
		// give "* Either [ a and b ] OR [ c ]".
		StringBuilder b = new StringBuilder("* Either ").append("[ ");
		String and = "";
		for (CLOption opt : _options) {
			b.append(and).append(opt.name());
			and = " and ";
		}
		b.append(" ] OR [ ");
		and = "";
		for (CLOption opt : _alternateOptions) {
			b.append(and).append(opt.name());
			and = " and ";
		}
		b.append(" ]");
		return b.toString();
	}

	private Collection<CLOption> _options;
	private Collection<CLOption> _alternateOptions;

	/**
	 * Keeps the given collections as they are, so a mutable collection passed here stays shared
	 * with the caller; the builder passes only read-only lists.
	 */
	public OptionChoice(Collection<CLOption> options, Collection<CLOption> alternateOptions) {
		_options = options;
		_alternateOptions = alternateOptions;
	}

	public static OptionChoiceBuilder builder() {
		return new OptionChoiceBuilder();
	}

	public Collection<CLOption> options() {
		return _options;
	}

	public Collection<CLOption> alternateOptions() {
		return _alternateOptions;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof OptionChoice)) {
			return false;
		}
		OptionChoice other = (OptionChoice) o;
		// A subclass that overrides canEqual can refuse to equal a plain OptionChoice, so
		// a.equals(b) and b.equals(a) agree.
		if (!other.canEqual(this)) {
			return false;
		}
		Object thisOptions = options();
		Object otherOptions = other.options();
		// Null-safe: two null collections count as equal, and non-null ones use the collections'
		// own equals.
		if (thisOptions == null ? otherOptions != null : !thisOptions.equals(otherOptions)) {
			return false;
		}
		Object thisAlternateOptions = alternateOptions();
		Object otherAlternateOptions = other.alternateOptions();
		if (thisAlternateOptions == null ? otherAlternateOptions != null
				: !thisAlternateOptions.equals(otherAlternateOptions)) {
			return false;
		}
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof OptionChoice;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		Object options = options();
		// A null collection counts as 43, so with both null the hash is (1*59+43)*59+43 = 6061.
		result = result * PRIME + (options == null ? 43 : options.hashCode());
		Object alternateOptions = alternateOptions();
		result = result * PRIME + (alternateOptions == null ? 43 : alternateOptions.hashCode());
		return result;
	}

	public static class OptionChoiceBuilder {
		private ArrayList<CLOption> options;
		private ArrayList<CLOption> alternateOptions;

		OptionChoiceBuilder() {}

		/**
		 * Creates the list on first use and keeps duplicates.
		 */
		public OptionChoiceBuilder option(CLOption option) {
			if (options == null) {
				options = new ArrayList<>();
			}
			options.add(option);
			return this;
		}

		/**
		 * addAll on a null collection throws NullPointerException.
		 */
		public OptionChoiceBuilder options(Collection<? extends CLOption> options) {
			if (this.options == null) {
				this.options = new ArrayList<>();
			}
			this.options.addAll(options);
			return this;
		}

		/**
		 * Leaves an empty list in place, so build() then gives the same empty result as a builder
		 * that was never given options.
		 */
		public OptionChoiceBuilder clearOptions() {
			if (options != null) {
				options.clear();
			}
			return this;
		}

		public OptionChoiceBuilder alternateOption(CLOption alternateOption) {
			if (alternateOptions == null) {
				alternateOptions = new ArrayList<>();
			}
			alternateOptions.add(alternateOption);
			return this;
		}

		public OptionChoiceBuilder alternateOptions(Collection<? extends CLOption> alternateOptions) {
			if (this.alternateOptions == null) {
				this.alternateOptions = new ArrayList<>();
			}
			this.alternateOptions.addAll(alternateOptions);
			return this;
		}

		public OptionChoiceBuilder clearAlternateOptions() {
			if (alternateOptions != null) {
				alternateOptions.clear();
			}
			return this;
		}

		public OptionChoice build() {
			Collection<CLOption> options;
			// An unset or empty list becomes the shared empty list, one element becomes a
			// singleton, and more are copied into a read-only list, so later builder calls leave
			// the built instance unchanged.
			switch (this.options == null ? 0 : this.options.size()) {
				case 0:
					options = Collections.emptyList();
					break;
				case 1:
					options = Collections.singletonList(this.options.get(0));
					break;
				default:
					options = Collections.unmodifiableList(new ArrayList<>(this.options));
					break;
			}
			Collection<CLOption> alternateOptions;
			switch (this.alternateOptions == null ? 0 : this.alternateOptions.size()) {
				case 0:
					alternateOptions = Collections.emptyList();
					break;
				case 1:
					alternateOptions = Collections.singletonList(this.alternateOptions.get(0));
					break;
				default:
					alternateOptions = Collections.unmodifiableList(new ArrayList<>(this.alternateOptions));
					break;
			}
			return new OptionChoice(options, alternateOptions);
		}

		@Override
		public String toString() {
			// Prints the working lists as they are, so a group never added to shows as null.
			return "OptionChoice.OptionChoiceBuilder(options=" + options
					+ ", alternateOptions=" + alternateOptions + ")";
		}
	}
}
