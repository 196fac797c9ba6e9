/*
 * Decodes base64 text written into it and passes the bytes to the wrapped stream. Characters
 * gather in buf; when it fills, or on flush, fflush turns them into 6-bit values, decodes each
 * complete group of four and keeps the leftover values at the front of buf. Only flush decodes the
 * final partial group.
 */
package com.elneza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Decode64 extends FilterOutputStream {
	private byte inv64[];
	private byte buf[];
	private int pos;
	/**
	 * Number of already converted 6-bit values at the front of buf that still wait for a full
	 * group of four.
	 */
	private int lgtas;

	private void init(int lgbuf) {
		inv64 = new byte[256];
		for (int i = 0; i < 256; i++) {
			if (i >= 'A' && i <= 'Z')
				inv64[i] = (byte) (i - 'A');
			else if (i >= 'a' && i <= 'z')
				inv64[i] = (byte) ((i - 'a') + 26);
			else if (i >= '0' && i <= '9')
				inv64[i] = (byte) ((i - '0') + 52);
			else if (i == '+')
				inv64[i] = 0x3E;
			else if (i == '/')
				inv64[i] = 0x3F;
			else
				inv64[i] = -1;
		}
		buf = new byte[lgbuf];
		pos = 0;
		lgtas = 0;
	}

	private int get64val(int c) {
		byte car = inv64[c & 0xFF];
		if (car < 64)
			return car;
		else
			return -1;
	}

	/**
	 * Packs four 6-bit values into three bytes, e.g. 19, 22, 5, 46 give 77, 97, 110.
	 */
	private void dec64(byte b[], int posout, byte src[], int pos) {
		b[posout] = (byte) (src[pos] << 2);
		b[posout] |= (byte) ((src[pos + 1]) >> 4);
		b[posout + 1] = (byte) ((src[pos + 1] & 0xF) << 4);
		b[posout + 1] |= (byte) ((src[pos + 2]) >> 2);
		b[posout + 2] = (byte) ((src[pos + 2] & 0x3) << 6);
		b[posout + 2] |= src[pos + 3];
	}

	/**
	 * Converts buf from pos up to lg in place into 6-bit values, dropping characters outside the
	 * alphabet, and returns the end of the compacted values.
	 */
	private int transcode(int pos, int lg) {
		int posout = pos;
		for (int i = pos; i < lg; i++) {
			buf[posout] = (byte) get64val(buf[i]);
			if (buf[posout] != -1)
				posout++;
			else {
				if (buf[i] == '=')
					return posout;
			}
		}
		return posout;
	}

	private void fflush() throws IOException {
		int nlg = transcode(lgtas, pos);
		// Example: 10 values give newlg 8, so two groups become 6 bytes and lgtas 2 stays for the
		// next round.
		int newlg = nlg & 0xFFFFFFFC;
		lgtas = nlg & 3;
		int j = 0;
		for (int i = 0; i < newlg; i += 4, j += 3) {
			dec64(buf, j, buf, i);
		}
		out.write(buf, 0, j);
		System.arraycopy(buf, newlg, buf, 0, lgtas);
		pos = lgtas;
	}

	public void write(int car) throws IOException {
		if (pos == buf.length)
			fflush();
		buf[pos] = (byte) (car & 0xFF);
		pos++;
	}

	public void write(byte b[], int deb, int len) throws IOException {
		for (int i = deb; i < len + deb; i++)
			write(b[i]);
	}

	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	public void flush() throws IOException {
		fflush();
		if (lgtas != 0) {
			while (pos < 4) {
				buf[pos] = 0;
				pos++;
			}
			dec64(buf, 0, buf, 0);
			// Zeros fill the group; two leftover values yield one byte and three yield two, hence
			// lgtas - 1.
			out.write(buf, 0, lgtas - 1);
			pos = lgtas = 0;
		}
	}

	public void close() throws IOException {
		flush();
		out.close();
		buf = null;
	}

	public Decode64(OutputStream out) {
		super(out);
		init(512);
	}

	public Decode64(OutputStream out, int lgbuf) {
		super(out);
		init(lgbuf);
	}

	/** constructeur spécifique décodant directement un message */
	public Decode64(OutputStream out, String message) {
		super(out);
		// The buffer is as long as the message, so all of it is decoded by the flush below; any
		// exception is ignored.
		init(message.length());
		try {
			write(message.getBytes());
			flush();
		} catch (Exception e) {
		}
	}
}
