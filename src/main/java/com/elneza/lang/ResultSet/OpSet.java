/*
 * Reduces every row of a source Set to one row, either the column-wise maximum or column-wise
 * sums. It also provides the typed comparison of string values that Join uses. The constructor
 * drains the source; value reads the single row from colVal, and eof turns true after one next
 * because Rows is 1.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.XdrTypes;
import com.elneza.util.ItsDate;

public class OpSet extends Set
{
        /**
        * Il s'agit d'un table resultat d'operation sur des tables
        */
        public static final int UNIONMAX = 1;
        public static final int CUMUL    = 2;
        /**
         * Flag bit combined with a type code; the type switches mask it off, and it selects
         * case-insensitive string ordering.
         */
        public static final int NOCASE    = 128;
        
        
        int Rows;
        int type;

        /**
         * Both values empty or both non-empty gives 0; an empty value becomes "0" and sorts as
         * zero. compare("", "5", INT) fails to parse, retries "0" against "5" and returns -1.
         */
        public static int compareWithNull(String s1, String s2, int typ)
        {
                boolean b1 = (s1.length() == 0);
                boolean b2 = (s2.length() == 0);
                if (b1 == b2)
                        return 0;
                if (b1)
                        s1 = '0'+s1;
                if (b2)
                        s2 = '0'+s2;
                return OpSet.compare(s1, s2, typ);
        }
        

        public static int compare(String s1, String s2, int typ)
        {
                // cas des vide supprimes 
                try {

                        switch (typ & ~NOCASE) {
                                case XdrTypes.INT :
                                case XdrTypes.AUTOINCREMENT : return Integer.compare(Integer.parseInt(s1), Integer.parseInt(s2));
                                case XdrTypes.DOUBLE :
                                // The sign of the difference decides the result.
                                case XdrTypes.NUMERIC : double f = ( Double.parseDouble(s1) -  Double.parseDouble(s2));
                                         return (f > 0.0 ? 1 : (f == 0.0 ? 0 : -1));
                                case XdrTypes.DATE : return Long.compare(ItsDate.getDate(s1), ItsDate.getDate(s2));
                                // Type codes that are not numeric or dates use string ordering.
                                default: if ((typ & NOCASE) != 0)
                                           return (s1.toUpperCase()).compareTo(s2.toUpperCase());
                                         return s1.compareTo(s2);
                        }
                }
                catch (NumberFormatException e) {
                        // The retry ends: either it parses, or both values are non-empty and
                        // compareWithNull returns 0.
                        return compareWithNull(s1, s2, typ);
                }
        }


        void unionMax(Set s)
        {
                while (s.next()) {
                        for (int i=0; i< Cols; i++) {
                                // colVal starts null, so the first row is taken as it is. NOCASE
                                // comes from this set's own type, not the source's.
                                if (colVal[i] == null || compare(s.value(i), colVal[i], s.types[i] | (type & NOCASE)) > 0)
                                   colVal[i] = s.value(i);
                        }
                }
                Rows = 1;
        }

        static String num(String v)
        {
                return v.length() == 0 ? "0" : v;
        }

        /**
         * Empty values count as 0 through num: "2", "", "5" in an INT column give 7. Columns of
         * other types keep the first row's value.
         */
        void cumul(Set s)
        {
                while (s.next()) {
                        for (int i=0; i< Cols; i++) {
                                if (colVal[i] == null)
                                        colVal[i] = s.value(i);
                                else {
                                        int i1;
                                        switch (s.types[i]) {
                                        case XdrTypes.INT :
                                        case XdrTypes.AUTOINCREMENT :
                                                 i1 =  (Integer.parseInt(num(colVal[i])) +
                                                        Integer.parseInt(num(s.value(i))));
                                                 colVal[i] = ""+i1;
                                                 break;
                                        case XdrTypes.DOUBLE :
                                        case XdrTypes.NUMERIC : double f1 =  (Double.parseDouble(num(colVal[i])) +
                                                               Double.parseDouble(num(s.value(i))));
                                                 colVal[i] = ""+f1;
                                                 break;
                                        }
                                }
                        }
                }
                Rows = 1;
        }

        public boolean eof()
        {
                if (Row >= Rows)
                   return true;
                return false;
        }

        public OpSet(Set s, int type)
        {
                ColName = s.ColName;
                Cols = s.Cols;
                types = s.types;
                colVal = new String[Cols];
                this.type  = type;
                // A type other than UNIONMAX or CUMUL leaves Rows at 0, so eof is true at once.
                switch (this.type & ~NOCASE) {
                        case UNIONMAX : unionMax(s);
                                        break;
                        case CUMUL    : cumul(s);
                                        break;
                }
        }
}
