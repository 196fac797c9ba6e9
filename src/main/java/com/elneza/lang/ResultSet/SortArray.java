/*
 * Presents the rows of an ArraySet in sorted order without moving them. A constructor fills
 * rowIndex with 0..Rows-1, builds one key per row from one column or from several, and sorts the
 * keys with a gap-halving Shell sort that swaps rowIndex entries in step. Reads then go through
 * rowIndex to the wrapped set. With DESC set, the largest key comes first; otherwise the smallest
 * comes first, and NOCASE folds text to upper case.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.XdrTypes;
import com.elneza.util.ItsDate;

public class SortArray extends Set {
   public final static int NOCASE=0x01;
   public final static int DESC=0x02;
   static final int MAXSTR=32; 
   static final String pad="                                ";
   int[] rowIndex;
   /**
    * Set when DESC is given. The cmp helpers then return a negative value when the first key is
    * smaller, and the sorts swap on negative, so larger keys move forward.
    */
   boolean asc;
   boolean upper;
   ArraySet ar;
   protected int Rows;


   private int cmpInt(int n1,int n2) {
      return asc ? n1-n2 : n2-n1;
   }

   private long cmpLong(long n1,long n2) {
      return asc ? n1-n2 : n2-n1;
   }

   private double cmpDouble(double n1,double n2) {
      return asc ? n1-n2 : n2-n1;
   }

   private int cmpStr(String s1,String s2) {
      return asc ? s1.compareTo(s2) : -s1.compareTo(s2);
   }

   // Shell sort of the keys; rowIndex is permuted alongside
   void sortInt(int[] tr) {
      int e,i,j,tidx;
      int tint;
      // The gap starts at half the length, rounded up, and halves down to 1. For 5 keys the gaps
      // are 3 then 1; for 8 keys they are 4, 2 and 1.
      int inc1=e=tr.length;
      if ((inc1 & 1)==1) inc1++;

      while ((inc1>>=1)>0) {
         for (i=0;i<e-inc1;i++)
            for(j=i;j >= 0 && cmpInt(tr[j],tr[j+inc1])<0;j-=inc1) {
               tint=tr[j+inc1];
               tr[j+inc1]=tr[j];
               tr[j]=tint;
               // rowIndex is swapped together with the key, so each sorted position still names
               // its source row.
               tidx=rowIndex[j+inc1];
               rowIndex[j+inc1]=rowIndex[j];
               rowIndex[j]=tidx;
            }
      }
   }

   /**
    * Same Shell sort as sortInt, on String keys; used for text columns and for composite keys.
    */
   void sortChar(String[] tr) {
      int e,i,j,tidx;
      String tint;
      int inc1=e=tr.length;
      if ((inc1 & 1)==1) inc1++;

      while ((inc1>>=1)>0) {
         for (i=0;i<e-inc1;i++)
            for(j=i;j >= 0 && cmpStr(tr[j],tr[j+inc1])<0;j-=inc1) {
               tint=tr[j+inc1];
               tr[j+inc1]=tr[j];
               tr[j]=tint;
               tidx=rowIndex[j+inc1];
               rowIndex[j+inc1]=rowIndex[j];
               rowIndex[j]=tidx;
            }
      }

   }

   void sortLong(long[] tr) {
      int e,i,j,tidx;
      long tint;
      int inc1=e=tr.length;
      if ((inc1 & 1)==1) inc1++;

      while ((inc1>>=1)>0) {
         for (i=0;i<e-inc1;i++)
            for(j=i;j >= 0 && cmpLong(tr[j],tr[j+inc1])<0;j-=inc1) {
               tint=tr[j+inc1];
               tr[j+inc1]=tr[j];
               tr[j]=tint;
               tidx=rowIndex[j+inc1];
               rowIndex[j+inc1]=rowIndex[j];
               rowIndex[j]=tidx;
            }
      }
   }

   void sortDouble(double[] tr) {
      int e,i,j,tidx;
      double tint;
      int inc1=e=tr.length;
      if ((inc1 & 1)==1) inc1++;

      while ((inc1>>=1)>0) {
         for (i=0;i<e-inc1;i++)
            for(j=i;j >= 0 && cmpDouble(tr[j],tr[j+inc1])<0;j-=inc1) {
               tint=tr[j+inc1];
               tr[j+inc1]=tr[j];
               tr[j]=tint;
               tidx=rowIndex[j+inc1];
               rowIndex[j+inc1]=rowIndex[j];
               rowIndex[j]=tidx;
            }
      }
   }

   int[] keyInt(int col) {
      String tmp;
      int[] tr=new int[Rows];
      for (int i=0;i<Rows;i++) {
         tmp=ar.value(i,col);
         // Empty cells stay 0, so they sort together with real zeros.
         if (tmp.length() > 0)
            tr[i]=Integer.parseInt(tmp);
      }
      return tr;
   }

   double[] keyDouble(int col) {
      String tmp;
      double[] tr=new double[Rows];
      for (int i=0;i<Rows;i++) {
         tmp=ar.value(i,col);
         if (tmp.length() > 0)
            tr[i]=Double.parseDouble(tmp);
      }
      return tr;
   }

   long[] keyDate(int col) {
      String tmp;
      long[] tr=new long[Rows];
      for (int i=0;i<Rows;i++) {
         tmp=ar.value(i,col);
         if (tmp.length() > 0)
            tr[i]=ItsDate.getDate(tmp);
      }
      return tr;
   }

   String[] keyChar(int col) {
      String[] tr=new String[Rows];
      // With NOCASE only the keys are upper-cased, so case does not affect order.
      if (!upper)
         for (int i=0;i<Rows;i++)
            tr[i]=ar.value(i,col);
      else
         for (int i=0;i<Rows;i++)
            tr[i]=ar.value(i,col).toUpperCase();
      return tr;
   }

   void keySet(int col) {
      // Dates become longs through ItsDate.getDate, INT and AUTOINCREMENT become int, DOUBLE and
      // NUMERIC become double, and any other type is sorted as text.
      switch (ar.types[col]) {
         case XdrTypes.DATE:
            sortLong(keyDate(col));
            break;
         case XdrTypes.INT:
         case XdrTypes.AUTOINCREMENT:
            sortInt(keyInt(col));
            break;
         case XdrTypes.DOUBLE:
         case XdrTypes.NUMERIC:
            sortDouble(keyDouble(col));
            break;
         default:
            sortChar(keyChar(col));
            break;
      }
   }

   String pad10(String Str) {
      return pad.substring(22+Str.length()) + Str;
   }

   String pad20(String Str) {
      // Right-aligns to 20 characters, so non-negative decimal numbers compare as text in numeric
      // order; Str must be at most 20 characters.
      return pad.substring(12+Str.length()) + Str;
   }

   String pad32(String Str) {
      // Pads with spaces and cuts to MAXSTR, so each text field has the same width in a composite
      // key and only its first 32 characters count.
      String tmpPad=upper ? Str.toUpperCase()+pad : Str+pad;
      return tmpPad.substring(0,MAXSTR);
   }

   // cle hexadecimale de largeur fixe qui se trie comme le nombre (negatifs et decimales compris)
   String padNum(String Str,boolean dbl) {
      // An empty cell gives 16 spaces, which sort before every hex digit.
      if (Str.length()==0) return pad.substring(16);
      long b=dbl ? Double.doubleToLongBits(Double.parseDouble(Str)) : Long.parseLong(Str);
      // For negative doubles this flips every bit but the sign, so larger magnitudes give smaller
      // values; -1.0 has bits bff0000000000000 and becomes c00fffffffffffff.
      if (dbl) b^=(b>>63) & Long.MAX_VALUE;
      // Flipping the sign bit makes unsigned hex order follow numeric order: -1 gives
      // 7fffffffffffffff, 0 gives 8000000000000000, 1 gives 8000000000000001, and -1.0 ends at
      // 400fffffffffffff, below 1.0 at bff0000000000000.
      String h=Long.toHexString(b ^ Long.MIN_VALUE);
      return "0000000000000000".substring(h.length()) + h;
   }

   // Builds one fixed-width composite string key per row and sorts on it
   void keysSet(byte[] col) {
      int len=col.length;
      String tmp;
      String[] tr=new String[Rows];
      // Each field has a fixed width: 20 for dates, 16 for numbers and 32 for text. Comparing two
      // joined keys therefore compares field by field, in the order given by col.
      for (int k=0;k<tr.length;k++) {
         tmp="";
         for (int i=0;i<len;i++) {
            switch (ar.types[col[i]]) {
               case XdrTypes.DATE: {
                  String val=ar.value(k,0xFF & col[i]);
                  if (val.length()==0)
                     tmp+=pad20(val);
                  else
                     tmp+=pad20(""+ItsDate.getDate(val));
                  break;
               }
               case XdrTypes.INT:
               case XdrTypes.AUTOINCREMENT:
                  tmp+=padNum(ar.value(k,0xFF & col[i]),false);
                  break;
               case XdrTypes.DOUBLE:
               case XdrTypes.NUMERIC:
                  tmp+=padNum(ar.value(k,0xFF & col[i]),true);
                  break;
               default:
                  tmp+=pad32(ar.value(k,0xFF & col[i]));
            }
         }
         tr[k]=tmp;
      }
      // One direction applies to the whole key; case folding is already done by pad32.
      sortChar(tr);
   }

   public boolean eof() {
      return Row>=Rows;
   }

   public SortArray(ArraySet ar,int colIndex,int way) {
      int i;
      this.ar=ar;
      upper=(way & NOCASE)!=0;
      Rows=ar.Rows;
      asc=(way & DESC)==DESC;
      // rowIndex must start as the identity because the sort only permutes it, and Rows must be
      // set first because every key builder sizes its array from it.
      rowIndex=new int[Rows];
      for (i=0;i<Rows;i++)
         rowIndex[i]=i;
      keySet(colIndex);
      Row=0;
      Cols=ar.Cols;
      ColName=ar.ColName;
      Colidx=ar.Colidx;
      types=ar.types;
   }

   public SortArray(ArraySet ar,byte[] colIndex,int way) {
      int i;
      this.ar=ar;
      upper=(way & NOCASE)!=0;
      Rows=ar.Rows;
      asc=(way & DESC)==DESC;
      rowIndex=new int[Rows];
      for (i=0;i<Rows;i++)
         rowIndex[i]=i;
      keysSet(colIndex);
      Row=0;
      Cols=ar.Cols;
      ColName=ar.ColName;
      Colidx=ar.Colidx;
      types=ar.types;
   }

   public String value(int row,int col) {
      // Maps a sorted position to the row it came from in the wrapped set.
      return ar.value(rowIndex[row],col);
   }

   public String value(int row,String col) {
      return ar.value(rowIndex[row],ar.indexOf(col));
   }

   public String value(int col) {
      // Reads the row before Row, so Row must already have been advanced past the current row.
      return value(Row-1,col);
   }

   public void close() {
      ar.close();
      ar=null;
   }

}
