package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;
import com.elneza.lang.XdrTypes;

/**
 * Gives random access by row to a result set by indexing the start offset of every field.
 */
public class ArraySet extends Set
{
  /**
   * Field start offsets in row-major order, at row*Cols+col; one slot more than the field count.
   */
  private int[] pointeur; 
  private byte[] data; 
  public int Rows;

  private void initSimple()
  {
    byte b0 = sepaChamp;
    byte b1 = sepaLigne;
    int i = 1;
    pointeur[0] = 0; 
    // Each field or row separator starts the next field. A separator after the last field fills
    // the extra slot.
    for (int p=0; p<data.length; p++) {
        if ((data[p]==b0)||(data[p]==b1)) pointeur[i++] = p+1;
    }
  }

  private int getShort( int pos) {
    // Little-endian: bytes 0x34, 0x12 give 0x1234.
    return ((0xFF&(int)data[pos+1])<<8)|(0xFF&(int)data[pos]);
  }

  private int getInt( int pos) {
    return ((0xFF&(int)data[pos+3])<<24)   | 
           ((0xFF&(int)data[pos+2])<<16) | 
           ((0xFF&(int)data[pos+1])<<8) | 
           (0xFF&(int)data[pos]);
  }

  private String getVarVal( int pos, int col)
  {
    int l;
    int p = pos;
    // The test works because SMALL is 0x01.
    if ((flags&XdrTypes.SMALL)==1) {
        l = getShort( p);
        if (l==0) return "";
        p += 2;
    } else {
        l = getInt( p);
        if (l==0) return "";
        p += 4;
    }
    // Fields have a 2-byte (SMALL) or 4-byte length prefix; a zero length gives "" without
    // decoding.
    return Encoding.newString( data, p, l);
  }

  private void initVar()
  {
    // Fields follow each other with no padding: the next field is at prefix size plus length.
    int p=0;
    if ((flags&XdrTypes.SMALL)==1) {
        for (int i=0; i<pointeur.length-1; i++)  {
            pointeur[i] = p;
            p += 2+getShort(p);
        }
    } else {
        for (int i=0; i<pointeur.length-1; i++) {
            pointeur[i] = p;
            p += 4+getInt(p);
        }
    }
  }

  /**
   * Initialise un ResultSet à partir d'un objet Xdr.
   *
   * @param s ResultSet en mode Xdr
   */
  public ArraySet( Xdr s) {
    init( s);
    Rows = rs.Rows;
    data = rs.data;
    pointeur = new int[1+(Cols*Rows)];
    if ((flags&XdrTypes.ALLFORMAT)==XdrTypes.NORMAL) initSimple(); else initVar();
  }

  /**
   * Convertit un Set en ArraySet.
   *
   * @param kalset Set source
   */
  public ArraySet( Set kalset) {
    this.ColName = kalset.ColName;
    this.colVal = kalset.colVal;
    this.Colidx = kalset.Colidx;
    this.types = kalset.types;
    this.sepaChamp = kalset.sepaChamp;
    this.sepaLigne = kalset.sepaLigne;
    this.flags = kalset.flags;
    this.Cols = kalset.Cols;
    this.rs = kalset.rs;
    this.data = rs.data;
    this.Rows = rs.Rows;
    pointeur = new int[1+(Cols*Rows)];
    if ((this.flags&XdrTypes.ALLFORMAT)==XdrTypes.NORMAL) initSimple(); else initVar();    
  }
  
  /**
   * Retourne la valeur d'un champ d'une ligne spécifique.
   * @param row   numéro de la ligne
   * @param col   index du champ (numéro de la colonne)
   */
  public String value( int row, int col) {
    try
    {
      int p = row*Cols+col;
      if ((flags&XdrTypes.ALLFORMAT)==XdrTypes.NORMAL) { 
          return getStrAt(data, pointeur[p]);
      }
      return getVarVal( pointeur[p], col);
    } catch (Exception e) {
      // A bad row or column, or any call after close(), gives null.
      return null;
    }
  }

  /**
   * Retourne la valeur du champ spécifié par le nom de colonne.
   * @param row   numéro de la ligne
   * @param column  nom de la colonne
   */
  public String value(int row, String column)
  {
    return value(row,indexOf(column));
  }
  
  
  /**
   * Retourne la valeur du champ d'index col de la ligne concernée par l'objet.
   * @param col   index du champ (numéro de colonne)
   */
  public String value( int col) {
    return value( Row - 1, col);
  }

  /**
   * Métode pour libèrer les ressources allouées par l'objet ArraySet.
   */
  public void close() {
      // Only the offset table is freed, so value() returns null afterwards.
      pointeur = null;
  }
  
  // Calcule la cle pour une ligne composée de plusieurs colonnes.
  private String setCle( String[] l) {
    String cle = "";
    // Ends each value with char 1 so that {"a","bc"} and {"ab","c"} give different keys.
    for (int i=0; i<l.length; i++) cle += l[i]+((char)1);
    return cle;
  }
  
  private int index[];
  private String cles[];
  
  /**
   * Retourne la ligne dont l'identifiant est cle. 
   *
   * @param cle l'index doit avoir été construit par un appel de index();
   */
  public int getRow( String cle)
  {
    // Linear scan that compares the hash first. With duplicate keys the first row wins; -1 if
    // none. Needs a prior index() call.
    int h = cle.hashCode();
    for (int i=0; i<index.length; i++) {
        if (h==index[i] && cle.equals(cles[i])) return i;
    }
    return -1;
  }
  
  public int getRow(String[] sl)
  {
    return getRow( setCle(sl));
  }
  
  public void index( int[] colIdx)
  {
    String[] data = new String[colIdx.length];
    index = new int[Rows];
    cles = new String[Rows];
    for (int i=0; i<Rows; i++)
    {
      for (int j=0; j<data.length; j++)
      {
        data[j] = value(i,colIdx[j]);
      }
      // Keys built here carry the separator, so only getRow(String[]) matches them.
      cles[i] = setCle(data);
      index[i] = cles[i].hashCode();
    }
  }

  public void index( String[] col)
  {
    int n=0;
    int[] colIdx = new int[col.length];
    while (n<col.length) colIdx[n] = indexOf(col[n++]);
    index( colIdx);
  }

  public void index( int col)
  {
    index = new int[Rows];
    cles = new String[Rows];
    // A single-column index stores the raw value with no separator; look it up with
    // getRow(String).
    for (int i=0; i<Rows; i++) index[i] = (cles[i] = value(i,col)).hashCode();
  }

  public void index( String col)
  {
    index( indexOf(col));
  }
  
  public void index( int colMin, int colMax)
  {
    // colMax is exclusive: (2, 5) indexes columns 2, 3 and 4.
    int[] colIdx = new int[colMax-colMin];
    int n=0;
    while (colMin<colMax) colIdx[n++] = colMin++;
    index( colIdx);
  }
}
