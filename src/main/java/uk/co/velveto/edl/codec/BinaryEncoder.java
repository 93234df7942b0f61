package uk.co.velveto.edl.codec;

/**
 * Provides the highest level of abstraction for Encoders.
 * 
 * Allows a user to pass a generic byte array to any BinaryEncoder.
 * 
 */
public interface BinaryEncoder extends Encoder {

	/**
	 * Encodes a byte array to a byte array 
	 * @param pArray a byte array to encode
	 * @return the encoded byte array
	 * @throws EncoderException throws EncoderException
	 */
	public abstract byte[] encode(byte[] pArray) throws EncoderException;

}
