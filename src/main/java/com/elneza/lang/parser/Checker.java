/*
 * Reads an XML status report with SAX and builds a tree of Hashtables. The checker element's
 * attributes go straight into data. Each site and node element is pushed on a stack when it opens,
 * and popped into its parent under its name when it closes. Each node is graded from its value,
 * min and max attributes and flagged when its date is older than maxdate minutes, and these marks
 * are raised into every enclosing node and site. disp renders the finished tree as nested HTML
 * lists, and main exits with the sum of the alert and late counters.
 */
package com.elneza.lang.parser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class Checker
    extends DefaultHandler
{
    int niveau=0;
    /**
     * Tree root: checker attributes, one entry per site keyed by its name, and the Alert and Late
     * data totals once checker closes.
     */
    public Hashtable data=new Hashtable();
    /**
     * Stack of open site and node tables; last indexes its top, is -1 when empty, and must move
     * with every add and remove.
     */
    private Vector pile=new Vector();
    int last=-1;
    private SimpleDateFormat df=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Counts nodes graded 1 or 2 across the whole parse; it is never reset.
     */
    public int alert;
    public int nblate=0;

    public Checker(){
    }
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        int i;

        niveau=niveau+1;
        if ("checker".equals(qName)) {
            data.put("name",qName);
            data.put("uri",uri);
            data.put("local",localName);
            for (i =0; i < attributes.getLength (); i ++) {
                //LocalName is without prefix
                //QName is with prefix ( ns:name )
                String name = attributes.getLocalName (i).toLowerCase ();
                // Attributes values
                String value = attributes.getValue (i);
                data.put(name,value);
            }
        }
        if ("site".equals(qName)) {
            Hashtable h=new Hashtable();
            h.put("name",qName);
            h.put("uri",uri);
            h.put("local",localName);
            for (i =0; i < attributes.getLength (); i ++) {
                //LocalName is without prefix
                //QName is with prefix ( ns:name )
                String name = attributes.getLocalName (i).toLowerCase ();
                // Attributes values
                String value = attributes.getValue (i);
                // Attribute names are lowercased, so a name attribute overwrites the element name
                // stored under name and becomes the key used in endElement.
                h.put(name,value);
            }
            pile.add(h);
            last++;
        }
        if ("node".equals(qName)) {
            int etat=0;
            Hashtable h=new Hashtable();
            h.put("name",qName);
            h.put("uri",uri);
            h.put("local",localName);
            for (i =0; i < attributes.getLength (); i ++) {
                //LocalName is without prefix
                //QName is with prefix ( ns:name )
                String name = attributes.getLocalName (i).toLowerCase ();
                // Attributes values
                String value = attributes.getValue (i);
                h.put(name,value);
            }
            // Grade 0 below min, 1 below max, 2 otherwise: with min=10 and max=20, value 5 gives
            // 0, 15 gives 1 and 20 gives 2. A node with a value needs numeric min and max, or
            // parseInt fails; a node without a value stays at 0.
            if(h.get("value")!=null){
                if(Integer.parseInt((String)h.get("value"))<Integer.parseInt((String)h.get("min"))){
                    etat=0;
                }else if(Integer.parseInt((String)h.get("value"))<Integer.parseInt((String)h.get("max"))){
                    etat=1;
                }else{
                    etat=2;
                }
            }
            if(etat>0){
                alert++;
            }
            h.put("etat",""+etat);

            String flash="0";
            if(h.get("date")!=null){
                Date d=new Date();
                try{
                    // If the date does not match df's pattern, the trace is printed and d keeps
                    // the moment it was created.
                    d=df.parse((String)h.get("date"));
                }catch(Exception e){
                    e.printStackTrace();
                }

                // maxdate is in minutes: maxdate=30 adds 30*1000*60 = 1,800,000 ms, so a date more
                // than half an hour old sets flash to 1. A date without maxdate makes parseInt
                // fail.
                if((d.getTime()+(Integer.parseInt((String)h.get("maxdate"))*1000*60))<System.currentTimeMillis()){
                    flash="1";
                    nblate++;
                }
            }
            h.put("flash",flash);
            pile.add(h);
            last++;
        }

        i=0;
    }
    public void endElement(String uri, String localName, String qName)
	       throws SAXException {
          niveau=niveau-1;
          if ("checker".equals(qName)) {
              // The totals are stored as strings and only when non-zero, so disp lists them among
              // the root's properties.
              if(nblate>0){
                  data.put("Late data",""+nblate);
              }
              if(alert>0){
                  data.put("Alert",""+alert);
              }
          }


          if ("site".equals(qName)) {
            Hashtable h=(Hashtable)pile.get(last);
            pile.remove(last);
            last--;
            // By now the site's state and flag have been raised by its nodes; it goes into data,
            // not into a stack entry.
            data.put((String)h.get("name"),h);
          }
          if ("node".equals(qName)) {
            Hashtable h=(Hashtable)pile.get(last);
            // The parent is the entry below on the stack, so a node must sit inside a site or
            // another node; directly under checker, index -1 fails.
            Hashtable p=(Hashtable)pile.get(last-1);

            String state=(String)p.get("etat");
            String state2=(String)h.get("etat");
            if(state==null){
                state="0";
            }
            if(state2==null){
                state2="0";
            }
            // The parent keeps the larger grade: parent 1 and child 2 leave 2. A parent with none
            // yet counts as 0, which is how a site first gets one.
            if(Integer.parseInt(state)<Integer.parseInt(state2)){
                state=state2;
            }
            p.put("etat",state);

            String flash=(String)p.get("flash");
            String flash2=(String)h.get("flash");
            if(flash==null){
                flash="0";
            }
            if(flash2==null){
                flash2="0";
            }
            if(Integer.parseInt(flash)<Integer.parseInt(flash2)){
                flash=flash2;
            }
            p.put("flash",flash);

            p.put((String)h.get("name"),h);
            pile.remove(last);
            last--;
        }

	}

	public void endDocument () throws SAXException {

    }


    /**
     * Builds one list level: a Properties item with the string entries other than the listed
     * internal keys, emitted only if there is at least one, then one item per child table with a
     * coloured mark for its grade, a flag image when late, its key, its description and a
     * recursive call. Every child table needs etat and flash, so a site without nodes fails in
     * parseInt. Hashtable key order sets the output order.
     */
    private String disp(Hashtable h)
      {
        String s="<UL>";
        Enumeration e=h.keys();
        String sub="";
        int test2=0;
        sub=sub+"<LI class='oParent'>Properties<UL>";

        while(e.hasMoreElements()){
            String key=(String)e.nextElement();
            Object obj=h.get(key);
            if(obj instanceof java.lang.String){
                if(!(
                key.equals("name")||
                key.equals("description")||
                key.equals("local")||
                key.equals("flash")||
                key.equals("uri")||
                key.equals("etat")||
                key.equals("level")
                )){
                    test2++;
                    sub=sub+"<LI class='oItem'>"+key+"--->";
                    sub=sub+(String)obj;
                    sub=sub+"</LI>\n";
                }
            }
        }
        sub=sub+"</UL></LI>";

        if(test2>0){
            s=s+sub;
        }
        e=h.keys();
        while(e.hasMoreElements()){
            String key=(String)e.nextElement();
            Object obj=h.get(key);
            if(obj instanceof java.util.Hashtable){
                Hashtable h2=(Hashtable)obj;
                s=s+"<LI class='oParent'>";
                int etat=Integer.parseInt((String)h2.get("etat"));
                if(etat==2){
                    s=s+"<font color='red'><B>*</B></font>";
                }
                if(etat==1){
                    s=s+"<font color='orange'><B>*</B></font>";
                }
                if(etat==0){
                    s=s+"<font color='green'><B>*</B></font>";
                }

                String flash=(String)h2.get("flash");
                if(Integer.parseInt(flash)==1){
                    s=s+"<img src=\"../img/redflag.jpg\" width=\"12\" height=\"12\" alt=\"No fresh data\" border=\"0\">";
                }

                s=s+"<B>"+key+"</B>&nbsp;"+h2.get("description");

                s=s+disp(h2);

                s=s+"</LI>\n";
            }
        }

        s=s+"</UL>\n";
        return s;
      }

     public static void main(String[] args)
        throws Exception {
        System.setProperty("org.xml.sax.driver","org.apache.crimson.parser.XMLReaderImpl");

        XMLReader xr = XMLReaderFactory.createXMLReader();
        try {
            // External entities are turned off where the parser supports it; otherwise the reader
            // is used as is.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser without support for these features
        }
        Checker el=new Checker();
        xr.setContentHandler(el);
        xr.parse(args[0]);

        System.out.println(el.disp(el.data));

        // The exit status is zero only when no node is graded above 0 and none is late.
        System.exit(el.alert+el.nblate);

    }



  }
