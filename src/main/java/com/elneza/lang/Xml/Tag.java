/*
 * A tree node with a name, a byte value, a depth, and links to its parent, first child and next
 * sibling.
 */
package com.elneza.lang.Xml;

public class Tag {
  public byte[] nom;
  private byte[] val;
  public int niveau;
  public Object fils;
  public Object pere;
  public Object next;

  public Tag(String nom) {
    this.nom=nom.getBytes();
  }

  public Tag() {
  }

  public void set(byte[] val) {
    this.val=val;
  }

  public byte[] get() {
    return val;
  }
}
