/*
 * Checked exception that wraps a non-I/O parsing failure as its cause.
 */
package xtvapps.core;

public class ParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParserException(Throwable cause) {
		super(cause);
	}
}
