/*
 * Collects the attributes of every frame tag in a page into a list of maps, read back by position
 * or by the frame's name; main reads a page from standard input and prints each frame's src and
 * name.
 */
package com.elneza.lang.parser;

import java.util.ArrayList;
import java.util.HashMap;

public class FrameParser extends HtmlSaxParser
{
    // Liste des frames
    ArrayList<HashMap<String, String>> ar = new ArrayList<HashMap<String, String>>();
    public FrameParser() {
        super();
    }


    public void startElement( int balise, final byte[] b, final int len )
    {
        switch( balise ) // Lieu au debut d'une balise
        {
            // This case takes every tag coded 'f'; the tagName test keeps only frame, and attrs is
            // copied so each entry keeps its own attributes.
            case 'f': // on rencontre une frame ...
                parseAttribute(b,len);
                if (tagName.equals("frame")) {
                    ar.add(new HashMap<String, String>(attrs));
                }
                break;
        }
    }

    public int count()
    {
        return ar.size();
    }

    public HashMap<String,String> getFrame(int i)
    {
        if ((i>=0)&&(i<ar.size())) {
           return ar.get(i);
        }
        return null;
    }

    /**
     * Matches the name ignoring case and skips frames without one; a null nom throws.
     */
    public HashMap<String,String> getFrame(String nom)
    {
        HashMap<String,String> h;
        String n = nom.toLowerCase();
        for (int i = 0; i<ar.size(); i++) {
            h = getFrame(i);
            String name = h.get("name");
            if (name!=null && n.equals(name.toLowerCase())) return h;
        }
        return null;
    }

    /**
     * Returns null when the index is out of range or the frame lacks the attribute.
     */
    public String getFrameAttr(int i,String attr)
    {
        HashMap<String,String> h = getFrame(i);
        if (h!=null) {
           return h.get(attr);
        }
        return null;
    }

    public String getFrameAttr(String nom,String attr)
    {
        HashMap<String,String> h = getFrame(nom);
        if (h!=null) {
           return h.get(attr);
        }
        return null;
    }


    public static void main( String[] args) throws Exception
    {
        FrameParser h=new FrameParser(); // analyseur de frames
        h.parse(System.in);               // Lance l'analyse html syntaxique
        for (int i=0;i< h.count(); i++) {
            System.out.println("src:"+h.getFrameAttr(i,"src")+" - nom: "+h.getFrameAttr(i,"name"));
        }
    }

}
