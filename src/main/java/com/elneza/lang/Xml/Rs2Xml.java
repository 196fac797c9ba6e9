/*
 * Turns every remaining row of an ItsResult into Tags under the document tag. Rows become ROW1,
 * ROW2 and so on, linked by next, and each holds its own number as its value. Each row's children
 * are one tag per column, named from ColName.
 */
package com.elneza.lang.Xml;

import com.elneza.lang.ResultSet.ItsResult;

public class Rs2Xml extends XmlSet {
  public Rs2Xml(String rsName,ItsResult is) {
    super(rsName,is.Cols);
    readFrom(is);
  }

  private void readFrom(ItsResult is) {
    int i=0,j;
    Tag root=null,row=null;
    while (is.next()) {
       row=new Tag("ROW"+(++i));
       if (i==1)
          document.fils=row;
       else
          root.next=row;
       root=row;
       row.set(((""+i).getBytes()));
       row.pere=document;
       row.niveau=1;
       Tag[] col=new Tag[is.Cols];
       for (j=0;j<col.length;j++) {
          col[j]=new Tag(is.ColName[j]);
          // Values are encoded in ISO-8859-1 to match the encoding that writeTo declares.
          col[j].set(is.value(j).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)); // l'encodage declare
          col[j].pere=row;
          col[j].niveau=2;
          if (j>0)
             col[j-1].next=col[j];
       }
       row.fils=col[0];
    }

  }
}
