package valnonix.apps.libcommon.adblock.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import valnonix.apps.libcommon.serial.StreamWritable;

/**
 * This is used to make a quick check on whether a String can possibly match
 * a certain filter rule pattern or not
 * Only chars that may appear in URLs are included (and that are interesting for this check)
 * The quick check is done by logical AND finger print of the String to the finger print of the filter rule pattern:
 *   if printing = printing & rulePrint  => means that if at least one char of the rule pattern fingerprint 
 *   is missing in the string then can not match
 * 
 */
public final class FingerPrint implements StreamWritable {

	private long bits = 0;
	
	private FingerPrint(long bits) {
		this.bits = bits;
	}

	public FingerPrint(String str) {
		addText(str);
	}

	public FingerPrint(List<FilterPattern> matchData) {
		addData(matchData);
	}

	/**
	 * True when every bit set in other is also set here, so a rule print of 0 is contained by any
	 * string.
	 */
	public final boolean contains(FingerPrint other) {
		return (bits & other.bits) == other.bits;
	}

	private void addData(List<FilterPattern> matchData) {
		for(FilterPattern data : matchData) {
			addText(data.pattern);
		}
	}

	private void addText(String txt) {
		for(int i = 0; i < txt.length(); i++) {
			final int pos = charToBit(txt.charAt(i));
            // Chars outside the mapped set are skipped, so they never rule a string out.
            if(pos != -1) {
                bits |= 1L<<pos;
            }
        }
	}

	@Override
	public final String toString() {
        final StringBuilder builder = new StringBuilder(64);
        // Pads with leading zeros so the output is always 64 binary digits; when bits is 0 this
        // loop alone gives 64 zeros and toBinaryString adds one more.
        for (int i=0; i<Long.numberOfLeadingZeros(bits); i++)
        	builder.append('0');
        
        builder.append(Long.toBinaryString(bits));
		return "fingerPrint: " + builder;
	}


    @Override
    public final boolean equals(Object obj) {	
    	if (this == obj)
    		return true;

    	if ((obj == null) || (getClass() != obj.getClass()))
    		return false;

    	final FingerPrint other = (FingerPrint) obj;
    	return bits == other.bits;
    }

    @Override
    public final int hashCode() {
    	// Uses only the low 32 bits, so prints differing only in upper bits share a hash.
    	return (int)bits;
	}

    @Override
	public final void writeTo(DataOutputStream os) throws IOException {
		os.writeLong(bits);
	}

	public static FingerPrint read(DataInputStream is) throws IOException {
		return new FingerPrint(is.readLong());
	}

	
	/**
	 * Maps a char to one of 64 bit positions: a-z 0..25, A-Z 26..51, 0-9 52..61, '_' 62, '-' 63;
	 * other chars return -1 and add nothing. Example: "a-Z" sets bits 0, 63 and 51.
	 */
	private static int charToBit(char c) {
		if (c >= 'a' && c <= 'z')
			return c - 'a' + 0;
		else if (c >= 'A' && c <= 'Z')
			return c - 'A' + 26;
		else if (c >= '0' && c <= '9')
			return c - '0' + 52;
		else if (c == '_' || c == '-')
			return (c == '_' ? 0 : 1) + 62;
		else
			return -1;
	}
}
