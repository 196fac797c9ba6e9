/*
 * Lays several Xdr results side by side as one cursor: output row k joins row k of each input, and
 * inputs with fewer rows are padded with empty strings. The constructor totals the columns, takes
 * the largest row count as length, and maps each upper-cased column name to its global index. next
 * parses one row from each input's tab text, keeping that input's byte offset in Pos.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;

import java.util.Hashtable;

public class JoinResult
{
        private Xdr[] Xrs;
        public  String[] colVal; // colonne des resulats
        private Hashtable Colidx; // traduction nom/num colonne
        private int Row=0;
        public  int length;
        public  int Cols=0;
        private int[] Pos;
        /**
         * Separators are shared fields, reloaded from each input's Indicateur before its bytes are
         * scanned.
         */
        private byte sepaChamp = 9;
        private byte sepaLigne = 10;

        /**
         * Returns the index of the next field or line separator, or the array length when there is
         * none.
         */
        private int getSeparateur(byte[] str, int pos)
        {
                while (pos < str.length && str[pos] != sepaChamp && str[pos] != sepaLigne)
                        pos++;
                return pos;
        }

        public String getStrAt(byte[] data, int pos)
        {
                return Encoding.newString(data, pos, getSeparateur(data,pos)-pos);
        }

        // New row
        private void NewRow()
        {
                // Reads exactly Indicateur[0] fields; after the last one, pos lies just past the
                // line separator, so Pos[i] is the start of the next row.
                int ncol=0;
                for (int i = 0; i < Xrs.length; i++) {
                        if (Row < Xrs[i].Rows) {
                                int pos = Pos[i];
                                sepaChamp = Xrs[i].Indicateur[2];
                                sepaLigne = Xrs[i].Indicateur[3];
                                for (int j = 0; j < Xrs[i].Indicateur[0]; j++) {
                                        colVal[ncol] = getStrAt(Xrs[i].data, pos);
                                        pos = getSeparateur(Xrs[i].data, pos) + 1;
                                        ncol++;
                                }
                                Pos[i] = pos;
                        } else for (int k = 0; k < Xrs[i].Indicateur[0]; k++) {
                                // Padding keeps later inputs' columns at the same positions once
                                // this input has run out of rows.
                                colVal[ncol] = "";
                                ncol++;
                        }
                }
        }

        public JoinResult(Xdr[] xrs)
        {
                int kn = xrs.length;
                Xrs  = xrs;
                length = 0;
                for (int i=0; i<kn; i++) {
                        Cols += xrs[i].Indicateur[0];
                        if (xrs[i].Rows > length)
                                length = xrs[i].Rows;
                }
                colVal = new String[Cols];
                Colidx = new Hashtable(Cols);
                Pos = new int[Cols];
                
                int ncol = 0;
                for (int i = 0; i < kn; i++) {
                        sepaChamp = Xrs[i].Indicateur[2];
                        sepaLigne = Xrs[i].Indicateur[3];
                        int pos   = 0;
                        Pos[i] =0;

                        for (int j = 0; j < Xrs[i].Indicateur[0]; j++) {
                                String s = getStrAt(Xrs[i].colName, pos);
                                // Skips the name, then pos++ skips its separator.
                                pos += s.length();
                                // When two inputs share a column name, the later one's index
                                // replaces the earlier one.
                                Colidx.put(s.toUpperCase(), new Integer(ncol));
                                pos++;
                                ncol++;
                        }
                }
        }

        public String value(int Cl)
        {
                // An out-of-range index ends in the caught exception and gives null.
                try     { return colVal[Cl]; }
                catch (Exception e) { return null; }
        }
        public String value(String ColName)
        {
                Integer i = (Integer)Colidx.get(ColName.toUpperCase());
                if (i != null)
                        return (value(i.intValue()));
                return null;
        }

        public boolean eof()
        {
                // Rows run until the longest input is exhausted.
                return (Row == length);
        }

        public boolean next()
        {
                if (eof())
                        return false;
                NewRow();
                Row++;
                return true;
        }

        public void close()
        {
                for (int i = 0; i < Xrs.length; i++) {
                        Xrs[i] = null;
                }
                Xrs = null;
                colVal = null;
                Colidx = null;
        }
}
