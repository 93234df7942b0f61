package uk.co.velveto.edl.codec;

/**
 * Provides the highest level of abstraction for Decoders.
 * 
 * This is the sister interface of {@link BinaryEncoder}.  All
 * Binary Decoders implement this common generic interface.
 * 
 * Allows a user to pass a generic byte array to any Binary Decoder.
 * 
 */

public interface BinaryDecoder extends Decoder {

    /**
	 * Decodes a byte array to a byte array 
	 * @param pArray a byte array to decode
	 * @return the decoded byte array
	 * @throws DecoderException throws DecoderException
     */
	public abstract byte[] decode(byte[] pArray) throws DecoderException;
}
