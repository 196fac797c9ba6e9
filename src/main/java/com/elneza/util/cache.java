package com.elneza.util;

import com.elneza.Client.Impl.ClientSql;
import com.elneza.lang.ResultSet.ItsResult;
import com.elneza.lang.ResultSet.Set;
import com.elneza.lang.Xdr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/** fonction utilisant le cache
 */
public class cache {

  static boolean debug=false;
  /** active les traces (et desactive la lecture du cache) */
  static public void setDebug(boolean ok) {
    debug = ok;
  }

  static String tmp = System.getProperty("java.io.tmpdir");

  /** classes acceptees a la relecture d'un cache */
  private static boolean classeAcceptee(String name) {
    int i = 0;
    while (i < name.length() && name.charAt(i) == '[') i++;
    if (i > 0) {
      if (i == name.length() - 1) return true; // tableau de types primitifs
      name = name.substring(i + 1, name.length() - 1);
    }
    if (name.startsWith("com.elneza.lang.")) return true;
    if (name.startsWith("java.lang.")) return name.indexOf('.', 10) == -1;
    if (name.startsWith("java.util.")) return name.indexOf('.', 10) == -1;
    return false;
  }

  /** flux de lecture d'un cache limite aux classes du resultat */
  private static ObjectInputStream ouvreCache(File fich) throws IOException {
    return new ObjectInputStream(new FileInputStream(fich)) {
      protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        if (!classeAcceptee(desc.getName()))
          throw new InvalidClassException(desc.getName(), "classe non acceptee dans le cache");
        return super.resolveClass(desc);
      }
      protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
        throw new InvalidClassException("proxy", "classe non acceptee dans le cache");
      }
    };
  }

  /** execute le sql cache
   * @param cl accede au serveur
   * @param sql requete SQL
   * @param cache nom du cache (identifie le
   * cache de maniere unique)
   * @return set resultat de la requete SQL
   */
  static public Set execute(ClientSql cl,String sql,String cache) throws Exception {
     File fich = new File(tmp+"/"+"serv" +cl.Service+"_"+"cache_"+cache);
     // generation a partir du cache
     if ( fich.exists() && fich.canRead() && !debug) {

       if ( debug )System.out.println("reading from "+fich.getAbsolutePath()+fich.getName());
       ItsResult set=null;
       // lecture dans un fichier
       try {
         ObjectInputStream ois = ouvreCache(fich);
         set = new ItsResult((Xdr)ois.readObject());
         ois.close();
         return set;
       } catch (Exception e) {
         e.printStackTrace();
         // interdit de planter
         return cl.execute(sql);
       }
    } else {
      Set set = cl.execute(sql);
       // on cache le resultat
       try {
         ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fich));
         oos.writeObject(set.rs);
         oos.close();
         if ( debug)System.out.println("Writed "+fich.getAbsolutePath());
       } catch (Exception e) {
         e.printStackTrace();
         // on s'en fou le set est en memoire
       }
       return set;
    }
  }

  /** enleve un cache, juste avec son nom entier le nom
   * @param cl accede au serveur de la base
   * @param cache nom du cache ...
   */
  static public boolean remove(ClientSql cl,String cache) throws Exception {
    return remove(cl.Service,cache);
  }

  /** enleve un cache, juste avec son nom entier le nom
   * @param serv service du serveur de la base
   * @param cache nom du cache ...
   */
  static public boolean remove(int serv,String cache) throws Exception {
    File fich = new File(tmp+"/"+"serv" +serv+"_"+"cache_"+cache);
    if ( debug) System.out.println("removing "+serv+"_"+cache);
    return fich.delete();
  }

  /** efface tout les serv sql_cache */
  static public int remove() throws Exception {
    File dtmp = new File(tmp);
    int nb = 0;
    String []list = dtmp.list();
    for(int i=0;i<list.length;i++) {
       File dt = new File(tmp+"/"+list[i]);
       if ( dt.isFile() && dt.getName().startsWith("serv") )
         if ( dt.delete() ) nb++;
    }
    return nb;
  }


}
