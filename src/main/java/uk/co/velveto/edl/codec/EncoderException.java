package uk.co.velveto.edl.codec;

/**
 * Thrown by an Encoder that cannot encode the value it was given.
 */
public class EncoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncoderException(String message) {
		super(message);
	}
}
