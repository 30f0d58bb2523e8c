// Stand-in for the maker's SDK (com.obberex.mhcsdk), which no registry serves: a request field.
package com.obberex.mhcsdk;

public class NameValuePair {

	private final String name, value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
