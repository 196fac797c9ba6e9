package com.elneza.lang;

/**
 * Spécifications d'un objet XDR.
 */
public class XdrTypes
{
  /** format champ nominal */
  public static final byte NORMAL = (byte)0x00;
  /** format champ court */
  public static final byte SMALL  = (byte)0x01;
  /** format champ long */
  public static final byte BIGLEN = (byte)0x02;
  /**
   * Masks the low 6 bits, the field format, leaving the flag bits: 0x41 & 0x3F gives SMALL.
   */
  public static final byte ALLFORMAT = (byte)0x3F;

  /**
   * Flag bits above the format mask. Type codes below use a separate numbering that overlaps the
   * format codes.
   */
  public static final byte COMPRESSED = (byte)0x40;
  public static final byte CRYPTED    = (byte)0x80;

  /** Varchar (string) */
  public static final byte VARCHAR     = 0x01;
  /** Données binaires */
  public static final byte BLOB        = 0x02;
  /** Date */
  public static final byte DATE        = 0x03;
  /** Entier */
  public static final byte INT         = 0x04;
  /** Réel */
  public static final byte DOUBLE      = 0x05;
  /** NUMERIC */
  public static final byte NUMERIC     = 0x06;
  /** LongVarchar */
  public static final byte LONGVARCHAR = 0x07;
  /** autoincrement */
  public static final byte AUTOINCREMENT = 0x08;
}
