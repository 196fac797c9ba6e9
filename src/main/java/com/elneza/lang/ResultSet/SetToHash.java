/*
 * A Hashtable whose get ignores stored entries and returns the named column's value in the wrapped
 * Set's current row.
 */
package com.elneza.lang.ResultSet;

import java.util.Hashtable;

public class SetToHash extends Hashtable
{
    public Set rs;

    public SetToHash(Set rs)
    {
        this.rs = rs;
    }

    public Object get(Object ColName)
    {
        return rs.value((String)ColName);
    }
}
