/*
 * A result set with one row whose values are all empty strings; next() returns true once, then
 * false.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;

public class EmptyResult extends Set
{
  boolean ko = false;
  public EmptyResult( Xdr xdr) { }
  public boolean next() {
    if (ko) return false; else ko = true;
    return true;
  }
  public String value(int col) { return ""; }
  public String value(String col) { return ""; }

}
