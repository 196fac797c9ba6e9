/*
 * Encodes bytes to standard Base64 text with = padding and decodes it back, using the same
 * 64-character table in both directions.
 */
package com.elneza.util;

public class Base64 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Packs each 3 bytes into a 24-bit word and emits four 6-bit indexes; the 1 or 2 bytes left
     * over are padded. Example: the single byte 0x4D gives w = 0x4D0, indexes 19 and 16, so the
     * result is TQ==.
     */
    public static String encode(byte raw[]) {
        int n = raw.length;
        if (n == 0) return "";
        int b64size = (int)Math.ceil((double)n / 3) * 4;
        StringBuffer sb = new StringBuffer(b64size);
        int mod = n % 3;
        int stop = n - mod;
        int i = 0;
        while( i < stop ) {
            int b0 = raw[i++] & 0xFF;
            int b1 = raw[i++] & 0xFF;
            int b2 = raw[i++] & 0xFF;
            int w = (b0<<16) | (b1 << 8) | b2;
            sb.append(ALPHABET.charAt(w>>>18));
            sb.append(ALPHABET.charAt((w>>>12)&0x3f));
            sb.append(ALPHABET.charAt((w>>>6)&0x3f));
            sb.append(ALPHABET.charAt(w&0x3f));
        }
        if( mod == 0 ) return sb.toString();
        if( mod == 1 ) {
             // pour un octet, le remplissage sera de 4 caracteres
            int w = (raw[i]&0xFF)<<4;
            sb.append(ALPHABET.charAt(w>>>6));
            sb.append(ALPHABET.charAt(w&0x3f));
            sb.append("==");
            return sb.toString();
        }
        // Two leftover bytes form 16 bits, shifted left by 2 to fill three 6-bit groups, then one
        // = follows.
        int w = ((raw[i++]&0xFF)<<8)|(raw[i]&0xFF);
        w = w<<2;
        sb.append(ALPHABET.charAt(w>>>12));
        sb.append(ALPHABET.charAt((w>>>6)&0x3f));
        sb.append(ALPHABET.charAt(w&0x3f));
        sb.append("=");
        return sb.toString();
    }

    /**
     * Expects a length that is a multiple of 4. Output length is 3 bytes per group minus the
     * padding count, so TQ== yields 1 byte. The checks on j drop the bytes that padding would
     * produce; their bits come from = mapping to 255.
     */
    public static byte[] decode(String s) {
        int n = s.length();
        byte[] src;
        if (n == 0) {
            src = new byte[0];
        } else {
            int remains=0;
            if( s.charAt(n-2) == '=' ) remains = 2; else if( s.charAt(n-1) == '=') remains = 1;
            src = new byte[(n*3/4)-remains];
            int j=0;
            int w = 0, i=0;
            while( i < n ) {
                int b0 = ALPHABET.indexOf(s.charAt(i++)) & 0xFF;
                int b1 = ALPHABET.indexOf(s.charAt(i++)) & 0xFF;
                int b2 = ALPHABET.indexOf(s.charAt(i++)) & 0xFF;
                int b3 = ALPHABET.indexOf(s.charAt(i++)) & 0xFF;
                w = (b0<<18)|(b1<<12)|(b2<<6)|b3;
                src[j++] = (byte)(w>>>16);
                if( j < src.length) src[j++] = (byte)((w>>>8)&0xFF);
                if( j < src.length) src[j++] = (byte)(w&0xFF);
            }
        }
        return src;
    }
    
}
