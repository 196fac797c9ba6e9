/*
 * Encodes an Xdr's data in place. Flag bit 0x40 gzips it and bit 0x80 writes it through
 * EncryptStream, each only if that bit is not already set in Indicateur[1]. When both apply, gzip
 * output feeds the encrypting buffer. The requested bits are then OR-ed into Indicateur[1] so that
 * XdrDecoder can undo them.
 */
package com.elneza.lang;

import com.elneza.util.EncryptStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class XdrEncoder
    {
    public static void encode (Xdr xdr, int flag) throws Exception
	    {
		boolean compress = false;
		ByteArrayOutputStream buffer = null;
		OutputStream output = null;
		int initFLAG = (xdr.Indicateur[1] & 0xff);
		System.out.println("XdrEncoder "+initFLAG+" flags:"+flag+"  "+xdr.data.length);
		// Returns with nothing changed when every requested bit is already set; for example, flag
		// 0x40 with Indicateur[1] equal to 0xC0.
		if ((initFLAG & flag) == flag)
			return;
		if ((flag & 0x80) == 0x80 &&
			(initFLAG & 0x80) == 0x00)
			buffer = new EncryptStream (60000);
        else
			buffer = new ByteArrayOutputStream (60000);
		if ((flag & 0x40) == 0x40 &&
				(initFLAG & 0x40) == 0x00)
				{
				output = new GZIPOutputStream( buffer, 60000);
				compress = true;
				}
		else
			output = buffer;
		output.write(xdr.data);
		// finish writes the gzip trailer into the buffer before its bytes are taken; without it
		// the compressed data would be incomplete.
		if (compress)
			((GZIPOutputStream)output).finish();
		xdr.data= buffer.toByteArray ();
		output.close ();
		System.out.println("XdrEncoder "+xdr.data.length);
		xdr.Indicateur[1] |= flag;
		return;
		}
	}
