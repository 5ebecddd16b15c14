/*
 * Contract each loaded extractor implements: test a connection and fetch data.
 */
package com.zaldetra.applications;

import java.util.Properties;

public interface IApplicationExtractor {
	
	boolean testConnection(Properties connectionProperties);
	String getData(Properties connectionProperties, Properties filterProperties, String password);

}
