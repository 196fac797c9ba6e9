/*
 * Base cursor over an Xdr result. init decodes the Xdr when it is flagged, then reads the column
 * count, flags, separators, types and names, and builds a 256-slot name index. Subclasses fill
 * colVal for each row, and value, indexOf and getBlob read from it. The base next only moves Row
 * forward against rs.Rows.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;
import com.elneza.lang.XdrDecoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public abstract class Set implements RsSet
{
    public  Xdr    rs;
    public  String[] ColName;
    public  String[] colVal; // colonne des resulats
    public  int Cols=0;
    protected int Row=0;
    /**
     * Slot = low byte of the name's hash, value = column index + 1, 0 = empty.
     */
    protected byte[] Colidx;

    public  byte sepaChamp = 9;
    public  byte sepaLigne = 10;
    public  int flags=0;
    public byte[] types;

    protected int getSeparateur(byte[] str, int pos)
    {
            while (pos < str.length && str[pos] != sepaChamp && str[pos] != sepaLigne)
                    pos++;
            return pos;
    }

    public String getStrAt(byte[] data, int pos)
    {
            return Encoding.newString(data, pos, getSeparateur(data,pos)-pos);
    }

    protected void init(Xdr data)
    {
        if (data == null)
                return;
        // gere si one a affaire a un Xdr encode ou pas
        if ((data.Indicateur[1]&(1<<7)+(1<<6)) != 0) {
                // Reached when either of the two top bits of Indicateur[1] is set; + binds before
                // &, so the mask is 192.
                rs = new XdrDecoder().decode(data);
        }
        else rs = data;

        Cols = 0xFF & rs.Indicateur[0];
        // Only the low 6 bits are kept; bit 0 selects 2-byte blob lengths in getBlobLen.
        flags = (rs.Indicateur[1] & 0x3F);
        sepaChamp = rs.Indicateur[2];
        sepaLigne = rs.Indicateur[3];
        // Missing types default to all zeros.
        if (rs.type == null)
                rs.type = new byte[Cols];
        types = rs.type; 
        colVal = new String[Cols];
        ColName = new String[Cols];
        Colidx = new byte[256];         // hastable

        if (rs.colName == null) {
                for (int i=0; i<Cols; i++) {
                        ColName[i] =  "C"+i;              // on n'apas le nom des cols ?
                        Colidx[hash(ColName[i])] =(byte)(i+1);
                }
        }
        else {
                int pos=0;
                for (int i=0; i<Cols; i++) {
                        String s = getStrAt(rs.colName, pos);
                        ColName[i] = s;
                        // Skips the name, then pos++ skips its separator.
                        pos += s.length();
                        Colidx[hash(s)] =(byte)(i+1);
                        pos++;
                }
        }
    }

    private int hash(String ColName)
    {
            return 0xFF & ColName.hashCode();
    }

    /**
     * The query is upper-cased and compared with equals, so a stored name matches only when it
     * equals the upper-cased query. A slot collision is handled by scanning downward from the
     * slot's index.
     */
    public int indexOf(String ColName)
    {
            ColName = ColName.toUpperCase();
            int i = 0xFF & Colidx[hash(ColName)];
            if (i == 0)          // 0 = null colonne inexistante
                    return -1;
            for (--i; i>=0; i--)   
                   if (this.ColName[i].equals(ColName))
                       return i;
            return -1;
    }

    /**
     * Reads the length stored in the bytes just before pos, low byte first. With flag bit 0 it is
     * 2 bytes: 0x10 at pos-2 and 0x02 at pos-1 give 0x0210 = 528. Otherwise it is 4 bytes ending
     * at pos-1.
     */
    public int getBlobLen(int pos)
    {
        if ((flags & 0x3F) == 0)
                return 0;
        int r = (0xFF & rs.data[pos-1]) << 8;
        if ((flags & 0x01) == 1)
                return (r | (0xFF & rs.data[pos-2]));
        r = (r | (0xFF & rs.data[pos-2])) << 8;
        r = (r | (0xFF & rs.data[pos-3])) << 8;
        r = (r | (0xFF & rs.data[pos-4]));
        return (r);
    }

    /**
     * Out-of-range columns give null; columns never set give "".
     */
    public String value(int Cl)
    {
            if (Cl < 0 || Cl >= Cols)
                    return null;
            if (colVal[Cl] == null)
                    return "";
            return colVal[Cl];
    }

    public String value(String ColName)
    {
            return value(indexOf(ColName));
    }

    public InputStream getBlob(int Cl)
    {
            InputStream is;
            try {
                    // The column holds an offset into rs.data. Any failure, such as a non-numeric
                    // value, returns null.
                    int p = Integer.parseInt(value(Cl));
                    is = new ByteArrayInputStream(rs.data, p, getBlobLen(p));
            }
            catch (Exception ex) {
                    is = null;
            }
            return is;
    }

    public InputStream getBlob(String ColName)
    {
            return getBlob(indexOf(ColName));
    }

    public boolean eof()
    {
            return (Row >= rs.Rows);
    }

    public boolean next()
    {
            if (eof())
                return false;
            else
                Row++;
            return true;
    }

    public void close()
    {
            rs    = null;
            Colidx = null;
    }

    // pour les psuedo-curseurs
    public boolean moveFirst()
    {
            // Only resets the counter; reloading colVal is left to a subclass's next.
            Row = 0;
            return true;
    }
}
