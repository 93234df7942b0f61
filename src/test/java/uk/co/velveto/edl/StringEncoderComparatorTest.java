/*
 * Checks that StringEncoderComparator orders strings by what its encoder returns, and that a value
 * whose encoding throws compares equal to anything, in either argument position.
 */
package uk.co.velveto.edl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.co.velveto.edl.codec.EncoderException;
import uk.co.velveto.edl.codec.StringEncoder;
import uk.co.velveto.edl.codec.StringEncoderComparator;

/** Job 21: comparing values by their encoded form. */
public class StringEncoderComparatorTest {

	/** A caller's encoder: the length of the value, as digits; "bad" cannot be encoded. */
	private static final StringEncoder LENGTH = new StringEncoder() {
		// The encoding is the length as digits, so "ccc", "a" and "bb" become "3", "1" and "2",
		// and "abc" and "xyz" both become "3".
		public String encode(String s) throws EncoderException {
			if (s.equals("bad"))
				throw new EncoderException("cannot encode " + s);
			return String.valueOf(s.length());
		}

		public Object encode(Object o) throws EncoderException {
			return encode((String) o);
		}
	};

	@SuppressWarnings("unchecked")
	@Test
	public void ordersByEncodedFormAndTreatsFailuresAsEqual() {
		StringEncoderComparator byLength = new StringEncoderComparator(LENGTH);
		List<String> words = new ArrayList<>(Arrays.asList("ccc", "a", "bb"));
		words.sort(byLength);
		assertEquals(Arrays.asList("a", "bb", "ccc"), words);
		// Different strings with the same encoded form compare as 0.
		assertEquals(0, byLength.compare("abc", "xyz"));
		assertEquals(0, byLength.compare("bad", "a"));
		assertEquals(0, byLength.compare("a", "bad"));
	}
}
