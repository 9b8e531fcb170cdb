package unsw.cse.mica.util;

/*
    Implementation of Base64 encoding.
*/

public class Base64 {


/**************** encode **************/


static char[] encodings;
static byte[] decodings;

static {

	encodings = new char[64];

	int i = 0;
	for (char c = 'A'; c <= 'Z'; c++) encodings[i++] = c;
	for (char c = 'a'; c <= 'z'; c++) encodings[i++] = c;
	for (char c = '0'; c <= '9'; c++) encodings[i++] = c;	
	encodings[i++] = '+';
	encodings[i++] = '/';

	// Reverse lookup indexed by char. -1 marks characters outside the alphabet, including the pad.
	decodings = new byte[Character.MAX_VALUE + 1];
	for (int j = 0; j < decodings.length; j++) decodings[j] = -1;
	for (int j = 0; j < encodings.length; j++) 
		decodings[encodings[j]] = (byte) j;
}


static final char pad = '=';


static int ENCODE_MASK_1  = 0xFC;  // 1111 1100
static int ENCODE_MASK_2A = 0x03;  // 0000 0011
static int ENCODE_MASK_2B = 0xF0;  // 1111 0000
static int ENCODE_MASK_3A = 0x0F;  // 0000 1111
static int ENCODE_MASK_3B = 0xC0;  // 1100 0000
static int ENCODE_MASK_4  = 0x3F;  // 0011 1111

static int DECODE_MASK_1B = 0x30;
static int DECODE_MASK_2A = 0x0F;
static int DECODE_MASK_2B = 0x3C;
static int DECODE_MASK_3A = 0x03;

static void getDesired(int[] desired, int m1, int m2, int m3) {

	// Java bytes are signed; adding 256 maps -1 back to 255.
	if (m1 < 0) m1 += 256;
	if (m2 < 0) m2 += 256;
	if (m3 < 0) m3 += 256;

	// Splits 24 bits into four 6-bit indices: 77, 97, 110 ("Man") give 19, 22, 5, 46, which is
	// "TWFu".
	desired[0] = m1 / 4;
	desired[1] = (m1 % 4) * 16 + m2 / 16;
	desired[2] = (m2 % 16) * 4 + m3 / 64;
	desired[3] = m3 % 64;
}



    /**
     * Encode a full byte array in Base64.  
     * (See also alternative version with arguments offset and length.)
     * 
     * @param  m Message to be encoded.
     * @return Base64-encoded char[].
     * @see #encode(byte[],int,int)
     */

public static char[] encode(byte[] m) {
	
	return encode(m, 0, m.length);
}


/**
     *
     * Encode a part of byte array in Base64.  
     *
     * @param  m      Message to be encoded.
     * @param  offset Offset of the byte-array.
     * @param  length Number of elements in the byte-array
     * @return Base64-encoded char[].
     * @exception IllegalArgumentException
     * if negative array index.
     */

public static char[] encode(byte[] m, int offset, int length) {

	if (offset < 0 || length < 0 || offset + length > m.length)
		throw new IllegalArgumentException();

	// karma is the number of bytes missing from the last group of three: length 4 gives 2, 5 gives
	// 1, 6 gives 0.
	int karma = 3 - (length % 3);
	if (karma == 3) karma = 0;
	
	int length2 = 4 * ((length + karma) / 3);
	char[] ret = new char[length2];
	
	int i = offset;
	int j = 0;
	// Stops before the trailing partial group, whose size is (3 - karma) % 3: karma 2 leaves 1
	// byte, karma 1 leaves 2.
	int cutoff = length + offset - ((3 - karma) % 3);
	while (i < cutoff) {
		int[] desired = new int[4];
		getDesired(desired, m[i], m[i+1], m[i+2]);
		ret[j] = encodings[desired[0]];
		ret[j+1] = encodings[desired[1]];
		ret[j+2] = encodings[desired[2]];
		ret[j+3] = encodings[desired[3]];
		i += 3;
		j += 4;
	}
	
	if (karma > 0) {
		
		// Masking the promoted int drops the sign extension of a negative byte.
		int d1 = m[i] & ENCODE_MASK_1;
		d1 = d1 >>> 2;
		ret[j] = encodings[d1]; 
	
		int d2 = m[i] & ENCODE_MASK_2A; 
		d2 = d2 << 4; // d2 left-shifted, no b31 b30 b29 b28

		// One leftover byte yields two characters and two pads. Two leftover bytes yield three
		// characters and one pad.
		if (karma == 2) {
			ret[j+1] = encodings[d2];
			ret[j+2] = pad;
			ret[j+3] = pad;
		} else {
			d2 = d2 | ((m[i+1] & ENCODE_MASK_2B) >>> 4);
			int d3 = m[i+1] & ENCODE_MASK_3A;
			d3 = d3 << 2; // d3 left-shifted, no b31 b30	
			ret[j+1] = encodings[d2];
			ret[j+2] = encodings[d3];
			ret[j+3] = pad;
		}
	}

	return ret;
}



/**********  decode *************/

	    /**
	     * Decode a full character array from Base64 to a byte[].
	     * (see also alternative version with arguments offset and length)
	     *
	     * @param  c Message to be decoded.
	     * @return Decoded byte[] array.
	     * @exception CorruptedDataException
	     * @see #decode(char[],int,int)
	     */

public static byte[] decode(char[] c) throws CorruptedDataException {

	return decode(c, 0, c.length);
}


	    /**
	     * Decode a part of a character array from Base64 to a byte[].
	     *
	     * @param  c Message to be decoded.
	     * @param  offset Offset.
	     * @param  length Number of elements in the char-array.
	     * @return Decoded byte[] array.
	     * @exception CorruptedDataException
	     * @exception IllegalArgumentException
	     */

    public static byte[] decode(char[] c, int offset, int length) throws CorruptedDataException {

	if (offset < 0 || length < 0 || offset + length > c.length)
		throw new IllegalArgumentException();

	// Trailing pads are dropped before sizing; a pad anywhere else fails the lookup below.
	int b = offset + length - 1;
	while (b >= offset && c[b] == pad) {
		b--;
		length--;
	} // length = actual length (minus pad)
	

	// Each 4 chars give 3 bytes, and a remainder of 2 or 3 chars gives 1 or 2 bytes. A remainder
	// of 1 holds only 6 bits and cannot form a byte. Example: 6 chars give 4 bytes.
	int length2 = 3*(length / 4);
	int karma = length % 4;
	if (karma == 1) throw new CorruptedDataException(); 
	if (karma != 0) length2 += (karma-1); 
	byte[] ret = new byte[length2];
	
	int r = offset + length - karma;
	int i = offset;
	int j = 0;
	while (i < r) {
		byte c1 = decodings[c[i]];
		byte c2 = decodings[c[i+1]];
		byte c3 = decodings[c[i+2]];
		byte c4 = decodings[c[i+3]];

		if (c1 == -1)
			throw new CorruptedDataException(c[i]);
		if (c2 == -1)
			throw new CorruptedDataException(c[i+1]);
		if (c3 == -1)
			throw new CorruptedDataException(c[i+2]);
		if (c4 == -1)
			throw new CorruptedDataException(c[i+3]);	
	
		ret[j] = (byte) ((c1 << 2) | (c2 & DECODE_MASK_1B) >>> 4);
		ret[j+1] = (byte) ((c2 & DECODE_MASK_2A) << 4 | (c3 & DECODE_MASK_2B) >>> 2);
		// c4 is already in 0..63, so it needs no mask.
		ret[j+2] = (byte) ((c3 & DECODE_MASK_3A) << 6 | c4);	
		
		i += 4;
		j += 3;
	}

	if (karma > 0) {
		byte c1 = decodings[c[i]];
		byte c2 = decodings[c[i+1]];
		
		if (c1 == -1)
			throw new CorruptedDataException(c[i]);
		if (c2 == -1)
			throw new CorruptedDataException(c[i+1]);	
		ret[j] = (byte) ((c1 << 2) | (c2 & DECODE_MASK_1B) >>> 4);
			
		if (karma == 3) {
			byte c3 = decodings[c[i+2]];
			if (c3 == -1)
				throw new CorruptedDataException(c[i+2]);
			ret[j+1] = (byte) ((c2 & DECODE_MASK_2A) << 4 | (c3 & DECODE_MASK_2B) >>> 2);
		}	
	}

	return ret;
}





public static class CorruptedDataException extends Exception {
	public CorruptedDataException() {
		super();
	}

	public CorruptedDataException(char c) {
		super("" + c);
	}

	public CorruptedDataException(String message) {
		super(message);
	}

	public CorruptedDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public CorruptedDataException(Throwable cause) {
		super(cause);
	}
}  // end of CorruptedDataException inner class.

}
