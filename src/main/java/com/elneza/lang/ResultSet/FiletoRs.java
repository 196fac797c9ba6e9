/*
 * Copies bytes into a buffer for an Xdr, treating one byte as column end and another as row end,
 * and pads each row with column markers up to the column count in Indicateur[0], which the first
 * row sets. init must precede writes, and close moves the bytes into xs.data.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;
import com.elneza.lang.XdrWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FiletoRs implements XdrWriter {
  protected Xdr xs;
  protected ByteArrayOutputStream out;
  /**
   * Columns seen so far in the current row; reset at each row end.
   */
  int curCol = 0;
  int lg = 0;

  public void write(int c) {
    if (c == xs.Indicateur[2]) {
      // end of col
      curCol++;
    } else if (c == xs.Indicateur[3]) {
      // end of row
      curCol++;
      if (xs.Rows == 0 && xs.Indicateur[0] == 0) {
        xs.Indicateur[0] = (byte)curCol;
      }
      else {
        // With a count of 3 and input a, column marker, b, row marker, curCol is 2 here, so one
        // column marker is added before the row marker.
        while (curCol < xs.Indicateur[0]) {
          out.write(xs.Indicateur[2]);
          curCol++;
        }
        if (curCol > xs.Indicateur[0]) {
          xs.Indicateur[0] = (byte)curCol;
        }
      }
      curCol = 0;
      xs.Rows++;
    }
    out.write(c);
  }

  public void write(byte[] buf, int off, int len) {
    int d = off + len;
    for (int i = off; i < d; i++) {
      write(buf[i]);
    }
  }

  public void write(byte[] buf) {
    write(buf, 0, buf.length);
  }

  public void writeFully(InputStream stream) throws IOException {
    byte buf[] = new byte[512];
    int available;
    while ((available = stream.read(buf, 0, buf.length)) != -1) { // jusqu'a la fin du flux
      write(buf, 0, available);
    }
  }

  public void close() {
    xs.data = out.toByteArray();
    xs.colName = null;
    out = null;
  }

  /**
   * An existing Indicateur keeps its markers and column count; only Rows and data are reset.
   */
  public void init(Xdr xs, int colMarker, int rowMarker) throws IOException {
    this.xs = xs;
    if (this.xs.Indicateur == null) {
      xs.Indicateur = new byte[4];
      xs.Indicateur[2] = (byte)colMarker;
      xs.Indicateur[3] = (byte)rowMarker;
      xs.Indicateur[0] = 0;
    }
    xs.data = null;
    xs.Rows = 0;
    out = new ByteArrayOutputStream(4096);
  }

  public void init(Xdr xs) throws IOException {
    init(xs, 9, 10);
  }

}
