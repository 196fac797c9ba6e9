package com.elneza;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/** Lance un main avec une entree donnee et rend sa sortie standard */
public class Mains {
	public interface Main {
		void run() throws Exception;
	}

	public static String run(String stdin, Main m) throws Exception {
		return new String(bytes(stdin, m));
	}

	public static byte[] bytes(String stdin, Main m) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		System.setOut(new PrintStream(b, true));
		try {
			m.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return b.toByteArray();
	}
}
