/*
 * Encodes bytes to Base64 text and back, using one table for the standard alphabet and one, for
 * the URL variant, whose last two symbols differ; both variants pad with '='. encode and
 * encode_url pass their byte table to real_encode, while decode and decode_url pass the alphabet
 * string to real_decode, which looks each character up by its position. The static block fills
 * both tables once, storing each alphabet character as one byte. String input is turned into bytes
 * with the platform default charset.
 */
package com.ralnerio.callrecord.common.crypto.seed;

public class Base64 {
    static String charSet_original = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    static String charSet_urlsafe  = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789~!";
    static byte[] encode_data_original = new byte[64];
    static byte[] encode_data_url_safe = new byte[64];

    static {
        for (int i = 0; i < 64; i++) {
            encode_data_original[i] = (byte)charSet_original.charAt(i);
            encode_data_url_safe[i] = (byte)charSet_urlsafe.charAt(i);
        }
    }

    static String encode(String src) {
        return encode(src.getBytes());
    }
    static String encode(byte[] src) {
        return real_encode(src , encode_data_original);
    }

    static byte[] decode(String src) {
        return real_decode(src, charSet_original);
    }

    static String encode_url(String src) {
        return encode_url(src.getBytes());
    }

    static String encode_url(byte[] src) {
        return real_encode(src , encode_data_url_safe);
    }

    static byte[] decode_url(String src) {
        return real_decode(src, charSet_urlsafe);
    }

    protected static String real_encode(byte[] src, byte[] encode_data){
        int data_pos = 0;
        int result_pos = 0;

        // Output has four characters for each started group of three bytes, so 5 input bytes give
        // (5/3)*4 + 4 = 8 characters.
        int size_result = (src.length/3)*4;
        if (src.length%3>0) size_result+=4;

        byte[] result = new byte[size_result];

        for(int i=0;i<src.length/3;i++){
            // three input bytes become four 6-bit alphabet indices
            int t1 = src[data_pos++];
            int t2 = src[data_pos++];
            int t3 = src[data_pos++];

            // The masks cancel the sign extension of negative bytes. For "Man" (77, 97, 110) the
            // indices are 19, 22, 5 and 46, which gives "TWFu".
            result[result_pos++] = encode_data[t1>>2 & 63];
            result[result_pos++] = encode_data[t1<<4 & 63 & 48 | t2>>4 & 15];
            result[result_pos++] = encode_data[t2<<2 & 63 & 60 | t3>>6 & 3];
            result[result_pos++] = encode_data[t3 & 63];
        }

        int t1, t2;
        // A leftover of two bytes yields three symbols and one '=', and a leftover of one byte
        // yields two symbols and "==".
        switch (src.length%3){
            case 2:
                t1 = src[data_pos++];
                t2 = src[data_pos++];
                result[result_pos++] = encode_data[t1>>2 & 63];
                result[result_pos++] = encode_data[t1<<4 & 63 & 48 | t2>>4 & 15];
                result[result_pos++] = encode_data[t2<<2 & 63 & 60 | 0 ];
                result[result_pos++] = '=';
                break;
            case 1:
                t1 = src[data_pos++];
                result[result_pos++] = encode_data[t1>>2 & 63];
                result[result_pos++] = encode_data[t1<<4 & 63 & 48 | 0 ];
                result[result_pos++] = '=';
                result[result_pos++] = '=';
                break;
        }

        return new String(result);
    }

    protected static byte[] real_decode(String src, String dict){

        // For "TWE=" the size is 3 minus 1, which is 2; an input ending in "==" matches both
        // checks, so two bytes are removed.
        int size_result = (src.length()/4)*3;
        if (src.endsWith("=")) size_result--;
        if (src.endsWith("==")) size_result--;

        byte[] result = new byte[size_result];

        int d_pt = 0;
        int r_pt = 0;
        for (int i=0;i<src.length()/4;i++){
            //1 d[0]+d[1] (d[0]<<2 and 2 bits from d[1])
            //2 last 4 bits of d[1]+d[2](4bits)
            //3 last 2 bits of d[2]+d[3]
            int d1 = dict.indexOf(src.charAt(d_pt++));
            int d2 = dict.indexOf(src.charAt(d_pt++));
            // A padding position counts as index 0, so it adds no bits to the output.
            int d3 = src.charAt(d_pt) == '=' ? 0 : dict.indexOf(src.charAt(d_pt));
            d_pt++;
            int d4 = src.charAt(d_pt) == '=' ? 0 : dict.indexOf(src.charAt(d_pt));
            d_pt++;

            result[r_pt++] = (byte)((d1<<2 & 255 & 252 | d2>>4 & 255 & 3)) ;
            // Once the result is full, the padded last group stops here and does not write past
            // the shortened array.
            if (r_pt >= result.length) continue;

            result[r_pt++] = (byte)((d2<<4 & 255 & 240 | d3>>2 & 255 & 15));
            if (r_pt >= result.length) continue;

            result[r_pt++] = (byte)((d3<<6 & 255 & 192 | d4 & 255 & 63));
        }

        return result;
    }
}
