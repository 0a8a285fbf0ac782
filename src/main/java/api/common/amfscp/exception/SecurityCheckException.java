package api.common.amfscp.exception;

/**
 * Thrown by the security check. The message is already user text.
 */
public class SecurityCheckException extends CommonException {

	private static final long serialVersionUID = 1L;

	public SecurityCheckException(String errorCodeMessage) {
		super(errorCodeMessage);
	}
}
