package api.common.amfscp.exception;

/**
 * A failure whose message is a Language.properties key or a text that is shown as it is. The
 * status and the message arguments are kept for the callers that give them.
 */
public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;
	private final String[] params;

	public CommonException(String errorCodeMessage) {
		this(0, errorCodeMessage, null);
	}

	public CommonException(int status, String errorCodeMessage) {
		this(status, errorCodeMessage, null);
	}

	public CommonException(String errorCodeMessage, String[] params) {
		this(0, errorCodeMessage, params);
	}

	public CommonException(int status, String errorCodeMessage, String[] params) {
		super(errorCodeMessage);
		this.status = status;
		this.params = params;
	}
}
