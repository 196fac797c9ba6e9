package com.elneza.util;

import com.elneza.lang.Xdr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

public class TagGet {

    class Atag {
      String path,date,tag,Objet,Input,Output;
      // debut et fin du bloc
      int debut,fin;
    }


    /** Un filtre juste pour pas prendre n'import quel fichier */
    class Filtre implements FilenameFilter {
      public boolean accept(File dir,String name) {
        if ( name.equals("") ) return false;

        if ( name.endsWith(".gif") ) return false;
        if ( name.endsWith(".class") ) return false;
        if ( name.endsWith(".png") ) return false;
        if ( name.endsWith(".zip") ) return false;

        return true;
      }

    } // Filtre

    /** Filtre mais les extensions sont separees par des ; */
    class Filtre2 implements FileFilter {

      String filter;

      public Filtre2(String filter) {
        // on va ajouter des ;
        this.filter = ";"+filter+";";
      }
      public boolean accept(File f) {
        // l'on ne rejette jamais les rep
        if ( f.isDirectory()) return true;
        String name = f.getName();
        // recherche le .
        int pos = name.lastIndexOf('.');
        if ( pos == -1) return false;
        name = ";"+name.substring(pos) +";";
        if ( name.length()<3) return false;
        return (this.filter.indexOf(name)!=-1);
      } // accept
    } // Filtre2


    ArrayList liste ;
    // pour verifier dans l'enumeration des fichiers
    Object filtre; // peut etre Filtre ou Filtre2
    boolean FileFiltre = false; // true si Filtre2

    String getVal(String tag,String valeur) {
      int pos ;
      if ( (pos=tag.indexOf(valeur+"=\""))  == -1 ) return "";
      pos += valeur.length()+2;
      int fin ;
      if ( (fin=tag.indexOf('\"',pos+1))==-1 ) return "";
      return tag.substring(pos,fin);
    }

    void addTag(String bal,File f,int pos,boolean fin) {
      if ( fin ) {
        // on va modifier la fin de la liste
        Atag a = (Atag)liste.get(liste.size()-1);
        a.fin = pos;
        return;
      }
      Atag a = new Atag();

      a.path = f.toString();
      a.date = getVal(bal,"Date");
      a.tag = getVal(bal,"Projet");
      a.Objet = getVal(bal,"Objet");
      a.Input = getVal(bal,"Input");
      a.Output = getVal(bal,"Output");
      a.debut = pos;
      if ( bal.endsWith("/")) a.fin = (int)f.length();

      liste.add(a);
    }

    byte []tag = "RECHERCHE".getBytes();
    // retourne le contenu de la balise jusqu'au '>'
    String getBal(byte []b,int debut,int fin) {
      int i = debut;
      for(;i<fin;i++) if ( b[i]=='>') break;
      return new String(b,debut,i-debut);
    }

    // cherche les balises <RECHERCHE et </RECHERCHE et ajoute la
    // balise a la liste si necessaire ; retourne la longueur d'une balise
    // commencee en fin de buffer, a relire avec la suite du fichier
    int balInBuf(byte []b,int fin,int pos,File f) {
      int i=0;
      int debutBal = 0; // position du dernier '<'
      int etat = 0;
      int idx = 0; // position courante dans tag
      int endTag = 0;
      while ( i<fin ) {
        switch ( etat ) {
          case 0: // neutre
            if ( b[i]=='<') { etat = 1; debutBal = i; }
          break;
          case 1: // < Balise
            if ( b[i] == '/') { etat = 2;endTag = 1; break; }
            endTag = 0;
            // pas de '/', on teste directement le 'R'
          case 2: // </
            if ( b[i]=='R' ) { etat = 3; idx = 1; }
             else { etat = 0; endTag = 0; }
          break;
          default: // </R ou </RE ou <R <RE ...
            if ( b[i] == tag[idx] ) {
              idx++;
              if ( idx != tag.length ) break;
              // balise complete si endTag on ajoute , sinon on change
              // le nom
              if ( endTag == 1 ) {
                // on va changer le pos du dernier
                addTag(null, f, pos-fin+i-10,true);
              } else {
                // c la 1ere fois
                addTag(getBal(b,i+1,fin),f,pos-fin-9+i,false);
              }
            }
            etat = 0;
            endTag = 0;
          break;
        }
        i++;
      } // while
      return etat == 0 ? 0 : fin - debutBal;
    }

    void parse(File f) {
      int nb,pos = 0;
      int last_mark = 0;
      byte []b = null;
      b = new byte[8192];
      try {
        InputStream is = new FileInputStream(f);
        int total = 0;
        while ( (nb = is.read(b,pos,b.length-pos))>0 ) {
          total += nb;
          last_mark = balInBuf(b,pos+nb,total,f);
          if ( last_mark != 0 ) {
            // copie les last_mark dans le debut du buffer
            System.arraycopy(b,nb+pos-last_mark,b,0,last_mark);
          }
          pos = last_mark;
        } // while < et RECHERCHE
        is.close();
      } catch (Exception e) {
        e.toString();
      }
    }

    File []enumFiles(File path) {
    	return (FileFiltre ?  path.listFiles((Filtre2)filtre) : path.listFiles((Filtre)filtre));
    }

    void parseDir(File path) {
      if ( path.isDirectory() ) {
        File []ldir = enumFiles(path);
        if ( ldir != null)
          for(int i=0;i<ldir.length;i++) {
            parseDir(ldir[i]);
          }
        return;
      }
      parse(path);
    }

    public  int count() {
      return liste.size();
    }

  public  void dump(PrintStream out) {
    Atag a;
    for(int i=0;i<liste.size();i++) {
      a = (Atag)liste.get(i);
      out.print(a.path+"\t"+a.date+"\t"+a.tag+"\t"+a.Objet+"\t"+a.Input+"\t"+a.Output+"\t"+a.debut+"\t"+a.fin+"\n");
    }
  }


  public  String []list() {
    String []out = new String[liste.size()];
    Atag a;
    for(int i=0;i<out.length;i++) {
       a = (Atag)liste.get(i);
       out[i] = a.path+"\t"+a.date+"\t"+a.tag+"\t"+a.Objet+"\t"+a.Input+"\t"+a.Output+"\t"+a.debut+"\t"+a.fin;
    }
    return out;
  }

  /** ne retourne que les projets qui commence par projet */
  public  String []list(String projet) {
    if ( liste.size()==0) return new String[0];
    // au pire on a la taille
    String []out = new String[liste.size()];

    Atag a;
    int j=0;
    for(int i=0;i<liste.size();i++) {
       a = (Atag)liste.get(i);
       if (a.tag.startsWith(projet))
       out[j++] = a.path+"\t"+a.date+"\t"+a.tag+"\t"+a.Objet+"\t"+a.Input+"\t"+a.Output+"\t"+a.debut+"\t"+a.fin;
    }

    String []out2 = new String[j];
    System.arraycopy(out,0,out2,0,j);
    return out2;
  }


  /** avec projet non null ne fait que les projets qui commence par projet,
   * avec null tous les projets
   */
  public Xdr getXdr(String projet) {
    Xdr xdr = new Xdr();
    xdr.Rows = 0;
    xdr.colName = "".getBytes();
    xdr.Indicateur = new byte[4];
    xdr.Indicateur[0] = 8;
    xdr.Indicateur[1] = 0;
    xdr.Indicateur[2] = 1;
    xdr.Indicateur[3] = 2;
    ByteArrayOutputStream bos = new ByteArrayOutputStream(8192);
    for(int i=0;i<liste.size();i++) {
      Atag a = (Atag)liste.get(i);
      if ( projet != null ) {
        // eh, il y a un projet ?
        if ( !a.tag.startsWith(projet)) {
          continue;
        }
      }
      try {
        bos.write((a.tag+"\001"+
                  a.date+"\001"+
                  a.path+"\001"+
                  a.Objet+"\001"+
                  a.Input+"\001"+
                  a.Output+"\001"+
                  a.debut+"\001"+
                  a.fin+"\002").getBytes());
        xdr.Rows++;
      } catch (Exception e) { }
    }
    xdr.data = bos.toByteArray();
    return xdr;
  }


  /** Tous les projets */
  public Xdr getXdr() {
    return getXdr(null);
  }


    public TagGet(String root) {
      liste = new ArrayList();
      filtre = new Filtre();
      parseDir(new File(root));
    }


    public TagGet() {
        this(".");
    }

     /** utilise le filtre pour enumeration de fichier */
     public TagGet(String dir,String filtre) {
      liste = new ArrayList();
      this.filtre = new Filtre2(filtre);
      FileFiltre = true;
      parseDir(new File(dir));
     }

  }
