package net.miralio.frame.afinal.exception;

public class AfinalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AfinalException() {
		super();
	}

	public AfinalException(String msg) {
		super(msg);
	}
}
