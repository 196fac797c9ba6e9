/*
 * Replaces placeholders in a byte stream with values from a Hashtable while the stream is read.
 * read() runs a small state machine. In state 0 it passes bytes through from the wrapped stream.
 * When a byte equals the first byte of the opening marker, it calls getBalise. That call either
 * matches the whole marker, reads the key, and loads the key's value into curVal for state 1, or
 * it fails and keeps the bytes it consumed in lbuf for replay in state 2. The array read methods
 * call read() once per byte, so substitution applies to them too.
 */
package com.elneza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class BaliseInputFilter extends FilterInputStream
{
    Hashtable parm;
    byte inMarker[];
    byte outMarker[]; 
    /**
     * Holds either the key bytes while a key is being read, or the bytes to replay after a partial
     * marker match; it has a fixed size of 256 bytes.
     */
    byte lbuf[] = new byte[256]; 
    byte curVal[];               
    int lpos, llen;              
    int state = 0;
    boolean toThrow = false;

    public BaliseInputFilter (InputStream in, Hashtable parm, String initMark, String finMark, boolean toThrow)
    {
        super (in);
        this.parm = parm;
            inMarker = initMark.getBytes();
            outMarker = finMark.getBytes();
            lpos = 0;
            this.toThrow = toThrow;
    }

    public BaliseInputFilter (InputStream in, Hashtable parm, String initMark, String finMark)
    {
        this(in,parm,initMark,finMark,false);
    }

    public BaliseInputFilter (InputStream in, Hashtable parm)
    {
        super (in);
        this.parm = parm;
            inMarker = "<%=".getBytes();
            outMarker = "%>".getBytes();
            lpos = 0;
            toThrow = false;
    }

    boolean getBalise (int c) throws IOException
    {
        llen = 0;
        
                // On a mismatch, c is the first byte that failed to match. For example, with "<%="
                // and input "<%x", the loop matches two bytes, so llen is 2 and c is 'x'.
                for (llen = 0; llen < inMarker.length && c == (0xff & (int) inMarker [llen]); llen++)
                    c = super.read ();
                if (llen != inMarker.length)
                {
                    // lbuf becomes the matched prefix plus the failing byte ("<%x"). lpos starts
                    // at 1 because read() returns lbuf[0] itself as c.
                    System.arraycopy (inMarker, 0, lbuf, 0, llen);
                    lpos = 1;
                    if (c != -1) lbuf [llen++] = (byte) c;
                    return false;
                }
        llen = 0;
        do
        {
            // c is already the first byte after the opening marker. Collection stops at end of
            // stream, on a zero byte, or at the first byte of the closing marker.
            lbuf [llen++] = (byte) c;
        }
        while ((c = super.read ()) > 0 && c != (0xff & (int) outMarker [0]));
        
            // The key is trimmed, so "<%= name %>" looks up "name".
            String balise = new String (lbuf, 0, llen).trim ();
            String val = (String) parm.get (balise);
            // A missing or empty value throws when toThrow is set; otherwise the placeholder is
            // replaced by nothing.
            if (val == null || "".equals (val))
                {
                    if (toThrow)
                        throw new java.io.IOException ("PAS DE DONNEES pour " + balise);
                    val = "";
                }
            // The first closing-marker byte was already consumed by the loop above. This reads and
            // discards the remaining outMarker.length-1 bytes, for example the single '>' of "%>".
            super.read (lbuf, 0, outMarker.length-1);
            curVal = val.getBytes ();
            lpos = 0;
        
        return true;
    }

    public int read () throws IOException
    {
        int c = 0;
        switch (state)
        {
        // The cases fall through on purpose. When curVal runs out, the fields are reset; case 2
        // then finds nothing to replay, since llen is 0, and case 0 reads the next real byte.
        case 1:
            if (lpos < curVal.length)
                return curVal [lpos++] & 0xff;
            state = 0;
            llen = 0;
            lpos = 0;
        case 2:
            if (lpos < llen)
                return lbuf [lpos++] & 0xff;
            state = 0;
            llen = 0;
            lpos = 0;
        case 0:
            if ((c = super.read ()) == (0xff & (int) inMarker [0]))
                if (getBalise (c))
                {
                        // An empty value has no byte to return, so the call recurses to read
                        // whatever follows the placeholder.
                        if (curVal.length == 0)
                            return read();
                    state = 1;
                    return curVal [lpos++] & 0xff;
                }
                else
                    state = 2;
        }
        // In state 0 this is the byte read, or -1. After a failed match it is the first marker
        // byte, and the rest comes from lbuf.
        return c;
    }
    public int read (byte b[], int off, int len) throws IOException
    {
        int i;
        for (i = 0; i < len; i++)
        {
            int c = read ();
            if (c == -1)
                break;
            b [off + i] = (byte) (c & 0xff);
        }
        // Returns -1 only when nothing was read and len is positive; a zero len returns 0.
        return (i == 0 && len > 0) ? -1 : i;
    }
    public int read (byte b[]) throws IOException
    {
        return read (b, 0, b.length);
    }
    public boolean markSupported ()
    {
        return false;
    }
}
