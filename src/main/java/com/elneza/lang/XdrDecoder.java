/*
 * Reverses what XdrEncoder does to an Xdr's data. Bit 0x80 of Indicateur[1] selects decryption
 * through DecryptStream and bit 0x40 selects gunzip. When both are set it decrypts first and then
 * gunzips, the reverse of the encoder's gzip-then-encrypt chain. The result is a new Xdr that
 * shares colName, type and Rows, has both bits cleared, and holds the decoded data. Any failure
 * prints the exception and returns null.
 */
package com.elneza.lang;

import com.elneza.util.DecryptStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class XdrDecoder
    {
    public Xdr decode (Xdr xdr)
	    {
        InputStream in = null;
		ByteArrayOutputStream bos = null;
		    try
			    {
			int init = xdr.data.length;
			if ((xdr.Indicateur[1] & 0x40) == 0x40)
				init = init * 7;       
			bos = new ByteArrayOutputStream (init);
			Xdr nouveau = new Xdr ();
			nouveau.colName = xdr.colName;
			nouveau.Rows = xdr.Rows;
			nouveau.type = xdr.type;
			// Masking with 0x3F clears the encryption and compression bits and keeps the rest.
			nouveau.Indicateur = new byte[] { xdr.Indicateur[0], (byte) (xdr.Indicateur[1] & 0x3F), xdr.Indicateur[2], xdr.Indicateur[3] };
			// (byte)~0x7f is 0x80, so this tests only the top bit.
			if ((xdr.Indicateur[1] & (byte) ~ 0x7f) == (byte)0x80)
				in = new DecryptStream(xdr.data);
			if ((xdr.Indicateur[1] & 0x40) == 0x40)
			    {
					if (in == null)
					    in = new GZIPInputStream (new ByteArrayInputStream (xdr.data));
					else
					    in = new GZIPInputStream( in );
			    }
			if (in == null) // ni compresse ni crypte
				in = new ByteArrayInputStream (xdr.data);
			int c;
			while ((c = in.read ()) != -1)
			    bos.write (c);
			in.close ();
			in = null;
			// After a successful decode the input Xdr no longer holds its data.
			xdr.data = null;
			nouveau.data = bos.toByteArray ();
			bos.close ();
			bos = null;
			return nouveau;
			    }
		    catch (Exception e)
			    {
			System.out.println (e.toString ());
			if (in != null)
			    {
			    try
				    {
				in.close ();
				    }
			    catch (Exception ex)
				    {
				    }	
			    }
			if (bos != null)
			    {
			    try
				    {
				bos.close ();
				    }
			    catch (Exception ex)
				    {
				    }	
			    }		
			return null;
			    }
	    }
    }
