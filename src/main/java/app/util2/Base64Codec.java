package app.util2;

public abstract class Base64Codec {

    /**
     * Decodes a Base64 string into bytes.
     *
     * @param base64Input Source String containing the Base64 character data.
     *
     * @return An array containing the decoded value
     * or null if the string is not a valid base 64.
     */
    public static byte[] decode(final String base64Input) {
        if (base64Input == null) {
            return null;
        }

        final char[] inputData = base64Input.toCharArray();
        final int inputDataLength = stripWhitespace(inputData);

        if ((inputDataLength % 4) != 0) {  // Input char length must be divisible by 4
            return null;
        }
        final int numberQuanta = inputDataLength / 4;
        if (numberQuanta == 0) {
            return new byte[0];
        }

        final byte[] decodedByteArray = new byte[3 * numberQuanta];  //Output array will be 3/4 the size of the input buffer
        int inputDataLimit = inputDataLength - 4;   //Loop through the inputs in normal chunks, except the last one.

        byte inByte3 = 0, inByte4 = 0;
        int inputCharIndex = 0;    //inputCharIndex is the index of the quantum start.
        int outputCharIndex = 0;    //outputCharIndex is the index of the output byte.

        for (; inputCharIndex < inputDataLimit; inputCharIndex += 4, outputCharIndex += 3) {

            final char base64InputChar1 = inputData[inputCharIndex];
            if (!isBase64Char(base64InputChar1)) {  // inputChar1 is invalid number
                return null;
            }

            final char base64InputChar2 = inputData[inputCharIndex + 1];
            if (!isBase64Char(base64InputChar2)) {  // inputChar2 is invalid number
                return null;
            }

            final char base64InputChar3 = inputData[inputCharIndex + 2];
            if (!isBase64Char(base64InputChar3)) {  // inputChar3 is invalid number
                return null;
            }

            final char base64InputChar4 = inputData[inputCharIndex + 3];
            if (!isBase64Char(base64InputChar4)) {  // inputChar4 is invalid number
                return null;
            }

            inByte3 = DECODE_TABLE[base64InputChar1];
            inByte4 = DECODE_TABLE[base64InputChar2];
            byte inByte5 = DECODE_TABLE[base64InputChar3];
            byte inByte6 = DECODE_TABLE[base64InputChar4];

            decodedByteArray[outputCharIndex] = (byte) ((inByte3 << 2) | (inByte4 >> 4));   // first byte
            decodedByteArray[outputCharIndex + 1] = (byte) ((((inByte4 & 0xf) << 4) | (((inByte5 >> 2) & 0xf))));  // second byte
            decodedByteArray[outputCharIndex + 2] = (byte) (inByte6 | inByte5 << 6);  // third byte
        }


        // Handle the final quantum

        final char base64InputChar1 = inputData[inputCharIndex];    //inputCharIndex is the index of the final quantum start.

        if (!isBase64Char(base64InputChar1)) {  // inputChar1 is invalid
            return null;
        }

        final char base64InputChar2 = inputData[inputCharIndex + 1];

        if (!isBase64Char(base64InputChar2)) {  // inputChar2 is invalid
            return null;
        }

        inByte3 = DECODE_TABLE[base64InputChar1];
        inByte4 = DECODE_TABLE[base64InputChar2];

        final char base64InputChar3 = inputData[inputCharIndex + 2];
        final char base64InputChar4 = inputData[inputCharIndex + 3];

        if (isBase64Char(base64InputChar3) && isBase64Char(base64InputChar4)) { // if both inputChar3 and 4 are valid
            byte inByte5 = DECODE_TABLE[base64InputChar3];
            byte inByte6 = DECODE_TABLE[base64InputChar4];
            decodedByteArray[outputCharIndex++] = (byte) ((inByte3 << 2) | (inByte4 >> 4));          // first byte
            decodedByteArray[outputCharIndex++] = (byte) ((((inByte4 & 0xf) << 4) | (((inByte5 >> 2) & 0xf))));  // second byte
            decodedByteArray[outputCharIndex] = (byte) (inByte6 | ((inByte5 << 6)));           // third byte
            return decodedByteArray;
        }

        if (!isPadChar(base64InputChar3) && !isPadChar(base64InputChar4)) {      // Only  inputChar1 and inputChar2 chars are valid
            return null;
        }

        if (isPadChar(base64InputChar3) && isPadChar(base64InputChar4)) {   // No encoded source data in the final quantum

            if ((inByte4 & 0xf) != 0) {         //making sure that low order bits of second byte are zero
                return null;
            }

            final byte[] tempBuffer = new byte[3 * (numberQuanta - 1) + 1];     //Copy decodedByteArray into the return buffer
            System.arraycopy(decodedByteArray, 0, tempBuffer, 0, 3 * (numberQuanta - 1));
            tempBuffer[outputCharIndex] = (byte) ((inByte3 << 2) + (inByte4 >> 4)); //Add first byte

            return tempBuffer;
        }

        if (!isBase64Char(base64InputChar3) || !isPadChar(base64InputChar4)) {     //last inputChar must be a pad character
            return null;
        }


        byte inByte5 = DECODE_TABLE[base64InputChar3];

        if ((inByte5 & 0x3) != 0) {               //making sure that low order bits of third byte are zero
            return null;
        }


        final byte[] lastQuantumByteArray = new byte[3 * (numberQuanta - 1) + 2];    //Output array length must account for final quantum

        System.arraycopy(decodedByteArray, 0, lastQuantumByteArray, 0, 3 * (numberQuanta - 1));  //Copy decodedByteArray into the return buffer

        lastQuantumByteArray[outputCharIndex++] = (byte) ((inByte3 << 2) | (inByte4 >> 4));           //add the first byte from the final quantum

        lastQuantumByteArray[outputCharIndex] = (byte) (((inByte4 & 0xf) << 4) | ((inByte5 >> 2) & 0xf));         //add the second byte from the final quantum

        return lastQuantumByteArray;
    }

    /**
     * Encode as Base64 without line breaks
     *
     * @param input byte array to encode
     *
     * @return The Base64 encoding of input
     */
    public static String encode(final byte[] input) {
        return encode(input, input.length);
    }


    /**
     * Encode as Base64 without line breaks.
     *
     * @param input       Byte array to encode
     * @param inputLength Number of bytes to use from the input data buffer
     *
     * @return The Base64 encoding
     * or null if the input byte array is null
     */
    public static String encode(final byte[] input,final int inputLength) {

        if (input == null)  {
            return null;
        }

        final int inputBitCount = inputLength * 8;


        if (inputBitCount == 0) {
            return "";
        }

        final int remainingInputBits = inputBitCount % 24;
        final int inputQuantaCount = (inputBitCount / 24) + (remainingInputBits != 0 ? 1 : 0);

        final int fullLineCount = (inputQuantaCount - 1) / 19;  //Number of full lines outputed to the return buffer
        final char[] encodedCharArray = new char[4 * inputQuantaCount + fullLineCount + 1];

        int outputCharArrayIndex = 0, inputDataIndex = 0;

        byte inByte1, inByte2, inByte3;
        byte inByte3_1, inByte2_1, inByte1_1, inByte3_2;

        for (int lineIndex = 0; lineIndex < fullLineCount; lineIndex++) {// Fill in all full lines

            for (int quantumIndex = 0; quantumIndex < 19; quantumIndex++) {  // Inner loop to 19 repetitions of first and second and third element

                inByte1 = input[inputDataIndex++];
                inByte2 = input[inputDataIndex++];
                inByte3 = input[inputDataIndex++];

                inByte3_1 = (byte) (inByte2 & 0xf);
                inByte2_1 = (byte) (inByte1 & 3);

                inByte1_1 = (byte) ((inByte1 & ~0x7f) == 0 ? inByte1 >> 2 : inByte1 >> 2 ^ 0xc0);      //XOR of >> () above and below is to avoid any sign extension
                inByte2 = (byte) ((inByte2 & ~0x7f) == 0 ? inByte2 >> 4 : inByte2 >> 4 ^ 0xf0);
                inByte3_2 = (byte) ((inByte3 & ~0x7f) == 0 ? inByte3 >> 6 : inByte3 >> 6 ^ 0xfc);

                encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte1_1];  //Encode the first output from the input triplet
                encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte2_1 << 4 | inByte2];  // Encode the second output from the triple
                encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[(inByte3_1 << 2) | inByte3_2];
                encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte3 & 0x3f];  // Encode the fourth output from the triplet
            }
            encodedCharArray[outputCharArrayIndex++] = '\n';    // Emit the new line
        }

        for (int quantumIndex = fullLineCount * 19; quantumIndex < inputBitCount / 24; quantumIndex++) { // Inner loop for the 1st and 2nd and 3rd element of the qauntum
            inByte1 = input[inputDataIndex++];
            inByte2 = input[inputDataIndex++];
            inByte3 = input[inputDataIndex++];

            inByte3_1 = (byte) (inByte2 & 0xf);
            inByte2_1 = (byte) (inByte1 & 3);

            inByte1_1 = (byte) ((inByte1 & ~0x7f) == 0 ? inByte1 >> 2 : inByte1 >> 2 ^ 0xc0);      //XOR of >> () above and below is to avoid any sign extension
            inByte2 = (byte) ((inByte2 & ~0x7f) == 0 ? inByte2 >> 4 : inByte2 >> 4 ^ 0xf0);
            inByte3_2 = (byte) ((inByte3 & ~0x7f) == 0 ? inByte3 >> 6 : inByte3 >> 6 ^ 0xfc);

            encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte1_1];  //Encode the first output from the input triplet

            encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte2_1 << 4 | inByte2];  // Encode the second output from the triple


            encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[(inByte3_1 << 2) | inByte3_2];

            encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte3 & 0x3f];  // Encode the fourth output from the triplet
        }

        // Output the last 4 characters.
        if (remainingInputBits == 8) {  // If there is only 8-bits left use the FIRST 2 characters

            inByte1 = input[inputDataIndex];
            inByte2_1 = (byte) (inByte1 & 3);
            inByte1_1 = (byte) ((inByte1 & ~0x7f) == 0 ? inByte1 >> 2 : inByte1 >> 2 ^ 0xc0);
            encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte1_1];    // send the first and second characters for the remaining 8 bits
            encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte2_1 << 4];
            encodedCharArray[outputCharArrayIndex++] = '=';
            encodedCharArray[outputCharArrayIndex] = '=';
        } else if (remainingInputBits == 16) {       // If 16-bits are remaining use the FIRST 3 characters
            inByte1 = input[inputDataIndex++];
            inByte2 = input[inputDataIndex];
            inByte3_1 = (byte) (inByte2 & 0xf);
            inByte2_1 = (byte) (inByte1 & 3);

            inByte1_1 = (byte) ((inByte1 & ~0x7f) == 0 ? inByte1 >> 2 : inByte1 >> 2 ^ 0xc0);      //XOR of >> () above and below is to avoid any sign extension
            inByte2 = (byte) ((inByte2 & ~0x7f) == 0 ? inByte2 >> 4 : inByte2 >> 4 ^ 0xf0);


            encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte1_1];  //send the first, second and third chars
            encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[(inByte2_1 << 4) | inByte2];
            encodedCharArray[outputCharArrayIndex++] = ENCODE_TABLE[inByte3_1 << 2];
            encodedCharArray[outputCharArrayIndex] = '=';
        }


        final int adjustedLength = stripWhitespace(encodedCharArray);

        return new String(encodedCharArray, 0, adjustedLength);
    }


    /**
     * Remove any whitespace chars from the array data[]
     * And return the actual number of elements after squeezing out.
     *
     * @param data
     *
     * @return The number of non-whitespace characters being returned
     */
    protected static int stripWhitespace(final char[] data) {

        if (data == null) {
            return 0;
        }

        int newSize = 0;
        final int len = data.length;

        for (int i = 0; i < len; i++) {

            if (!isWhitespace(data[i])) {   // data[i] is NOT whitespace
                data[newSize++] = data[i];
            }
        }
        return newSize;
    }


    /**
     * Reports if the base64Char represents a valid base64 character
     *
     * @param base64Char The char param
     *
     * @return true if the char is a valid base64 character
     */
    protected static boolean isBase64Char(final char base64Char) {
        return base64Char < DECODE_TABLE.length && DECODE_TABLE[base64Char] != -1;
    }


    /**
     * Tests if the ch is a padChar
     *
     * @param ch The Char param
     *
     * @return true if the char is the PAD_CHAR for Base64 encoding
     */
    protected static boolean isPadChar(final char ch) {
        return ch == PAD_CHAR;
    }


    /**
     * Test if the given space character is a valid Base 64 white space character.
     *
     * @param ch The Char
     *
     * @return true if the given char is a valid white space character
     */
    protected static boolean isWhitespace(final char ch) {
        return (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t' || ch == '\u0000');
    }

    /**
     * The character decode table
     */
    private static final byte[] DECODE_TABLE = new byte[255];

    /**
     * The character encoding table
     */
    private static final char[] ENCODE_TABLE = new char[64];

    /**
     * The character used to pad the final Base64 quantum
     */
    private static final char PAD_CHAR = '=';

    static {

        for (int i = 0; i < 255; i++) {
            DECODE_TABLE[i] = -1;       // initialize the decode table to -1

        }
        for (int i = 'Z'; i >= 'A'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }

        for (int i = 'z'; i >= 'a'; i--) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (int i = '9'; i >= '0'; i--) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;

        // Create the encodeTable
        for (int i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }

        for (int i = 26, j = 0; i <= 51; i++, j++) {
            ENCODE_TABLE[i] = (char) ('a' + j);
        }
        for (int i = 52, j = 0; i <= 61; i++, j++) {
            ENCODE_TABLE[i] = (char) ('0' + j);
        }
        ENCODE_TABLE[62] = '+';
        ENCODE_TABLE[63] = '/';
    }
}
