/*
 * Reads and writes one Xdr object in a fixed binary layout. The layout is 4 indicator bytes, then
 * the type bytes, whose count is the first indicator byte, then a 2-byte column-name length and
 * the names, the row count, a 4-byte data length and the data. Integers are little-endian, and
 * each block is padded to a multiple of 4 with a filler letter. The reader checks every filler
 * byte and returns null on any mismatch or exception.
 */
package com.elneza.lang;

import java.io.InputStream;
import java.io.OutputStream;

public class XdrSerialize
{
  /**
   * Rounds up to a multiple of 4: pad4(5)=8, pad4(8)=8.
   */
  static int pad4(int i)
    { return (i+3) & 0xFFFFFFFC; }

 /**
  * Lit un objet de type XDR depuis un flux.
  *
  * @param flux flux entrant
  *
  * @return un objet de type XDR
  */
public static Xdr readXdr(InputStream flux)
  {
    Xdr e = new Xdr();
    java.io.DataInputStream din = new java.io.DataInputStream(flux); // lectures completes

    try
    {
      e.Indicateur = new byte[4];
      din.readFully(e.Indicateur);

      e.type = new byte[0xFF & e.Indicateur[0]];
      din.readFully(e.type);

      int i, j;
      i = e.type.length;
      j = pad4(i);
      while (j-- > i)
        if (flux.read() != 101) return null;

      i = flux.read();
      i += flux.read()<<8;
      e.colName = new byte[i];
      din.readFully(e.colName);

      // The 2-byte length prefix counts toward the padding: 5 name bytes give 7, padded to 8 with
      // one filler byte.
      i += 2;
      j = pad4(i);
      while (j-- > i)
        if (flux.read() != 116) return null;

      e.Rows =
         (flux.read())
       | (flux.read()<<8)
       | (flux.read()<<16)
       | (flux.read()<<24);
      
      i =
         (flux.read())
       | (flux.read()<<8)
       | (flux.read()<<16)
       | (flux.read()<<24);
      e.data = new byte[i];
      din.readFully(e.data);

      // The trailer always holds 4 to 7 filler bytes: a 5-byte data block is followed by 7, an
      // 8-byte one by 4.
      j = pad4(i)+4;
      while (j-- > i)
        if (flux.read() != 110) return null;

      return e;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

 /**
  * Écrit un objet de type XDR vers un flux.
  *
  * @param flux flux sortant
  * @param xdr  objet à écrire
  *
  * @return true si l'écriture s'est correctement déroulée
  */
  public static boolean writeXdr( OutputStream flux, Xdr xdr)
  {
    try
    {
      int i, nul, lg;

      flux.write( xdr.Indicateur);

      flux.write( xdr.type);
      i = xdr.type.length;
      nul = pad4(i);
      while (nul-- > i) flux.write('e');

      i = xdr.colName.length;
      flux.write( i & 0xFF );
      flux.write((i >> 8) & 0xFF);
      flux.write(xdr.colName);
      i += 2;
      nul = pad4(i);
      while (nul-- > i) flux.write('t');

      i = xdr.Rows;
      flux.write( i        & 0xFF);
      flux.write((i >> 8 ) & 0xFF);
      flux.write((i >> 16) & 0xFF);
      flux.write((i >> 24) & 0xFF);

      i = xdr.data.length;
      lg = i;
      flux.write( i        & 0xFF);
      flux.write((i >> 8 ) & 0xFF);
      flux.write((i >> 16) & 0xFF);
      flux.write((i >> 24) & 0xFF);
      flux.write(xdr.data);
      nul = pad4(i)+4;
      while (nul-- > lg) flux.write('n');

      return true;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
  }
}
