/*
 * Checked exception whose getMessage always returns one fixed text.
 */
package com.zaldetra.applications.exceptions;

public class ApplicationException extends Exception  {
	private static final long serialVersionUID = 1L;

	@Override
	 public String getMessage() {
		 return "Todo Application Exception";
	 }
}
