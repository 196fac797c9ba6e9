/*
 * Walks every row of the result at construction and collects column ncol, parsed as an int, into
 * tbl. tbl stays null when there is no result, when it has zero rows, or when next stops before
 * Rows rows. A non-numeric value throws NumberFormatException out of the constructor. The cursor
 * is left past the rows it read.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;

public class OidSet extends ItsResult
{
        /**
        * Recoit un ItsResult d'un select oid des enregistrements
        * et les transform en un [] de int.
        */

        int ncol=0;
        int[] tbl;

        private void mktbl()
        {
                if (rs == null || rs.Rows == 0) {
                        tbl = null;
                        return;
                }
                
                tbl = new int[rs.Rows];
                for (int i=0; i<tbl.length; i++) {
                        if (next()) {
                                tbl[i] = Integer.parseInt(value(ncol));
                        }
                        else {
                             tbl = null;
                             return;
                         }
                }
        }

        public OidSet(Xdr rs, int ncol)
        {
                super(rs);
                this.ncol = ncol;
                mktbl();
        }

        public OidSet(Xdr rs)
        {
                super(rs);
                ncol = 0;
                mktbl();
        }


        // donne en sort le tableau
        public int[] getOidSet()
        {
                return tbl;
        }
}
