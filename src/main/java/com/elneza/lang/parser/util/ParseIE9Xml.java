/*
 * Reads an XML capture of a browser navigation as SAX callbacks and rebuilds each recorded entry,
 * with its page reference, request method, URL, cookie, post data and response status, length,
 * type and body. Then it prints the entries or emits a replay script. `startElement`, `characters`
 * and `endElement` share the integer `state` and the current entry `cur`: start tags move the
 * state forward, text is stored according to the state, and end tags close a field. `main` parses
 * standard input first. It then calls `dump`, `doWget` or `doJava`, which only read `entries` and
 * so need a finished parse.
 */
package com.elneza.lang.parser.util;

import com.elneza.lang.parser.HtmlSaxParser;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 *  Permet la capture avec l'outil Internet Explorer om de la navigation effectuee.
 *  La navigation peut donner lieu a des appels <code>wget</code> ou a la semi-generation de code java avec les
 *  outils d'envoi tiers offerts par com.elneza.net.* et les parseurs com.elneza.lang.parser.*
 *
**/

public class ParseIE9Xml
    extends HtmlSaxParser
{

    /**
     * Entries in document order; created when the entries element opens, so it stays null if the
     * input never has one.
     */
    ArrayList<Entry> entries;
    /**
     * Entry being filled; every text and tag callback in states 2 and above writes into it.
     */
    Entry cur;

    /**
     * One captured exchange; `pageref` groups the entries that belong to the same visible page.
     */
    class Entry
    {
        /**
         * Request keys used are method, url, cookie and post; response keys are status,
         * content-length, content-type and body; `response` stays null until a response element
         * opens.
         */
        HashMap<String,String> request,response;
        int pageref;
    }


    // etat de l'automate de lecture du XML
    int state=0;

    /**
     * Only the `&amp;` entity is turned back into `&`; any other entity stays as written.
     */
    String xmlDecode( String s )
    {
        return s.replace("&amp;", "&");
    }

    // encode les espaces et les caracteres non ASCII apres le '?'
    String assureGetEncoding( String u )
    {
        // Without a '?', the URL is returned as it is; otherwise everything up to and including
        // the '?' is copied unchanged.
        int qu = u.indexOf( '?');
        if( qu == -1 ) return u;

        int i = qu + 1;

        StringBuilder sb = new StringBuilder();
        sb.append( u.substring(0,i) );

        for(   ; i < u.length(); i++ ) {
            char c = u.charAt(i);
            if( c == ' ' ) { sb.append( "%20" ); continue; }
            // Keeps the low byte in lowercase hex, so é (0xE9) becomes %e9; a space becomes %20,
            // as in `a?x=a b` giving `a?x=a%20b`.
            if( c > 0x7F    ) {  sb.append( "%"+Integer.toHexString( c & 0xFF )); continue; }
            sb.append( c );
        }
        return sb.toString();
    }

    /**
     * Text is kept only in states that name a field; the state reached by the last start tag
     * decides which key receives it.
     */
    public void characters(byte [] buf,int offset,int len )
    {
        // States 0 to 2 lie outside any field, so their text, such as whitespace between tags, is
        // dropped.
        if( state < 3 ) return;

        switch( state ) {
          // `pageref` must be a plain integer text, or `parseInt` throws and the parse stops.
          case 3:   cur.pageref = Integer.parseInt( new String( buf,offset,len )); break;

          case 6:    cur.request.put( "method", new String( buf,offset,len )); break;
          case 8:    cur.request.put( "url", xmlDecode( new String( buf,offset,len ))); break;

          // Only a header named Cookie leads to state 12; other names leave state 11, so the next
          // header's name is tested in turn.
          case 11:   if( (new String( buf,offset,len )).equals("Cookie")) state = 12; break;
          case 13:   cur.request.put( "cookie", new String( buf,offset,len )); break;

          case 17:  {
              // Post text is appended instead of replaced, so text delivered in several chunks is
              // joined in order.
              String s = cur.request.get("post");
              if( s == null )
                  cur.request.put( "post", xmlDecode(new String( buf,offset,len )));
              else
                  cur.request.put( "post", s+xmlDecode(new String( buf,offset,len )));
              break;
          }

          case 21:   cur.response.put( "status", new String( buf,offset,len )); break;
          case 24: {
              String s = new String( buf,offset,len );
              // Any other response header name leaves the state at 24, where the text of the
              // following elements is still tested against these two names.
              if( s.equals("Content-Length")) state = 25; else
              if( s.equals("Content-Type"))   state = 27;
              break;
          }
          // Going straight back to 22 in the text callback lets the next header element be
          // recognised without waiting for an end tag.
          case 26:  cur.response.put( "content-length", new String( buf,offset,len )); state=22; break;
          case 28:  cur.response.put( "content-type",   new String( buf,offset,len ));  state=22;  break;
          case 30:  {
              String s = cur.response.get("body");
              if( s == null )
                  cur.response.put( "body", new String( buf,offset,len ));
              else
                  cur.response.put( "body", s+new String( buf,offset,len ));
              break; }
        default: ;
        }
    }

      /**
       * Start tags move the reader down the capture: entries, entry, pageref, request, method,
       * url, headers, then query or post data, then response. Names that do not fit the current
       * state are ignored.
       */
      public void startElement( int ns, byte [] buf,int len  )
      {

          switch( state )
          {
              case 0:
                  // The length test rejects names of another length before a String is built.
                  if( len == 7 && "entries".equals( new String( buf,0,len )))
                  {
                      entries = new ArrayList<Entry>();
                      state = 1;
                  }
                  return ;

              case 1:
                  if( len == 5 && "entry".equals( new String( buf,0,len )))
                  {
                      cur = new Entry();
                      entries.add( cur );
                      state = 2;
                  }
                  return ;

              case 2:
                  if( "pageref".equals( new String( buf,0,len )))
                      state = 3;
                   return;

              case 3: return;

              // A new request map is created here, so request values stored earlier for this entry
              // are dropped.
              case 4:
                  if( "request".equals( new String( buf,0,len )))
                  {
                      cur.request = new HashMap<String,String>();
                      state = 5;
                  }
                  return ;

              case 5:
                  if( "method".equals( new String( buf,0,len )))
                      state = 6;
                  return ;

              // A url may follow directly while the method text is still open, so state 6 is
              // handled like 7.
              case 6:   /// fallthrough
              case 7:  if( "url".equals( new String( buf,0,len ))) state = 8; return;

              case 8:   return;

              case 9:
                 if( "header".equals( new String( buf,0,len ))) state = 10;
                  return ;

             // Reached from the header opening (10) or from a non-Cookie name (11), so each
             // further header name is checked again.
             case 10:     /// fallthrough
             case 11:
                 if( "name".equals( new String( buf,0,len )))
                 {
                     state = 11;
                 }
                return ;


              case 12:
                  if( "value".equals( new String( buf,0,len )))
                      state = 13;
                   return ;

              // A queryString element only moves the state to 15, and its content is not stored; a
              // postData element leads on to its text.
              case 14:
                 if( "queryString".equals( new String( buf,0,len )))
                     state = 15;
                 if( "postData".equals( new String( buf,0,len )))
                     state = 16;
                return;

              case 16:
                  if( "text".equals( new String( buf,0,len )))
                      state = 17;
                  return ;

              // Handles 13, 15, 17 and all response states; a response tag seen in any of them
              // starts a fresh response map.
              default:

                  if( "response".equals( new String( buf,0,len )))
                  {
                      state = 20;
                      cur.response = new HashMap<String,String>();
                      return ;

                  }

                  // Request-side states not named above ignore the tag until the request closes.
                  if( state < 20 ) return;

                  switch( state )
                  {

                      case 20:  if( "status".equals( new String( buf,0,len )))
                                    state = 21;
                                  return ;

                      case 22: if( "header".equals( new String( buf,0,len ))) state = 23;
                                  return ;

                     case 23:
                     if( "name".equals( new String( buf,0,len )))
                 {
                     state = 24;
                 }
                return ;

                      case 25: if( "value".equals( new String( buf,0,len )))
                                    state = 26;
                                  return ;

                      case 27: if( "value".equals( new String( buf,0,len )))
                                    state = 28;
                                  return ;


                      // Outside the named response states a text element starts the body, for
                      // example after status (21) or while scanning header names (24).
                      default:
                          if( "text".equals( new String( buf,0,len )))
                              state = 30;
                          return;

                  }
          }

      }

      /**
       * End tags close the field opened in the matching state. In the other states the name
       * arrives with its leading slash, so "/request" has length 8.
       */
      public void endElement( int ns,byte [] buf,int len  )
   {

    switch( state )
    {
      case 3: state = 4; break;
      case 6: state = 7; break;
      case 8: state = 9; break;
      case 13: state = 14; break;
      // Closing the query string, cookie value or post text returns to 14, where queryString or
      // postData may still follow.
      case 15: state = 14; break;
      case 17: state = 14; break;
      case 21: state = 22; break;
      case 30: state = 31; break;
       default:
      if( len == 8 && "/request".equals( new String( buf, 0,len )))
          state = 20;
      // A request with no Cookie header reaches the end of its headers below state 14 and is moved
      // to 14 here.
      if( len == 8 && "/headers".equals( new String( buf, 0,len )) && state < 14)
          state = 14; // requete sans Cookie
      // State 255 matches no case in any callback, so everything after the entries element is
      // ignored.
      if( len == 8 && "/entries".equals( new String( buf, 0,len ))) {
          state = 255; abandon = true;
          System.out.println( "Abandon" );
          return;
      }
      // Closing an entry goes back to 1, so the next entry tag creates a new `Entry`.
      if( len == 6 && "/entry".equals( new String( buf, 0,len )))
          state = 1;


   }

  }
    
    /**
     * Prints the number of entries read; it needs `entries` to have been created.
     */
    public void endDocument()
    {
        System.out.println( "NAV:"+entries.size() );
    }
    
    /**
     * Entries without a response print only their request lines; values that were never captured
     * print as "null".
     */
    public void dump()
    {
        for( int i =0; i < entries.size(); i++ )
        {
            Entry e =  entries.get(i ) ;
            System.out.println( "===n:"+i+" pageref:"+e.pageref );
            System.out.println( "request:"+e.request.get("method")+
                "\t"+e.request.get("url") );
            System.out.println( "cookie:"+e.request.get("cookie")+
                "\t"+e.request.get("queryString")+
                "\npostData:"+e.request.get("post") );
            
            if( e.response != null )
            {
                System.out.println( "contentlen:"+e.response.get("content-length")+
                    "\t"+e.response.get("content-type")  );
                System.out.println( "body:"+e.response.get("body") );
            }
        }

    }


      /**
       * Builds a page label: component -1 gives just the page number, for example 3, and component
       * 1 adds a letter, giving 3b.
       */
      String numPg( int p,int c )
      {
            if( c == -1 ) return ""+p;
            c += 'a';
            return ""+p+((char) c);
     }

    /**
     * Writes a shell script with one wget call for each entry that answered 200 with an HTML
     * content type. `args[0]` is the script path, `args[1]` the folder for pages and cookies, and
     * a third argument turns off the listing of skipped entries.
     */
    public void  doWget( String args[] )
        throws Exception
    {
        PrintWriter prn = new PrintWriter( args[0 ] );
        
        int p=-1,c=0,n=0;

        String tp = ".";
        String cookpage = null;


        boolean debug = true;

        if( args.length > 1 ) tp = args[1];
        // A trailing slash is removed because the script adds its own "/" after `$pages`.
        if( tp.endsWith( "/" )) tp=tp.substring(0,tp.length()-1);
        if( args.length > 2 ) debug=false;

        prn.println( "#!/bin/sh");
        prn.println( "# Options wget \u00c3\u00a0 positionner ici.");
        prn.println( "WGET=\"wget --keep-session-cookies "+" --no-check-certificate "+ "\"\n");
        prn.println( "# Pages et cookies dans ce repertoire");
        prn.println( "pages="+ tp +"\n");
        prn.println( "# Notas:");
        prn.println( "# le nom des pages est pr\u00c3\u00a9fix\u00c3\u00a9 par p[0-9]*_[0-9]*.html");
        prn.println( "# o\u00c3\u00b9 pxx est l'index de la page dans la nav");
        prn.println( "# et _xx l'index du composant de la page");
        prn.println( "# le nom des cookies est l'index soumission suffx\u00c3\u00a9 par .cook\n");
        prn.println( "# navigation\n");
        for( int i =0; i < entries.size(); i++ )
        {
            Entry e =  entries.get(i ) ;
            // A new pageref resets the component counter to -1, so the increment that follows
            // numbers the first component 0.
            if( e.pageref != p ) { p = e.pageref; c = -1; }
            c++;
            String sh = e.response.get( "status" );
            int is = 0;
            if( sh != null ) is = Integer.parseInt(sh);
            String iestatus = ""+p+"_"+c;
            String ct = e.response.get( "content-type" );
            // The status must be numeric when present; a missing status counts as 0, so that entry
            // is skipped.
            if( is == 200 && ct != null && (ct.indexOf( "text/html" ) != -1 ))
            {
                prn.println( "##########################################################\n"+
                        "## index nav: " + i + " page en cours: "+p + " composant:"+c+
                        " iestatus:"+is+
                        "\n##########################################################" );

                String url = assureGetEncoding( e.request.get( "url"));
                String pn = "p"+n++;
                // Each call saves its cookies to a file named by the entry index and loads the
                // file of the previous emitted call, so the session carries through the chain.
                prn.println( "\n$WGET --save-cookies $pages/"+i+".cook "+
                    (cookpage==null?"":"\\\n --load-cookies "+cookpage )+
                    " \\\n "+
                    "\""+url+"\""+
                    (e.request.get("method").equals("GET")?
                        "" :" \\\n --post-data \""+e.request.get("post")+"\"")+
                     " \\\n -O $pages/"+pn+".html\n");
                // Only emitted calls update `cookpage`, so skipped entries never break the cookie
                // chain.
                cookpage = "$pages/"+i+".cook";
            }
           else if( debug )
           {
                prn.println( "##########################################################\n"+
                "## index nav: " + i + " page en cours: "+p + " composant:"+c+
                " iestatus:"+is+
                "\n##########################################################" );

                 prn.println( "\n## On ignore :"+
                    "\n## url: "+e.request.get( "url")+
                    "\n## method: "+  e.request.get("method")+
                    "\n## status: "+  e.response.get( "status")+
                    "\n## content-type: "+  ct+
                    "\n## content-length: "+  e.response.get( "content-length")+"\n" );
           }

        }
         prn.println( "\nexit 0" );
         prn.close();
    }


    /**
     * Generates a Java class whose `run` method replays the same HTML requests through
     * `HttpConnecteur`. It takes the same arguments as `doWget`, and the class name is the output
     * path cut at ".java".
     */
    public void doJava( String args[] )
        throws Exception
    {
        PrintWriter prn = new PrintWriter( args[0 ] );

        int p=-1,c=0,n=0;

        String tp = "./";
        String cookpage = null;

        // Everything before ".java" is used, so a path like out/Nav.java yields the class name
        // out/Nav.
        String classname= args[0].substring( 0,args[0].indexOf( ".java"));


        boolean debug = true;

        // The pages folder is given a trailing slash here because the generated code joins it
        // directly with p0.html and so on.
        if( args.length > 1 ) tp = args[1]+ (args[1].endsWith( "/")?"":"/" );
        if( args.length > 2 ) debug=false;


        prn.println( "import com.elneza.net.*;\nimport com.elneza.lang.parser.*;"+
            "\nimport java.util.HashMap;\nimport java.io.*;\n" );

        prn.println( "\n\n/**"+
           "\n * "+classname +"." +
           "\n * date: "+(new Date())+
           "\n * comments: " + (debug?"verbeux":"r\u00c3\u00a9duits")+
            "\n**/\n" );

        prn.println( "\n\npublic class "+classname + " { \n\n\n" );

        prn.println( "HttpConnecteur htp;\n" );
        prn.println( "/**\n *  Options sorties"+
                " \u00c3\u00a0 positionner ici.\n**/\n " );

        prn.println( "/**\n * Pages et cookies dans ce repertoire\n**/\n" );
        prn.println( "String pages=\""+ tp +"\";\n" );
        prn.println( "/** Notas:");
        prn.println( " * les pages sont numerot\u00c3\u00a9es dans l'ordre d'appel pXX.html");
        prn.println( " * les noms des r\u00c3\u00a9f\u00c3\u00a9rences aux pages visibles de la ");
        prn.println( " * navigation i.e sont : ");
        prn.println( " * numero de la page visible 0..n ");
        prn.println( " * _  indice du composant page 0..n ");
        prn.println( " * le nom des cookies est l'index soumission suffx\u00c3\u00a9 par .cook");
        prn.println( "**/");

        prn.println( "\n\n/**\n * "+classname+"." +
            "\n * @param argv : arguments du main"+
            "\n * @param config : Map de param\u00c3\u00a8tres ou null"+
            "\n * @param cooks : une classe Cookies ou null" +
            "\n*/\n" );

        prn.println( "public "+classname +
            "( String argv[], HashMap<String,Object> config, Cookies cooks )\n{\n"+
            "  htp = new HttpConnecteur(cooks, config);\n"+
            "  htp.setDefaultFlags( htp.NO_VERIFY | htp.ADD_REFERER );\n"+
            "  htp.addGlobalHeader(\"user-agent\",\n"+
            "      \"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)\");\n}"
         );

        prn.println( "\n\n/**\n * " +
            "navigation\n**/" );
        prn.println( "public void run()\n\tthrows Exception\n{\n InputStream in;\n FormParser frm;\n"  );

        for( int i =0; i < entries.size(); i++ )
        {
            Entry e =  entries.get(i ) ;
            if( e.pageref != p ) { p = e.pageref; c = -1; }
            c++;
            String sh = e.response.get( "status" );
            int is = 0;
            if( sh != null ) is = Integer.parseInt(sh);
            String iestatus = ""+p+"_"+c;
            String ct = e.response.get( "content-type" );
            if( is == 200 && ct != null && (ct.indexOf( "text/html" ) != -1 ))
            {
                prn.println( "////////////////////////////////////////////////////////////\n"+
                        "// index nav: " + i + " page en cours: "+p + " composant:"+c+
                        " iestatus:"+is+
                        "\n////////////////////////////////////////////////////////////" );

                // POST is matched without regard to case, and its URL is written without
                // `assureGetEncoding`; GET URLs are encoded.
                if( e.request.get("method").equalsIgnoreCase( "post"))
                    prn.println( "\n in = htp.postUrl( \""+e.request.get( "url")+
                         "\",\n\t\""+e.request.get("post") +  "\",\n\t0);" );
                else    prn.println( "\n in = htp.getUrl( \""+ assureGetEncoding( e.request.get( "url") )+
                        "\",\n\t0);" );

                
                prn.println( " // Si Log " );
                // `n` counts only emitted pages, so the saved files are numbered p0, p1 and so on,
                // with no gaps.
                String pn = "p"+n++;
                prn.println( " in = htp.dbg(in ,pages+\""+pn+".html\");\n" );
                prn.println( " // Si besoin" );
                prn.println( " frm = new FormParser();" );
                prn.println( " frm.parse(in);\n" );
                prn.println( " // En tout cas\n in.close();") ;
             }
            else if( debug )
            {
                prn.println( "////////////////////////////////////////////////////////////\n"+
                "// index nav: " + i + " page en cours: "+p + " composant:"+c+
                " iestatus:"+is+
                "\n////////////////////////////////////////////////////////////" );

                 prn.println( "\n\t/**"+
                    "\n\t On ignore :"+
                    "\n\t url: "  +e.request.get( "url")+"\n\t"+
                    " method: "+  e.request.get("method")+"\n\t"+
                    " status: "+  e.response.get( "status")+"\n\t"+
                    " content-type: "+  ct+"\n\t"+
                    " content-length: "+  e.response.get( "content-length")+"\n\t**/" );
            }

        }
        prn.println( "\n}\n" );


        prn.println( "\npublic static void main( String a[] )"+
            "\n\tthrows Exception \n{\n HashMap<String,Object>env = new HashMap<String,Object>();\n " +
            "/** env.put(keystore, client_cert .... etc... */\n "+classname+
            " tst = new "+classname+"(a,env,null);"  );
        prn.println( " tst.run();"   );
        prn.println( "}"   );
        prn.println( "}"   );

        prn.close();
    }

    /**
     * Parses a capture from standard input, then picks the output from the extension of the first
     * argument.
     */
    public static void main( String a[] )
        throws Exception
    {
        ParseIE9Xml effie = new ParseIE9Xml();
        effie.parse( System.in );
        // With no argument the entries are only printed and the program stops.
        if( a.length==0 ) { effie.dump(); System.exit(0 ); }

        if( a.length > 0 )
        {
            // Any extension other than .wg or .java ends the program with status 0x41 (65).
            if( a[0].endsWith( ".wg" ))effie.doWget( a );
            else
            if( a[0].endsWith( ".java" ))effie.doJava( a );
            else
            { System.err.println( "Not implemented "+a[0] ); System.exit( 0x41 ); }
        }
    }


}
