/*
 * Holds a tree of Tags under a root document tag and writes it as XML. After an iso-8859-1
 * declaration, each tag is written as its open tag, escaped value, children and close tag,
 * following siblings by next and children by recursion.
 */
package com.elneza.lang.Xml;

import java.io.OutputStream;
import java.util.Hashtable;

public abstract class XmlSet {
  protected Hashtable tag;
  protected Tag document;

  private void init(String doc,int cols) {
    tag=new Hashtable(cols);
    document=new Tag(doc);
    document.set("".getBytes());
    document.niveau=0;
  }

  public XmlSet(String doc,int cols) {
      init(doc,cols);
  }

  public XmlSet(String doc) {
      init(doc,64);
  }

  private void tree(OutputStream os,Tag t) throws Exception {
     Tag p=t;
     do {
       os.write('<');
       os.write(p.nom);
       os.write('>');
       byte[] v=p.get();
       // Only < and & are escaped, so a<b is written as a&lt;b; every tag written must have a
       // value set, because get() is used directly.
       for (int i=0;i<v.length;i++) // valeur echappee
         if (v[i]=='<') os.write("&lt;".getBytes());
         else if (v[i]=='&') os.write("&amp;".getBytes());
         else os.write(v[i]);
       if (p.fils!=null)
         tree(os,(Tag)p.fils);
       os.write('<');
       os.write('/');
       os.write(p.nom);
       os.write('>');
       p=(Tag)p.next;
     }  while (p!=null) ;

  }

  public void writeTo(OutputStream os) throws Exception {
    Tag root=document;
    os.write("<?xml version='1.0' encoding='iso-8859-1'?>".getBytes());
    tree(os,root);
  }


}
