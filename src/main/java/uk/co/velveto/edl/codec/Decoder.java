package uk.co.velveto.edl.codec;

/**
 * Provides the highest level of abstraction for Decoders.
 * 
 * This is the sister interface of {@link Encoder}.  All
 * Decoders implement this common generic interface.
 * 
 * Allows a user to pass a generic Object to any Decoder.
 * 
 */
public interface Decoder {

	/**
	 * Decodes a "raw" Object into the same base.
	 * @param source Object to decode
	 * @return decoded Object
	 * @throws DecoderException throws DecoderException
	 */
	public abstract Object decode(Object source) throws DecoderException;
}
