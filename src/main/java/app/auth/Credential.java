/*
 * Holds a named credential and an enabled flag, which defaults to true. getValue passes the stored
 * text through VariableResolver on every call with a null ResultSink.
 */
package app.auth;

import app.http.VariableResolver;

public class Credential {
	private String value;
	private boolean enabled = true;
	private String name;

	public Credential(String name, String value){
		this.value = value;
		this.name = name;
	}
	
	public Credential(String name, String value, boolean enabled){
		this.value = value;
		this.enabled = enabled;
		this.name = name;
	}
	
	public String getValue() {
		return VariableResolver.resolve(value, null);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getName() {
		return name;
	}
}
