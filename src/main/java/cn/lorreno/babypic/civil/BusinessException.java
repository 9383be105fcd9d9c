package cn.lorreno.babypic.civil;

/** A failed server call, handed to the caller's handler as msg.obj; the message is the text to show. */
public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}
