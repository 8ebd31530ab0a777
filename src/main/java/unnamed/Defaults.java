/*
 * Exposes two shared default settings options, each aliasing an Options constant.
 */
package unnamed;

/**
 * Shared default options.
 */
public abstract class Defaults {

	public static final Settings.Option defaultX = Options.OPTION_X;
	public static final Settings.Option defaultV = Options.OPTION_V;

	
}
