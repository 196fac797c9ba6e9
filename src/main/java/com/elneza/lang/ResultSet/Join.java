/*
 * Joins several result sets on shared key columns and exposes the joined rows through the Set
 * cursor interface. The walk advances only the set whose current key is smallest, so it relies on
 * each set being ordered by its keys. The constructor maps every output column to a packed (set,
 * column) entry in icols. next runs either the inner walk or the outer walk; both move the source
 * cursors and copy matching rows into colVal. When one key repeats over several rows, the extra
 * rows are stored in per-set piles, and value replays every combination of them. getXdr drains the
 * remaining rows into a tab-separated Xdr.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Join extends Set
{
        /**
        * Simple jointure.
        * Si typ == RIGHTJOIN droite et gauche inverse
        */
        public final static int INNERJOIN = 0;
        public final static int LEFTJOIN  = 1;
        public final static int RIGHTJOIN = -1;

        /**
         * Sources in walk order; for RIGHTJOIN they are reversed, so set 0 is always the one that
         * drives the outer walk.
         */
        Set srs[];
        /**
         * colJoin[s][k] is the column of set s holding key k; the number of keys is taken from
         * colJoin[0].length.
         */
        byte[][] colJoin;
        int typ;
        /**
         * Type code of each key, read from set 0 and used for every set in compareRs and
         * compareOld.
         */
        byte[]  tcles;
        int nrs;

        /**
         * Each entry packs the set index in the high byte and the column in the low byte, so
         * 0x0203 is column 3 of set 2. The first kc entries are set 0's keys, then come the
         * non-key columns set by set in order; setVal(int) and empile depend on this ordering.
         */
        short[] icols; // index des colonnes ramenes

        int minRs, maxRs;

        /**
         * pile[s] holds the extra rows of set s that repeat the last emitted key. Each is a
         * String[] indexed by source column, with only non-key entries filled.
         */
        ArrayList[] pile;
        /**
         * Number of combinations still to replay; 0 means value reads colVal directly.
         */
        int curpile;
        /**
         * curindex[s] == 0 selects the row already in colVal, and k selects pile[s].get(k-1).
         */
        int[] curindex;


        public Join(Set[] srs, byte[][] colJoin, int typ)
        {
                this.typ = typ;
                nrs = srs.length;
                if (typ == RIGHTJOIN) {
                        this.srs = new Set[nrs];
                        this.colJoin = new byte[colJoin.length][];
                        for (int i=0; i<nrs; i++) {
                                this.srs[i] = srs[nrs-1-i];
                                this.colJoin[i] = colJoin[nrs-1-i];
                        }
                }
                else {
                        this.srs = srs;
                        this.colJoin = colJoin;
                }
                tcles  = new byte[this.colJoin[0].length];

                int kc = tcles.length;
                byte[] c1 = this.colJoin[0];

                for (int i=0; i<kc; i++) {
                        tcles[i] = this.srs[0].types[c1[i]];
                }

                // Keys are counted once: two sets of 4 columns joined on 1 key give 1 + 3 + 3 = 7
                // columns.
                Cols = kc;
                for (int j=0; j<nrs; j++)
                    Cols += this.srs[j].Cols - kc;
                icols = new short[Cols];

                for (int i=0; i<kc; i++) {
                        icols[i] = (short)(0xff & this.colJoin[0][i]);  // numero colonne normale
                }
                pile  = new ArrayList[nrs]; // piles des enregistrement des tables d'index de 1 a n
                curpile = 0;
                curindex = new int[nrs];

                // k continues after the key slots; a column is skipped when it is one of that
                // set's key columns.
                for (int s=0, k=kc; s<nrs; s++) {
                        pile[s] = new ArrayList();
                        for (int c = 0; c < this.srs[s].Cols; c++) {
                                int nc=0;      // si numero de la colonne et pas ds la cle
                                while (nc < kc && c != this.colJoin[s][nc])
                                        nc++;
                                if (nc == kc)
                                        icols[k++] = (short)((s<<8) | c);
                        }
                }

                Row = 0;
                colVal = new String[Cols];
                ColName = new String[Cols];
                // 256 slots indexed by the low byte of the name hash, each holding column index +
                // 1. A later column that lands in the same slot overwrites it, and Set.indexOf
                // scans downward from the stored index.
                Colidx = new byte[256];
                for (int i=0; i<Cols; i++) {
                        ColName[i] = this.srs[icols[i] >> 8].ColName[icols[i] & 0xff];
                        Colidx[0xFF & ColName[i].hashCode()] = (byte)(i+1);
                }
        }

        /**
         * Compares the current rows of sets i and j key by key and returns -1, 0 or 1 from the
         * first key that differs.
         */
        int compareRs(int i, int j)
        {
                for (int k=0; k<tcles.length; k++) {
                        int ncles = OpSet.compare(srs[i].value(colJoin[i][k]), srs[j].value(colJoin[j][k]), tcles[k]);
                        if (ncles != 0)
                                return (ncles > 0) ? 1:-1;
                }
                return 0;
        }

        /**
         * Compares set i's current keys with colVal[0..kc-1], the keys of the last emitted row, to
         * find rows that repeat it.
         */
        int compareOld(int i)
        {
                for (int k=0; k<tcles.length; k++) {
                        int ncles = OpSet.compare(srs[i].value(colJoin[i][k]), colVal[k], tcles[k]);
                        if (ncles != 0)
                                return (ncles > 0) ? 1:-1;
                }
                return 0;
        }

        /**
         * Picks the pile row chosen by curindex for the column's set, or the colVal row when the
         * index is 0.
         */
        String combinValue(int c)
        {
                int n  = icols[c] >> 8;
                int nc = icols[c] & 0xff;
                int ic = curindex[n];
                if (ic == 0)
                        return colVal[c];
                String[] pc = (String[])pile[n].get(ic-1);
                return pc[nc];
        }

        public String value(int c)
        {
                if (c < 0 || c >= Cols)
                   return null;
                // Key columns never vary within a combination, so they come from colVal even
                // during a replay.
                if (curpile == 0 || c < tcles.length) // construite directement (hors pile)
                   return colVal[c];
                return combinValue(c);
        }

        /**
         * Returns true only when all current keys are equal. nb is counted against the running
         * maximum, and a set that raised the maximum is not counted, so nb reaches nrs only when
         * every set equals set 0. Otherwise minRs is also set; for keys 3,5,5, maxRs=1, nb=2, the
         * method returns false and minRs=0.
         */
        boolean statCle()
        {
                int nb = 1;
                maxRs=0;
                minRs=0;
                for (int i=0; i<nrs; i++) {
                        if (i > 0) {
                                switch (compareRs(i, maxRs)) {
                                        case 0 : nb++;
                                                 break;
                                        case 1 : maxRs = i;
                                                 break;
                                }
                        }
                }
                if (nb == nrs)
                        return true;
                for (int i=0; i<nrs; i++) {
                        if (compareRs(i, minRs) == -1)
                                minRs = i;
                }
                return false;
        }

        void setVal()
        {
                for (int i=0; i<Cols; i++) {
                        int n  = icols[i] >> 8;
                        int nc = (0xff & icols[i]);
                        colVal[i] = srs[n].value(nc);
                }
        }

        /**
         * Copies only the columns of set idres and stops at the first entry of a later set; for
         * idres 0 this includes the key columns.
         */
        void setVal(int idres)
        {
                for (int i=0; i<Cols; i++) {
                        int n  = icols[i] >> 8;
                        if (n > idres)
                                break;
                        if (n == idres)
                                colVal[i] = srs[n].value(0xff & icols[i]);
                }
        }

        void setNull()
        {
                // Starts after the key and non-key columns of set 0, then blanks the columns of
                // every set flagged in indNull.
                int i = srs[0].Cols;
                while (i < Cols) {
                        int n  = icols[i] >> 8;
                        if ((indNull & (1<<n)) != 0)
                                colVal[i] = "";
                        i++;
                }
        }

        void empile(int idres)
        {
                Set rs = srs[idres];
                int last=0;
                String[] cc = new String[rs.Cols];
                // last tracks the set of the entry just seen, so the loop ends once an entry of a
                // later set appears.
                for (int ic=tcles.length; ic < Cols && last <= idres; ic++) {
                        int r = icols[ic] >> 8;
                        last = r;
                        if (r != idres)
                                continue;
                        int col = icols[ic] & 0xff;
                        cc[col] = rs.value(col);
                }
                pile[idres].add(cc);
        }

        void combinaison()
        {
                // Product of (pile size + 1) over the sets: piles of 2 and 1 rows give 3 * 2 = 6
                // combinations.
                curpile = 1;
                for (int i=0; i<nrs; i++) {
                        curpile *= (pile[i].size()+1);
                }
        }

        void freePile()
        {
                for (int i=0; i<nrs; i++) {
                        pile[i].clear();
                        curindex[i]   = 0;
                }
                curpile = 0;
        }

        // combinaisomn suivant
        boolean nextPile()
        {
                // Decrements the count, then decodes it in mixed radix. Starting from 6 with piles
                // of 2 and 1, the indexes are (2,1), (1,1), (0,1), (2,0), (1,0), then it stops.
                // (0,0), the row built by setVal, was returned when the match was found.
                if (--curpile <= 0)
                        return false;
                int n = curpile;
                for (int i=0; i<nrs; i++) {
                        int ni = pile[i].size();
                        curindex[i] = (n % (ni+1));
                        n = n / (ni+1);
                }
                return true;
        }

        // jointure interne
        int state=-1;
        /**
         * state: -1 not started, 2 searching, 0 a match was just emitted, 1 replaying
         * combinations. eof is a flag for the inner walk and a bitmask of exhausted sets for the
         * outer walk.
         */
        int eof=0;

        boolean inext()
        {
                if (state == -1) {                // first
                        eof = 0;
                        // Any empty source means an inner join has no rows.
                        for (int i=0; i<nrs; i++)
                                if (!srs[i].next())
                                        return false;
                        state = 2;
                }

                if (state == 0) {                // pile
                        boolean existe=false;
                        freePile();          
                        for (int i=0; i<nrs; i++) {
                                if (!srs[i].next()) {
                                    eof = 1;
                                }
                                else if (compareOld(i) == 0) {
                                    empile(i);
                                    existe  = true;
                                    // Reading the same set again puts every consecutive row with
                                    // the old key into its pile. Each set ends on its first row
                                    // with a new key, or is exhausted.
                                    i--;    // relit la meme table
                                }
                        }
                        if (existe) {
                            combinaison();
                            state = 1;
                        }
                        else {
                            state = 2;
                            if (eof != 0)
                                return false;
                        }
                }

                if (state == 1) { // combinaisons
                        if (nextPile())
                                return true;
                        freePile();
                        if (eof != 0)
                            return false;
                        setVal();
                        state = 2;
                }

                int ncles=0;
                for (;;) {
                        if (statCle()) {
                           state = 0;
                           minRs=0;
                           setVal();                             
                           return true;
                        }
                        else {
                                // Moves the lowest set forward until its key reaches or passes the
                                // maximum; minRs is not recomputed here, statCle ranks the sets
                                // again. Any set running out ends the join.
                                while ((ncles = compareRs(maxRs, minRs)) > 0) {
                                        if (!srs[minRs].next())
                                                   return false;
                                }
                        }
                }
        }

    /**
     * Bit i set means set i has no row for the current set-0 key and its columns are blanked.
     */
    int indNull=0;

    /**
     * Set 0 drives: each of its rows yields at least one output row. Every other set supplies its
     * matching columns, or blanks when it has no row with that key.
     */
    boolean lnext()
    {
            if (state == -1) {                // first
                    eof   = 0;
                    indNull = 0;
                    for (int i=0; i<nrs; i++) {
                            // An empty set 0 ends the walk; an empty other set is only flagged.
                            if (!srs[i].next()) {
                                    if (i == 0)
                                            return false;
                                    else
                                            eof |= (1<<i);
                            }
                    }
                    state = 2;
            }
 
            if (state == 0) { // pile
                    boolean existe=false;
                    freePile();
                    for (int i=0; i<nrs; i++) {
                            // Blanked sets were not consumed: their current row has a later key
                            // and is kept for later set-0 rows.
                            if ((indNull & (1<<i)) != 0)
                                continue;
                            if (!srs[i].next()) {
                                   eof |= (1<<i);
                            }
                            else if (compareOld(i) == 0) {
                                      empile(i);
                                      i--;    // relit la meme table
                                      existe = true;
                            }
                    }
                    if (existe == false) {
                            if ((eof & 1) != 0)
                                return false;
                            state = 2;
                    }
                    else {
                            combinaison();
                            state = 1;
                    }
            }

            if (state == 1) {  // combinaisons
                    if (nextPile())
                            return true;
                    freePile();
                    if ((eof & 1) != 0)
                            return false;
                    setVal();
                    state = 2;
            }

            setVal(0);
            indNull=0;
            for (int i=1; i<nrs; i++) {
                    if ((eof & (1<<i)) != 0)
                            continue;
                    int ncles;
                    // A set behind set 0 is advanced and checked again (i--); an equal one has its
                    // columns copied; one ahead is blanked and keeps its row.
                    if ((ncles = compareRs(0, i)) > 0) {
                            if (srs[i].next())
                                    i--;
                            else
                                    eof |= (1<<i);
                    }
                    else if (ncles == 0) {
                            setVal(i);
                    }
                    else
                            indNull |= (1<<i);
            }
            // Exhausted sets are blanked as well.
            indNull |= eof;
            setNull();
            state = 0;
            return true;
    }

    boolean fin = false;

    public boolean eof()
    {
        return fin;
    }

    public boolean next()
    {
        switch (typ) {
                case INNERJOIN : if (inext()) {
                                         Row++;
                                         return true;
                                 }
                                 fin = true;
                                 return false;
                // RIGHTJOIN runs the outer walk over the reversed order, so the originally last
                // set drives.
                case RIGHTJOIN :
                case LEFTJOIN  : if (lnext()) {
                                         Row++;
                                         return true;
                                 }
                                 fin = true;
                                 return false;
        }
        return false;
    }

    public Xdr getXdr()
    {
        // Replaces the inherited rs and consumes all remaining rows. Indicateur holds the column
        // count, no flags, then tab and newline as separators.
        rs   = new Xdr();
        rs.Indicateur = new byte[4];
        rs.Indicateur[0] = (byte)Cols;
        rs.Indicateur[1] = 0;
        rs.Indicateur[2] = 9;
        rs.Indicateur[3] = 10;

        try {
                ByteArrayOutputStream dos = new ByteArrayOutputStream(8192);

                byte[] types = new byte[Cols];
                for (int i=0; i<Cols; i++) {
                        int n  = icols[i] >> 8;
                        int nc = icols[i] & 0xff;
                        dos.write(srs[n].ColName[nc].getBytes());
                        // Every name is followed by a tab, so the header ends with a tab before
                        // the newline.
                        dos.write('\t');
                        types[i] = srs[n].types[nc];
                }
                dos.write('\n');

                rs.colName  = dos.toByteArray();
                rs.type = types;
                dos.reset();
                int Rows = 0;

                while (next()) {
                        int i;
                        // The last column is written after the loop so that it gets a newline
                        // instead of a tab.
                        for (i = 0; i < Cols-1; i++) {
                                dos.write(Encoding.getBytes(value(i)));
                                dos.write('\t');
                        }
                        dos.write(Encoding.getBytes(value(i)));
                        dos.write('\n');
                        Rows++;
                }
                rs.data = dos.toByteArray();
                rs.Rows = Rows;
                return rs;
           }
        catch(Exception e) {
           // Any exception while writing makes the whole result null.
           return null;
         }
    }
}
