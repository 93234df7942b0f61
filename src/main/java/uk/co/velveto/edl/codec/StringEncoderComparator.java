package uk.co.velveto.edl.codec;

import java.util.Comparator;

/**
 * StringEncoder based Comparator. The code is converted as well as the comparation
 * performed using any implementation of {@link StringEncoder}.
 * 
 * @see StringEncoder
 * 
 */
public class StringEncoderComparator implements Comparator {

    private final StringEncoder stringEncoder;

    /**
     * Creates an instance with null StringEncoder
     */
    public StringEncoderComparator() {
        this.stringEncoder = null;
    }

    /**
     * Creates an instance with the StringEncoder
     * @param stringEncoder the StringEncoder used for comparisons
     */
    public StringEncoderComparator(StringEncoder stringEncoder) {
        this.stringEncoder = stringEncoder;
    }
    /**
     * Compares two Objects after encode them.
     * 
     * @see java.util.Comparator#compare(Object, Object)
     */
    @Override
    public int compare(Object o1, Object o2) {
        int compareCode = 0;

        // Both objects are encoded and then the encoded forms are compared, so the encoder must
        // return Comparable values of compatible types.
        try {
            Comparable s1 = (Comparable) this.stringEncoder.encode(o1);
            Comparable s2 = (Comparable) this.stringEncoder.encode(o2);
            // An EncoderException on either object leaves the result at 0, so those objects
            // compare as equal.
            compareCode = s1.compareTo(s2);
        } catch (EncoderException ee) {
        }

        return compareCode;
    }
}
