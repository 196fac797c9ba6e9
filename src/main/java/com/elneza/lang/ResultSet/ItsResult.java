/*
 * Walks the rows of an Xdr's data with one cursor, Pos, filling colVal on each next call. When the
 * low five flag bits are zero, values are separator-delimited; otherwise each is length-prefixed,
 * and blob columns hold their data offset, from which getBlobLen reads the length back.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;
import com.elneza.lang.XdrTypes;

public class ItsResult extends Set {

  private void newRow() {
    for (int i = 0; i < Cols; i++) {
      String s = getStrAt(rs.data, Pos);
      Pos = getSeparateur(rs.data, Pos) + 1;
      colVal[i] = s;
    }
  }

  private void newRowVar() {
    for (int i = 0; i < Cols; i++) {
      int lg = getLg(rs.data);
      if (lg == 0) {
        colVal[i] = "";
        continue;
      } else if (types != null && types[i] == XdrTypes.BLOB) {
        // blob column: keep the data offset instead of the content
        colVal[i] = Pos + "";
      } else {
        colVal[i] = Encoding.newString(rs.data, Pos, lg);
      }
      Pos += lg;
    }
  }

  // reads a little-endian length prefix: 2 bytes when flag bit 0 is set, 4 bytes otherwise
  private int getLg(byte[] s) {
    int l;
    if ((flags & 1) == 1) {
      // Bytes 05 01 give 0x0105 = 261; in the 4-byte form, 05 01 00 00 gives the same.
      l = ((s[Pos + 1] & 255) << 8) | (s[Pos] & 255);
      Pos += 2;
    } else {
      l = (s[Pos + 3] & 255);
      l = (l << 8) | (s[Pos + 2] & 255);
      l = (l << 8) | (s[Pos + 1] & 255);
      l = (l << 8) | (s[Pos] & 255);
      Pos += 4;
    }
    return l;
  }

  public int getBlobLen(int p) {
    // p is a blob offset stored by newRowVar, so its length prefix sits in the 2 or 4 bytes just
    // before it.
    int l = (rs.data[p - 1] & 255);
    if ((flags & 1) == 1)
      return (l << 8) | (rs.data[p - 2] & 255);
    l = ((l << 8) | (rs.data[p - 2] & 255));
    l = ((l << 8) | (rs.data[p - 3] & 255));
    return ((l << 8) | (rs.data[p - 4] & 255));
  }

  private int Pos;

  public ItsResult(Xdr rs) {
    super();
    Pos = 0;
    init(rs);
  }

  public boolean next() {
    if (eof()) return false;
    if ((flags & 0x1f) == 0) newRow();
    else newRowVar();
    Row++;
    return true;
  }

  public boolean moveFirst() {
    Pos = 0;
    Row = 0;
    return true;
  }

}
