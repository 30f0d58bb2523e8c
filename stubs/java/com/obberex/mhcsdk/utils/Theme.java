// Stand-in for the maker's SDK (com.obberex.mhcsdk), which no registry serves: the icon texts.
package com.obberex.mhcsdk.utils;

public class Theme {

	/** Placeholder text of the help icon. */
	public static final String HELP_ICON = "?";
}
