/*
 * Reads bytes from an array and undoes the EncryptStream transform: each byte is XORed with 0x35
 * and then has its two nibbles swapped.
 */
package com.elneza.util;

import java.io.ByteArrayInputStream;

public class DecryptStream extends ByteArrayInputStream {

	public DecryptStream(byte b[]) {
		super(b);
	}

	@Override
	public int read() {
		int i = super.read();
		if (i != -1) {
			// Example: 0x21 becomes 0x14, then 0x41.
			i = (i ^ 0x35);
			i = ((i << 4) | (i >> 4)) & 0xFF;
		}
		return i;
	}

	@Override
	public int read(byte b[], int deb, int lg) {
		int i = 0;
		for (; i < lg; i++) {
			int c = read();
			if (c == -1)
				break;
			b[i + deb] = (byte) c;
		}
		return i;
	}

	@Override
	public int read(byte b[]) {
		return read(b, 0, b.length);
	}

}
