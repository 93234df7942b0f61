package uk.co.velveto.edl.codec;

/**
 * Provides the highest level of abstraction for Encoders.
 * 
 * This is the sister interface of {@link Decoder}.  All Encoders override 
 * the encode method.
 * 
 * Allows a user to pass a generic Object to any Encoder.
 * 
 */
public interface Encoder {

	/**
	 * Encodes an Object into the same base.
	 * @param source Object to encode
	 * @return encoded Object
	 * @throws EncoderException throws EncoderException
	 */
	public abstract Object encode(Object source) throws EncoderException;
}
