package com.elneza.lang;

import java.io.IOException;

/**
 * Byte sink for XDR output. init marks the start of a whole object or of a byte range of one; the
 * write methods follow OutputStream, and close declares no IOException.
 */
public interface XdrWriter
{
  /** écrit un octet.
      Les spécifications de ce prototype sont identiques à la méthode OutputStream.write( int) 
  */
  abstract public void write(int b)                               throws IOException;
  /** écrit un buffer.
      Les spécifications de ce prototype sont identiques à la méthode OutputStream.write( byte[], int, int )
  */
  abstract public void write(byte[] b, int from, int len)         throws IOException;
  /** écrit un buffer.
      Les spécifications de ce prototype sont identiques à la méthode OutputStream.write( byte[] )
  */
  abstract public void write(byte[] b)                            throws IOException;

  /** initie l'écriture d'un objet XDR */
  abstract public void init(Xdr xdr)                              throws IOException;
  /** initie l'écriture d'une portion d'un objet XDR */
  abstract public void init(Xdr xdr, int from, int len)           throws IOException;
  /** ferme le flux */
  abstract public void close();
}
