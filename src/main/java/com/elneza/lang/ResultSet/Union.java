/*
 * Presents several sets one after another as one set. next and value work on the source at curRs,
 * and eof moves curRs on once that source is exhausted. getXdr joins the sources' raw data when
 * every source has one; otherwise it rebuilds tab- and newline-separated data by reading every
 * row. Column names and the column count come from the first source.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;

import java.io.ByteArrayOutputStream;

public class Union extends Set {
   public final static int SIMPLE=0;
   public final static int DISTINCT=1;
   public final  static int INTERSECT=1 ;
   Set[] srs;
   int Rows;
   int type;
   int curRs;
   public boolean eof() {
      // Moves curRs past each exhausted source in turn; when this returns false, curRs rests on a
      // source with rows left.
      if (srs[curRs].eof()) {
         if (++curRs<srs.length)
            return eof();
         else
            return true;
      } else
         return false;
      }

   public boolean next() {
      // When the current source runs out, eof advances curRs and next repeats on the following
      // source.
      if (!srs[curRs].next()) {
         if (eof())
            return false;
         else
            return next();
      }  else {
         Row++;
         return true;
      }
   }

   public boolean moveFirst() {
      for (int i=0;i<srs.length;i++) {
         srs[i].moveFirst();
         }
      Rows=0;
      curRs=0;
      return true;
   }

   public int indexOf(String col) {
      return srs[0].indexOf(col);
   }

   public String value(int col) {
      return srs[curRs].value(col);
   }

   // Rebuilds tab/newline separated data by iterating all rows
   Xdr buildXdr() {
      rs.Indicateur=new byte[4];
      // Bytes 2 and 3 hold the same codes, 9 and 10, that are written below between fields and
      // after each row.
      rs.Indicateur[0]=(byte)srs[0].Cols;
      rs.Indicateur[2]=9;
      rs.Indicateur[3]=10;
      rs.Rows=0;
      try {
         ByteArrayOutputStream cur=new ByteArrayOutputStream(4096);
         moveFirst();
         while (next()){
            int i;
            for (i=0;i<Cols-1;i++) {
               cur.write(Encoding.getBytes(value(i)));
               cur.write(9);
               }
            cur.write(Encoding.getBytes(value(i)));
            cur.write(10);
            rs.Rows++;
         }
         rs.data=cur.toByteArray();
      }  catch (Exception e) {
         e.printStackTrace();
         return null;
      }
      return rs;
   }

   public Xdr getXdr() {
      rs=new Xdr();
      for (int i=0;i<srs.length;i++)
         if (srs[i].rs == null)
            return buildXdr();
      rs.Indicateur=srs[0].rs.Indicateur;
      rs.colName=srs[0].rs.colName;
      rs.type=srs[0].rs.type;
      // tot sizes the buffer exactly while the row counts add up; sources of 3 and 2 rows give 5
      // rows whose data is the two blocks back to back.
      int tot=0;
      rs.Rows=0;
      for (int i=0;i<srs.length;i++){
         tot+=srs[i].rs.data.length;
         rs.Rows+=srs[i].rs.Rows;
      }
      try {
         ByteArrayOutputStream cur=new ByteArrayOutputStream(tot);
         for (int i=0;i<srs.length;i++)
            cur.write(srs[i].rs.data);
         rs.data=cur.toByteArray();
         cur.close();
      }  catch (Exception e) {
         e.printStackTrace();
         return null;
      }
      return rs;

   }

   public Union(Set[] args,int type) {
      ColName=args[0].ColName;
      Cols=args[0].Cols;
      srs=args;
      this.type=type;
      switch (type) {
         case Union.SIMPLE:
            curRs=0;
            break;

         default:
      }
   }
}
