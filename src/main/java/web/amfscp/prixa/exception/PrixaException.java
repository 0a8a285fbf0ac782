/*
 * Gives this module its own CommonException subtype, so its errors can be told apart.
 * GetAdmedikaWebResource sends a PrixaException's message to the client unchanged, while it looks
 * up the message of other CommonExceptions as a language key.
 */
package web.amfscp.prixa.exception;

import api.common.amfscp.exception.CommonException;

public class PrixaException extends CommonException {

	private static final long serialVersionUID = 1L;

	public PrixaException(String errorCodeMessage) {
		super(errorCodeMessage);
	}

	public PrixaException(int status, String errorCodeMessage) {
		super(status, errorCodeMessage);
	}

	public PrixaException(String errorCodeMessage, String[] params) {
		super(errorCodeMessage, params);
	}

	public PrixaException(int status, String errorCodeMessage, String[] params) {
		super(status, errorCodeMessage, params);
	}
}
