/*
 * Checks file helpers. PipeBlockingQueue.main reads a file named fifo in the working directory,
 * first as a regular file and then as a real named pipe. IoFile performs positional reads and
 * writes on a descriptor opened through the native library.
 */
package com.elneza.io;

import static org.junit.Assert.*;

import com.elneza.Mains;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Test;

public class IoTest {
	@Test
	public void pipeBlockingQueueMain() throws Exception {
		File f = new File("fifo");
		Files.write(f.toPath(), "fichier".getBytes());
		try {
			assertEquals("fichier\n", Mains.run("", () -> PipeBlockingQueue.main(new String[0])));
		} finally {
			f.delete();
		}
		// mkfifo makes a named pipe, and opening one blocks until it has both a reader and a
		// writer. main therefore runs on a daemon thread that cannot keep the JVM alive, and
		// System.out is swapped by hand.
		new ProcessBuilder("mkfifo", "fifo").start().waitFor();
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			Thread t = new Thread(() -> { try { PipeBlockingQueue.main(new String[0]); } catch (Exception e) { } });
			t.setDaemon(true);
			t.start();
			// The pause lets main open the pipe before this side writes and closes it.
			Thread.sleep(300);
			FileOutputStream w = new FileOutputStream(f);
			w.write("par la fifo".getBytes());
			w.close();
			// Polls up to 50 times at 100 ms for output before asserting.
			for (int i = 0; i < 50 && b.size() == 0; i++) Thread.sleep(100);
		} finally {
			System.setOut(out);
			f.delete();
		}
		assertEquals("par la fifo\n", b.toString());
	}

	@Test
	public void ioFileThroughTheNativeLibrary() throws Exception {
		File f = File.createTempFile("iofile", ".bin");
		int fd = IoFile.open(f.getPath().getBytes(), 2 | 64);
		assertTrue(fd > 0);
		assertEquals(5, IoFile.writeBytesAt(fd, 0, "hello".getBytes(), 0, 5));
		assertEquals(1, IoFile.writeAt(fd, 5, '!'));
		assertEquals('e', IoFile.readAt(fd, 1));
		byte[] b = new byte[8];
		// Reads six bytes from file offset 0 into the array, starting at index 2.
		assertEquals(6, IoFile.readBytesAt(fd, 0, b, 2, 6));
		assertEquals("hello!", new String(b, 2, 6));
		// The seek returns 6, matching the six bytes written.
		assertEquals(6, IoFile.seek(fd, 0, 2));
		IoFile.close(fd);
		assertEquals("hello!", new String(Files.readAllBytes(f.toPath())));
	}
}
