/*
 * Ant task that uppercases its string attribute and writes the result to the named project
 * property, doing nothing if either attribute is null or empty.
 */
package net.dorravia.ant;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class ToUpper extends Task {

	private String string;
	private String property;
	
	@Override
	public void execute() throws BuildException {
		if (StringUtils.isEmpty(string) == false) {
			// Uppercasing uses the default locale.
			string = string.toUpperCase();
			if (StringUtils.isEmpty(property) == false) {
				getProject().setProperty(property, string);
			}
		}
		return;
	}

	public void setString(String string) {
		this.string = string;
	}

	public void setProperty(String property) {
		this.property = property;
	}

}
