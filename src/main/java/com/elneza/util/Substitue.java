package com.elneza.util;

import com.elneza.sql.escape;

import java.io.UnsupportedEncodingException;

public class Substitue {

  private static byte[] special =  "AAAAAAACEEEEIIIIDNOOOOOXOUUUUYPS".getBytes();

  /** echappe une chaine pour que
   * l'on puisse la mettre entre simple cote (dans du SQL notamment) */
  public static String dblCote(String s) {
    return escape.sql(s);
  }

  /** Trime tous les blancs 
   * @param s : la chaine a trimer
   * @param trimchar : le caractere a trimer
   * @param blank : valeur a enlever en plus du char
   */
  public static String trimAll(String s,char trimchar,char blank) {
    if ( s == null ) return s;
    // remplace les suites de blancs et de trimchar par un seul trimchar
    char lastc;
    char []ts = s.toCharArray();
    if ( blank == 0 ) blank = ' ';
    lastc = 0;
    int j=0;
    for(int i=0;i<ts.length;i++) 
      if ( ts[i] != blank && ts[i] != trimchar ) ts[j++] = lastc = ts[i];
       else
      if (lastc != 0 && lastc != trimchar ) { lastc = trimchar;ts[j++] = trimchar;
      }
    // on reduit la chaine si necessaire
    while ( j>0 && ts[j-1] == trimchar) j--;
    s = new String(ts,0,j);
    return s;
  }


  public static String toUpperFr(String s) {
    if ( s == null || s.length()==0 ) return s;
    try {
      byte [] tmp = s.getBytes("ISO-8859-1");
      // boucle sur chaque caractere
      for(int i=0;i<tmp.length;i++) {
        int z = 0xff & tmp[i]; // caractere
        if ( z>='a' && z<='z' ) tmp[i] = (byte)(tmp[i]-(byte)0x20);
         else
        if ( z >= 0xe0 )  tmp[i] = special[z-0xe0];
         else
        if ( z >= 0xc0 )  tmp[i] = special[z-0xC0];
      }
      return new String(tmp,0,tmp.length,"ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      return s.toUpperCase(); // en desespoir de cause
    }
  }

  // fonction de conversion
  // transforme tous les caracteres speciaux ISO-Latin-1 en
  // caracteres ASCII 7 bits. A utiliser pour des caracteres en
  // UNICODE ou ISO-Latin-1
  static String toAscii7(String s) {
    try {
      byte []son = s.getBytes("ISO-8859-1");
      for (int i = 0; i < son.length; i++) {
        int c;
        if ( (c = (son[i]&0xff))>128 ) {
          if ( c < 0xc0 ) son[i] = 0x20;
           else
          if ( c >= 0xe0 ) son[i] = (byte)(special[c - 0xe0]|0x20);
           else
          if ( c >= 0xc0 ) son[i] = special[c - 0xc0];

        }
      }
      return new String(son);
    } catch (Exception e) {
      return s;
    }
  }

  // encode en entites HTML tout ce qui n'est ni chiffre, ni lettre
  // ASCII, ni caractere au-dela de 191
  public static String htmlEncode(String str) {
    if(str == null)
      return "";
    int len = str.length();
    StringBuffer buffer = new StringBuffer(len + len);
    for(int i = 0; i < len; i++) {
      char c = str.charAt(i);
      int ic = c & '\uFFFF';
      if(ic >= 48 && ic <= 57 || ic >= 65 && ic <= 90 || ic >= 97 && ic <= 122 || ic > 191)
        buffer.append(c);
      else
        buffer.append("&#" + ic + ';');
    }

    return buffer.toString();
  }

}
