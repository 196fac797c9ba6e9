/*
 * Base64-encodes bytes written into it and sends the text to the wrapped stream. Bytes gather in
 * buf; when it fills, or on flush, flushGroups encodes every complete 3-byte group and keeps the
 * remainder at the front of buf. flush then also encodes that remainder with '=' padding, so it
 * must run before the output is complete.
 */
package com.elneza.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Permet d'encoder du base 64. S'utilise comme un filtre en sortie. */
public class Encode64 extends FilterOutputStream {
  private byte Enc64[];
  private byte buf[];
  private int count;
  private int flushlg;

  private void init(int buflg) {
    /** Initialise les différentes valeurs. buflg= taille du buffer interne. */
    /* Initialise le tableau des codes (base 64) */
    Enc64 = new byte[64];
    for (int i = 0; i < 26; i++)
      Enc64[i] = (byte) ('A' + i);
    for (int i = 26; i < 52; i++)
      Enc64[i] = (byte) ('a' + i - 26);
    for (int i = 52; i < 62; i++)
      Enc64[i] = (byte) ('0' + i - 52);
    Enc64[62] = '+';
    Enc64[63] = '/';
    buf = new byte[buflg];
    count = 0;
    flushlg = 0;
  }

  private int code64(int i) {
    return Enc64[i & 0x3F];
  }

  /**
   * Splits three bytes into four 6-bit indexes and maps them through Enc64, e.g. 77, 97, 110
   * become 19, 22, 5, 46, which is "TWFu".
   */
  private void encode64(byte[] b, int posout, byte[] src, int pos) {
    int v, v2, v3;

    v = 0xFF & (int) src[pos];
    b[posout] = (byte) (v >> 2);
    v3 = (v & 3) << 4;
    b[posout + 1] = (byte) ((0xFF & (int) src[pos + 1]) >> 4);
    b[posout + 1] |= v3;
    v2 = (src[pos + 1] & 0xF) << 2;
    b[posout + 2] = (byte) ((0xFF & (int) src[pos + 2]) >> 6);
    b[posout + 2] |= v2;
    b[posout + 3] = (byte) (src[pos + 2] & 0x3F);
    for (int i = 0; i < 4; i++)
      b[posout + i] = (byte) (code64(b[posout + i]));
  }

  private void flushGroups() throws IOException {
    // 80 bytes hold one output line of at most 72 characters plus its newline.
    byte buf2[] = new byte[80];
    int lres = count % 3;
    int posout = 0;
    for (int i = 0; i < count - lres; i += 3) {
      encode64(buf2, posout, buf, i);
      posout += 4;
      flushlg += 4;
      // A newline (10) is appended once flushlg reaches 72 characters.
      if (flushlg >= 72) {
        buf2[posout] = 10;
        out.write(buf2, 0, posout + 1);
        posout = 0;
        flushlg = 0;
      }
    }
    if (posout > 0) {
      flushlg = posout;
      out.write(buf2, 0, posout);
    }
    // The count % 3 trailing bytes move to the front and are encoded later.
    int decal = count - lres;
    System.arraycopy(buf, decal, buf, 0, lres);
    count = lres;
    out.flush();
  }

  /** ecrit aussi le dernier groupe incomplet, complete par des '=' */
  public void flush() throws IOException {
    flushGroups();
    if (count > 0) {
      byte b[] = new byte[4];
      // Zero bytes fill the group, then the last 3 - count characters are replaced by '='; one
      // byte gives two characters and "==", two bytes give three and "=".
      for (int i = count; i < 3; i++)
        buf[i] = 0;
      encode64(b, 0, buf, 0);
      for (int i = count + 1; i < 4; i++)
        b[i] = '=';
      out.write(b);
      count = 0;
      out.flush();
    }
  }

  public Encode64(OutputStream os) {
    /* Crée avec un buffer de 512 octets */
    super(os);
    init(512);
  }

  public Encode64(OutputStream os, int lg) {
    /* Crée avec un buffer de "lg" octets */
    super(os);
    init(lg);
  }

  public void write(int i) throws IOException {
    if (count == buf.length) {
      flushGroups();
    }
    buf[count] = (byte) (i & 0xFF);
    count++;
  }

  public void write(byte[] message, int deb, int lg) throws IOException {
    for (int i = deb; i < lg + deb; i++)
      write(message[i]);
  }

  public void write(byte[] message) throws IOException {
    write(message, 0, message.length);
  }

  public void close() throws IOException {
    flush();
    out.close();
    buf = null;
  }
}
