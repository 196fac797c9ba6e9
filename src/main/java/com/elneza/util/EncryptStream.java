/*
 * Stores bytes in memory after scrambling each one: its nibbles are swapped and it is then XORed
 * with 0x35, which DecryptStream reverses.
 */
package com.elneza.util;

import java.io.ByteArrayOutputStream;

public class EncryptStream extends ByteArrayOutputStream {

	public EncryptStream(int lg) {
		super(lg);
	}

	@Override
	public void write(int c) {
		c = c & 0xFF;
		// The shift leaves bits above the low 8; only the low byte is stored, e.g. 0x41 becomes
		// 0x14, then 0x21.
		c = ((c << 4) | (c >> 4));
		c = c ^ 0x35;
		super.write(c);
	}

	@Override
	public void write(byte[] b, int deb, int lg) {
		for (int i = 0; i < lg; i++)
			write(b[deb + i]);
	}

	@Override
	public void write(byte[] b) {
		write(b, 0, b.length);
	}

}
