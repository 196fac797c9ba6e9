/*
 * Converts between bytes and strings as UTF-8, falling back to the platform default charset if the
 * UTF-8 conversion throws.
 */
package com.elneza.lang.ResultSet;

public class Encoding
{
  final static String local = "UTF-8";
  public static String  newString(byte[] data, int ofs, int length) {
    try { return new String( data, ofs, length, local); } catch (Exception ex) { return new String( data, ofs, length); }
  }

  public static String newString(byte[] data) {
    return newString( data, 0, data.length);
  }

  public static byte[]  getBytes(String val) {
    try { return val.getBytes( local); } catch (Exception ex) { return val.getBytes(); }
  }
}
