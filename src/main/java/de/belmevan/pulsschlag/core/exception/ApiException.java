/*
 * A checked exception carrying a server error message and an int code. The one-argument
 * constructor delegates with code 0, so getCode returns 0 when no code was given.
 */
package de.belmevan.pulsschlag.core.exception;

/**
 * An error reported by the server, with its error code (see the codes in Defaults; 0 if none).
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	public ApiException(String message) {
		this(message, 0);
	}

	public ApiException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
