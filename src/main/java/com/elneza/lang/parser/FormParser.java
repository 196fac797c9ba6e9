/*
 * Collects the forms of an HTML page. A form start tag opens a map holding its action, method and
 * name under keys prefixed with +. Each later input with a non-empty name adds its value under
 * that name and its type under -type- plus the name. No end of form is handled, so inputs attach
 * to the latest form and inputs before any form are dropped. Forms are kept in page order and read
 * back by index, by name or as the whole list.
 */
package com.elneza.lang.parser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
* enum forms
* en entree le code html renvoit la table description des forms
*
*/

public class FormParser extends HtmlSaxParser
{
     // Form en cours
    HashMap<String, String> map;
    int state=0;
    ArrayList<HashMap<String, String>> ar = null;


    public FormParser()
    {
        super();
        ar = new ArrayList<HashMap<String, String>>();
    }

    public void startElement( int balise, final byte[] b, final int len ){
        String value;

        switch(balise)
        {
            case FORM: // on rencontre une form ...
                parseAttribute(b,len);
                // The map is added at once, so a form with no inputs still counts.
                map = new HashMap<String, String>();
                map.put("+action", getValue("action"));
                map.put("+method", getValue("method"));
                map.put("+name",   getValue("name"));
                ar.add(map);
                break;
            case INPUT: // input
                parseAttribute(b,len);
                value = getValue("name");
                // A repeated input name keeps only the last value and type.
                if ((map!=null)&&(value!=null)&&(value.length()>0)) {
                    map.put(value,getValue("value"));
                    map.put("-type-"+value,getValue("type"));
                }
                break;
        }
    }


    public HashMap<String,String> getForm(int i)
    {
        if (i < ar.size() && i >=0 ) {
           return ar.get(i);
        }
        return null;
    }

    /**
     * Returns the first form whose name matches ignoring case; null when none does, including for
     * a null argument.
     */
    public HashMap<String,String> getForm(String nom)
    {
        HashMap<String,String> h = null;
        String _nom;
        for (int i=0; i<ar.size();i++) {
           h = ar.get(i);
           _nom = h.get("+name");
           if (_nom!=null && _nom.equalsIgnoreCase(nom)) return h;
        }
       return null;
     }

    public HashMap<String,String> getForm()
    {
        if (ar.size() > 0) {
            return ar.get(0);
        }
        return null;
    }

   /**
    * Returns the parser's own list, so changes to it show in later calls.
    */
   public ArrayList<HashMap<String, String>> getForms()
    {
        return ar;

    }

    public int count()
    {
        return ar.size();
    }




     public static void main( String[] args) throws Exception
     {
        String defaut = "http://www.pagesjaunes.fr/ciweb2g-pagesjaunes/RecherchePagesJaunes.do?langue=fr";

        URL url = null;

        if (args.length==0) {
            url = new URL(defaut);
        } else url = new URL(args[0]);
        HttpURLConnection cnx = (HttpURLConnection)url.openConnection();
        // setFollowRedirects is static and applies to every HttpURLConnection created later.
        cnx.setFollowRedirects(true);
        cnx.connect();
        InputStream is = cnx.getInputStream();
        FormParser p = new FormParser();

        p.parse(is);
        is.close();
        cnx.disconnect();

        System.out.println("count:"+p.count());

        HashMap<String,String> h;

        for (int i=0; i<p.count(); i++) {

            h = p.getForm(i);
            if (h==null) continue;
            System.out.println("*****************************");
            System.out.println("FORM Nom:"+h.get("+name"));
            System.out.println("FORM Action:"+h.get("+action"));
            System.out.println("FORM Method:"+h.get("+method"));

            System.out.println("-----------------------------");
            for (String key : h.keySet())
            {
               // Keys starting with + or - hold form metadata and field types, so only field names
               // are listed.
               if ((key.charAt(0)=='+')||(key.charAt(0)=='-')) continue;
               String type = h.get("-type-"+key);
               System.out.println(key+"\t"+h.get(key)+"\ttype:"+(type==null?"?":type));
            }
            System.out.println("-----------------------------\n");
        }

    }

}
