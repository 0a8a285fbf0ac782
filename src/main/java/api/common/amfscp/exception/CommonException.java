package api.common.amfscp.exception;

/**
 * A failure whose message is a Language.properties key or a text that is shown as it is. The
 * callers read only the message, so a status or message arguments given are not kept.
 */
public class CommonException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommonException(String errorCodeMessage) {
		super(errorCodeMessage);
	}

	public CommonException(int status, String errorCodeMessage) {
		super(errorCodeMessage);
	}

	public CommonException(String errorCodeMessage, String[] params) {
		super(errorCodeMessage);
	}

	public CommonException(int status, String errorCodeMessage, String[] params) {
		super(errorCodeMessage);
	}
}
