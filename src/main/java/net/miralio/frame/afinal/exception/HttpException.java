/*
 * AfinalException subtype that adds only a fixed serialVersionUID.
 */
package net.miralio.frame.afinal.exception;

public class HttpException extends AfinalException {

	private static final long serialVersionUID = 1L;
}
