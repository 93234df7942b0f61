package uk.co.velveto.edl.codec;

/**
 * Provides the highest level of abstraction for Encoders.
 * 
 * This is the sister interface of {@link StringDecoder}.  All Encoders override
 * the encode method, and implement this common generic interface.
 * 
 * Allows a user to pass a generic String to any Encoder.
 * 
 */
public interface StringEncoder extends Encoder {

	/**
	 * Encodes a String to a String 
	 * @param pArray a String to encode
	 * @return the encoded String
	 * @throws EncoderException throws EncoderException
	 */
	public abstract String encode(String pArray) throws EncoderException;

}
