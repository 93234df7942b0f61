package uk.co.velveto.edl.codec;

/**
 * Provides the highest level of abstraction for Decoders.
 * 
 * This is the sister interface of {@link StringEncoder}.  All
 * String Decoders implement this common generic interface.
 * 
 * Allows a user to pass a generic String to any Decoder.
 * 
 */
public interface StringDecoder extends Decoder {

	/**
	 * Decodes a String to a String 
	 * @param pArray a String to decode
	 * @return the decoded string
	 * @throws DecoderException throws DecoderException
	 */
	public abstract String decode(String pArray) throws DecoderException;
}
