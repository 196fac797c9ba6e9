/*
 * Scans an HTML byte stream with a three-state loop. Text bytes go to characters. A tag is
 * buffered from < to >, then classified by balise into a start or end callback, or handed back to
 * characters byte by byte when it is not a tag. Subclasses override the empty callbacks to pick
 * out what they need.
 */
package com.elneza.lang.parser;

import java.io.InputStream;

public abstract class HtmlParser
{
    public static final int NOTABAL = 0;

    /**
     * Added to a tag code for a closing tag, so </td> gives 0x400+TD; every start code stays below
     * it.
     */
    public static final int END_TYPE = 0x400;

    public static final int TABLE  = 0x01;
    public static final int THEAD = 0x02;
    public static final int TBODY = 0x03;
    public static final int TR    = 0x04;
    public static final int TH    = 0x05;
    public static final int TD    = 0x06;

    public static final int BAL_A  = 0x61;

    static final int MAXATTRIBUTES = 1024;
    boolean abandon = false;


    public HtmlParser()
    {

    }

    public void characters(int c)
    {

    }

    public void startElement ( int balise, final byte[] b, final int len )
    {


    }


    public void endElement ( int balise,final byte[] b, final int len )
    {

    }



    public void endDocument() throws Exception
    {
    }

	public void startDocument()
    {

	}




   /**
    * Identifie la balise portée par b.
    * @param b les caractères constituants la balise. Commence par
    *        &lt;.
    * @param len La longueur du tableau b contenant effectivement la balise.
    * @return 0, si ce n'est pas une balise
    *
    */

   public int balise(final byte[] b,final int len)
   {
        // Table tags map from their second letter, with a third letter e telling thead from th.
        // Any other tag maps to its lowercased first letter, so <A href> gives BAL_A.
        int ret = 0, i=0;

        if (b[i]!='<')  return 0;
        i++;

        // balise de fin?
        if (b[i]=='/') {
            ret = END_TYPE;
            i++;
        }

        // cas table
        if (((byte)(b[i] | 0x20))=='t') {
            if (((byte)(b[i+1] | 0x20))=='a') return (ret+TABLE);

            if (((byte)(b[i+1] | 0x20))=='h') {
               if (((byte)(b[i+2] | 0x20))=='e') ret+=THEAD;
                else ret+=TH;
               return ret;
            }

            if (((byte)(b[i+1] | 0x20))=='r') return (ret+TR);
            if (((byte)(b[i+1] | 0x20))=='d') return (ret+TD);
            if (((byte)(b[i+1] | 0x20))=='b') return (ret+TBODY);
        }

        if ((b[i]=='=')||(b[i]==' ')) return 0;
        return ret+(b[i] | 0x20);
   }



   void depile(final byte[] b,final int len) {
        int i;
        for (i=0;i<len;i++) {
            // Masked to 0..255 to match the values is.read delivers.
            characters(((int)b[i]) &0xFF);
        }
   }



    /**
     * Parsing du flux de caractéres is.
     */
    public void parse(InputStream is) throws Exception
    {
        int c;

        int i=0;
        int state=0;
        byte b[] = new byte[MAXATTRIBUTES]; // string buffer - blocs de bytes bruts

        int bal;

        int j=0;
        // abandon lets a callback stop the loop; endDocument still runs.
        abandon=false;
        startDocument();

        while ((!abandon)&&((c=is.read())!=-1))   {
            switch(state) {
                case 0:
                    // No break: control falls into case 1 so the < is stored as b[0].
                    if (c!='<') {characters(c); continue;}
                    state = 1;
                    i = 0; // position deb dans le buffer
                case 1: // dans une balise
                    // With 1023 bytes buffered and no >, those bytes and the current one are
                    // dropped and scanning returns to text.
                    if ((i+1)>=MAXATTRIBUTES) { // buffer saturé
                        i=0;
                        state=0;
                        continue;
                    }

                    b[i]=(byte)c;
                    i++; //position buffer
                    // Buffers until >, except that < followed by = or a space ends at once: balise
                    // rejects it and depile returns both bytes as text.
                    if (   (c!='>')&& ((i!=2)||((b[1]!='='))&&(b[1]!=' '))    ) {
                       continue;
                    }
                    state=2;

                case 2: //balise détectée
                    bal=balise(b,i);
                    if (bal!=NOTABAL) {
                        if (bal<END_TYPE) {
                            startElement(bal,b,i);
                        } else {
                            endElement(bal-END_TYPE,b,i);
                        }
                    } else {
                        depile(b,i);
                    }

                    state=0;
                    i=0;
                    continue;
            } // end state


        } // end while
        endDocument();
    }


}
