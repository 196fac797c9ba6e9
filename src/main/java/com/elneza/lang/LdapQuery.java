/*
 * Holds a query's type byte, clef, champs and search map. dump prints each field as name->value on
 * its own line, and prints null for an absent champs or search.
 */
package com.elneza.lang;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

public class LdapQuery
{
    public byte type;
    public String clef;
    public String[] champs;
    public HashMap search;
    
    public void dump (PrintStream out)
    {
        out.print ("type->" + type+"\n");
        out.print ("clef->" + clef+"\n");
        if (champs == null)
            out.print ("champs->null\n");
        else
            for (int i=0;i<champs.length;i++)
                out.print ("champs["+i+"]->" + champs[i]+"\n");
        if (search == null)
            out.print("search->null\n");
        else
            for (Iterator iterator = search.keySet().iterator(); iterator.hasNext(); ) 
            {
                Object k = iterator.next();
                out.print ("search "+k+"->" + search.get(k)+"\n");
            } 
            
    }
}
