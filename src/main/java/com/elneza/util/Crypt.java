/*
 * Wraps javax.crypto with a key built from a string. Each call builds a fresh Cipher for the named
 * algorithm, AES by default, and a 16-byte key from setKey, then encrypts or decrypts a whole
 * array or a stream. Failures print a stack trace and return null instead of throwing. The hex
 * codec writes each byte low nibble first and hex2Bytes reads the same order, so hex text
 * round-trips only through this class.
 */
package com.elneza.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
    /**
     * Used both as the key algorithm name and as the Cipher transformation name.
     */
    final String algo;

    public Crypt( String algo ) {
        this.algo = algo;
    }

    public Crypt() {
        this("AES");
    }

    int hex2Int( char c ) {
        if( c >= '0' && c<= '9' )
               return c-'0';
        // Setting bit 5 folds A-F onto a-f, so both letter cases decode.
        return (c|32)-'a'+10;
    }

    char int2Hex( int c ) {
        if( c <= 9 ) return (char)(c+'0');
        return (char)(c+'a'-10);
    }

    /**
     * Needs an even length; the first character of each pair is the low nibble. Example: d4 gives
     * 13 | 4<<4 = 0x4D.
     */
    public byte[] hex2Bytes(String hex) {
        int j= 0;
        byte[] ret = new byte[hex.length()/2];
        for( int i=0; i < hex.length(); i+=2,j++) {
            ret[j] = (byte)(hex2Int(hex.charAt(i)) | (hex2Int(hex.charAt(i+1)) << 4));
        }
        return ret;
    }

    /**
     * Writes two characters per byte, low nibble then high, so 0x4D becomes d4.
     */
    public String bytes2Hexa(byte[] payload) {
        int j = 0;
        char[] p = new char[payload.length+payload.length];
        for( int i=0; i < payload.length; i++ ) {
            int k = (payload[i]&0xff);
            p[j++] = int2Hex(k&0xf); p[j++] = int2Hex(k>>4);
        }
        return new String(p);
    }

    /**
     * Takes the platform default charset bytes, cut to 16 or zero-padded to 16, giving a 128-bit
     * AES key.
     */
    byte[] setKey(String myKey) {
        byte[] key = myKey.getBytes();
        byte[] bk = new byte[16];
        if( key.length <= 16 )
            System.arraycopy(key,0,bk,0,key.length);
        else
            System.arraycopy(key,0,bk,0,16);
        return bk;
    }

    /**
     * Decrypts the whole array in one doFinal; returns null when the cipher rejects the input, for
     * example on a padding check.
     */
    public byte[] aesDec(String key,byte[] payload) {
         Cipher cipher;
         try {
            SecretKeySpec skeyspec = new SecretKeySpec(setKey(key),algo);
            cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.DECRYPT_MODE,skeyspec);
            return cipher.doFinal(payload,0,payload.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns the plaintext into text with the platform default charset; a null from aesDec passes
     * through.
     */
    public String aesDecode(String key,byte[] payload) {
        byte[] b = aesDec(key,payload);
        return (b==null)?null:new String(b);
    }

    public String aesDecode(String key,String payload) {
        return aesDecode(key, hex2Bytes(payload));
    }

    public byte[] aesEncode( String key,byte[] payload) {
        Cipher cipher;
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(setKey(key),algo);
            cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.ENCRYPT_MODE,skeyspec);
            return cipher.doFinal(payload);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public String aesEncodeHex( String key,byte[] payload ) {
        return bytes2Hexa(aesEncode(key,payload));
    }

    /**
     * The returned stream writes the last block only when it is closed, since CipherOutputStream
     * calls doFinal on close.
     */
    public OutputStream aesEncodeOutput( String key,OutputStream out) {
        Cipher cipher;
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(setKey(key),algo);
            cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.ENCRYPT_MODE,skeyspec);
            return new CipherOutputStream(out,cipher);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts lazily as the caller reads; the final block and its padding are handled when the
     * wrapped stream reaches its end.
     */
    public InputStream aesDecodeInput( String key,InputStream in) {
        Cipher cipher;
        try {
            SecretKeySpec skeyspec = new SecretKeySpec(setKey(key),algo);
            cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.DECRYPT_MODE,skeyspec);
            return new CipherInputStream(in,cipher);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Self-test: encrypts args[0], checks that the array, hex and stream paths each decrypt back
     * to it, then prints the stream-decrypted text.
     */
    public static void main(String[] args) throws Exception {
        Crypt c = new Crypt();
        byte[] b = c.aesEncode("<secret-key>", args[0].getBytes() );
        System.out.println( c.bytes2Hexa(b) );
        System.out.println( "ctl Direct:"+args[0].equals(c.aesDecode("<secret-key>",b)));
        String x = c.aesEncodeHex("<secret-key>", args[0].getBytes() );
        System.out.println( "ctl hex:"+args[0].equals(c.aesDecode("<secret-key>",x)));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStream out = c.aesEncodeOutput("<secret-key>", baos); // Crypte le tableau d'octet
        out.write(args[0].getBytes());
        out.close(); // partie cruciale!
        b = baos.toByteArray();
        System.out.println("Output:"+args[0].equals(c.aesDecode("<secret-key>",b)));
        // teste l'InputStream
        ByteArrayInputStream bais = new ByteArrayInputStream(b);
        InputStream in = c.aesDecodeInput("<secret-key>", bais); // Decrypte le flux
        byte[] buf = new byte[1024];
        int n = in.read(buf);
        do {
            System.out.print(new String(buf,0,n));
            n = in.read(buf);
        } while( n != -1 );
        System.out.println();
    }

}
