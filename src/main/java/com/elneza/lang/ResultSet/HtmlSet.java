/*
 * Adds HTML-encoded accessors to ItsResult, passing each column value, read by position or by
 * name, through Substitue.htmlEncode.
 */
package com.elneza.lang.ResultSet;

import com.elneza.lang.Xdr;
import com.elneza.util.Substitue;

public class HtmlSet extends ItsResult {

  public HtmlSet(Xdr rs) {
    super(rs);
  }

  public String htmlValue(int col) {
    return Substitue.htmlEncode(value(col));
  }

  public String htmlValue(String name) {
    return Substitue.htmlEncode(value(name));
  }

}
