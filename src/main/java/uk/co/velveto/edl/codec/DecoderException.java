package uk.co.velveto.edl.codec;

/**
 * Thrown by a Decoder that cannot decode the value it was given.
 */
public class DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public DecoderException(String message) {
		super(message);
	}
}
