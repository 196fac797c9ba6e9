package com.elneza.beans.administration;

import com.elneza.beans.Contexte;
import com.elneza.beans.rights;
import com.elneza.lang.ResultSet.ArraySet;
import com.elneza.lang.ResultSet.Join;
import com.elneza.lang.ResultSet.Set;
import com.elneza.lang.ResultSet.SortArray;
import com.elneza.lang.Xdr;
import com.elneza.util.Substitue;

/**
 * Menu bean. POS holds the tree path: each level adds the display_order padded to 4 digits and the
 * menu_id padded to 10, so each level is 14 characters and length(POS)/14 gives the depth.
 */
public class  Menu 
{
	String Sql="";

	private String file_name    = null;
	private String img=""	,img_on="" ,img_off="";
	private String target = null;
	private String parent_link_id = null;
	private String menu_label   = null;
	private String display_order="9" ;

	private String Tri   = "POS";
	private String OrdreTri   =null;
	private String LimitDepart   = null;
	private String LimitNbr   = null;
	private String level   = "0";

	private String menu_id = null;
	
	/**
	 * "0" makes Delete move the direct children to the root; any other value deletes the whole
	 * subtree.
	 */
	private String cascade = "0";
	/**
	 * -1 means no depth limit in ListParent and ListChild; otherwise it is the number of levels to
	 * go up or down.
	 */
	private String NumberOfLevel   = "-1";
	/*
	* POS : gérer la hiérarchie sur tout en fonction des parents et display_order son implémenter ds la collonne pos
	* fils s'il est renseigné cad > 0 le menu n'est pas supprimable
  *	
  */


	/**
	 * construit l'objet avec les valeurs par défaut
	*/

	public Menu() {
	}

	public String getfile_name(){return (file_name);}
	public void  setfile_name(String file_name){this.file_name=file_name;}

	public String getimg(){return (img);}
	public void  setimg(String img){this.img=img;}

	public String getimg_on(){return (img_on);}
	public void  setimg_on(String img_on){this.img_on=img_on;}

	public String getimg_off(){return (img_off);}
	public void  setimg_off(String img_off){this.img_off=img_off;}

	public String gettarget(){return (target);}
	public void  settarget(String target){this.target=target;}

	public String getparent_link_id(){return (parent_link_id);}
	public void  setparent_link_id(String parent_link_id){this.parent_link_id=parent_link_id;}

	public String getmenu_label(){return (menu_label);}
	public void  setmenu_label(String menu_label){this.menu_label=menu_label;}

	public String getdisplay_order(){return (display_order);}
	public void  setdisplay_order(String display_order){this.display_order=display_order;}

	public String getTri(){return (Tri);}
	public void  setTri(String Tri){this.Tri=Tri;}

	public String getOrdreTri(){return (OrdreTri);}
	public void  setOrdreTri(String OrdreTri){this.OrdreTri=OrdreTri;}

	public String getLimitDepart(){return (LimitDepart);}
	public void  setLimitDepart(String LimitDepart){this.LimitDepart=LimitDepart;}

	public String getLimitNbr(){return (LimitNbr);}
	public void  setLimitNbr(String LimitNbr){this.LimitNbr=LimitNbr;}
	
	public void  setlevel(String MenuLevel){this.level=MenuLevel;}
	public String getlevel(){return (level);}

	public String getmenu_id(){return (menu_id);}
	public void  setmenu_id(String menu_id){this.menu_id=menu_id;}

	public String getNumberOfLevel(){return (NumberOfLevel);}
	public void  setNumberOfLevel(String NumberOfLevel){this.NumberOfLevel=NumberOfLevel;}

	public String getcascade(){return (cascade);}
	public void  setcascade(String cascade){this.cascade=cascade;}
	/**
	 *  ajouter un Menu
	 *
	 * Renvoie 0 : Ok Créé
	 *        -1 : Sql Exception
	*/
	public int Create(Contexte cnx)
	{
      Sql ="INSERT INTO menus (file_name, img, img_on, img_off, target, parent_link_id, menu_label,display_order)" +
			  " VALUES (";
  		Sql+= "'"+Substitue.dblCote(this.file_name)+"',";
  		Sql+= "'"+Substitue.dblCote(this.img)+"',";
  		Sql+= "'"+Substitue.dblCote(this.img_on)+"',";
  		Sql+= "'"+Substitue.dblCote(this.img_off)+"',";
  		Sql+= "'"+Substitue.dblCote(this.target)+"',";
  		Sql+= "" +sqlNum(this.parent_link_id)+",";
  		Sql+= "'"+Substitue.dblCote(this.menu_label)+"',";
  		Sql+= "" +sqlNum(this.display_order)+")";
  		cnx.execute(Sql);
			
			// The value of UpdateCount after the insert is taken as the new menu_id for rights and
			// the fils counters.
			int currentMenuId=cnx.UpdateCount;
			int err=rights.createNode(cnx,"menu",""+currentMenuId,this.parent_link_id);
      
      if (err<0)System.out.println("err="+err);

      //populer la colonne POS avec le currentMenuId et le display order inséré
			
      majPos(cnx,this.parent_link_id,"1");
			// fils counts direct children: the new menu starts at 0, and its parent, when it has
			// one, gains 1.
			if (parent_link_id!=null){
 			  //ajouter des fils
 			  cnx.execute("update menus set fils="+0+" WHERE menu_id = "+currentMenuId);
 			  Set RS=cnx.execute("SELECT COALESCE(parent_link_id,0) parent_link_id  FROM menus WHERE menu_id="+currentMenuId);
 			  RS.next();
 			  if (!RS.value("parent_link_id").equals("0"))
            cnx.execute("update menus set fils=COALESCE(fils,0)+1 WHERE menu_id = "+RS.value("parent_link_id"));
 			}
 			else{
 			  //menu sans parent : aucun fils au départ
 			  cnx.execute("update menus set fils="+0+" WHERE menu_id = "+currentMenuId);
 			}
            // Renvoie 0 : Ok Créé
            //        -1 : Sql Exception
	  if  (cnx.getLastError()==null) return 0;
	  else                            return -1;
	}

	/**
	 *  modifier un menu
	 *
	 * Renvoie 0 : OK Modifié
	 *        -1 : Sql  exception
	*/
	public int Update(Contexte cnx)
	{
	  	int err=0,err2=0;
	  	Set rsFilsMenu=null;

// si un menu avait un parent avant et ce parent n'etait pas le meme que maintenant
// on libere les droits de l'ancien parent et on link les fils a leur nouveau parent dans ce cas

// existt ou non ( si non mettre a null et laisser cette colonne a nul si null )

			Set rs=cnx.execute("SELECT coalesce(parent_link_id,0) as parent_link_id FROM menus WHERE menu_id="+sqlNum(this.menu_id));
			rs.next();

			// The old parent's counter drops now and the new parent's rises after the UPDATE, so
			// keeping the same parent nets to zero.
			if (!rs.value("parent_link_id").equals("0"))
				cnx.execute("update menus set fils=fils-1 WHERE menu_id = "+rs.value("parent_link_id"));


			if (rs.value("parent_link_id").equals("0") && this.parent_link_id!=null)
				{
				//il n'avait pas de parent et ça y est il a un parent
				System.out.println("avant il n'avait pas de menu parent et maintenant il en a un");

				//il a un nouveau parent.on rattache le menu a ce parent
				err=rights.attach(cnx,"menu",this.menu_id,this.parent_link_id);
				}

			if (!rs.value("parent_link_id").equals("0") && this.parent_link_id==null)
				{
				//il avait un parent maintenant il n'en a plus, on supprime les droits
				System.out.println("avant il avait un menu parent et maintenant il n'en a plus");
				err=rights.set(cnx,"menu",this.menu_id,"0",  255);//ok c'est bon il a plus de parent mais ses fils
				}

		   	if (!rs.value("parent_link_id").equals("0") && this.parent_link_id!=null)
	   		{
     			//il a changé de menu parent, on delie l'ancien pere de ses fils et on l'attribue a son nouveau pere
     			System.out.println("il a un nouveau parent");
     			// With the same parent, rights are left unchanged.
     			if (!rs.value("parent_link_id").equals(this.parent_link_id))
     			{
         			// le parent a changer on reattribue les fils
	  	  			rights.set(cnx,"menu",this.menu_id,null,0);
         			rights.attach(cnx,"menu",this.menu_id,this.parent_link_id);
     			}
  		   	}
			System.out.println("err="+err);
			System.out.println("err2="+err2);


			// This runs before the UPDATE, so OLDParentID is still the previous parent.
			Set RS=cnx.execute("Select coalesce(parent_link_id,0) as OLDParentID from menus where menu_id = "+sqlNum(this.menu_id));
  		if (RS.next()){
  		      majPos(cnx,RS.value("OLDParentID"),"1");
  		}

      Sql=" UPDATE menus SET ";
	  	Sql+=" file_name='"+Substitue.dblCote(this.file_name)+"',";
 	  	Sql+=" img='"+Substitue.dblCote(this.img)+"',";
	  	Sql+=" img_on='"+Substitue.dblCote(this.img_on)+"',";
	  	Sql+=" img_off='"+Substitue.dblCote(this.img_off)+"',";
	  	Sql+=" target='"+Substitue.dblCote(this.target)+"',";
	  	Sql+=" parent_link_id = "+sqlNum(this.parent_link_id)+",";
	  	Sql+=" menu_label='"+Substitue.dblCote(this.menu_label)+"',";
	  	Sql+=" display_order="+sqlNum(this.display_order)+"";
 			Sql+=" WHERE menu_id ="+sqlNum(this.menu_id);
 			cnx.execute(Sql);

      
      // Recompute POS under the new parent so the moved menu and its subtree take the new path
      // prefix.
      majPos(cnx,this.parent_link_id,"1");

 			Set RS2=cnx.execute("SELECT parent_link_id FROM menus WHERE menu_id="+sqlNum(this.menu_id));
 			RS2.next();
 			// Only a non-empty parent has its fils raised, which balances the decrement made on
 			// the old parent.
 			if (RS2.value("parent_link_id").length()>0)
 			    cnx.execute("update menus set fils=fils+1 WHERE menu_id = "+RS2.value("parent_link_id"));


        // Renvoie 0 : OK Modifié
        //        -1 : Sql  exceptions
	    if (cnx.getLastError()==null) return 0;
	    else                          return -1;
 }

	/**
	 *  supprimer un menu
	 *
	 * Renvoie 0 : OK Supprimé
	 *        -1 : Sql  exception
	 *        -3 : POS du menu vide
	*/
	public int Delete(Contexte cnx)
	{
        Sql="Select POS from menus where menu_id="+sqlNum(this.menu_id)+"";
        Set RS=cnx.execute(Sql);
        RS.next();
        // An empty POS would make the LIKE patterns below match every row, so Delete stops and
        // returns -3 instead.
        if (RS.value("POS").length()>0)
        {
                Set rs=cnx.execute("Select COALESCE(parent_link_id,0) parent_link_id from menus where menu_id= "+sqlNum(this.menu_id)+"");
                if (rs.next()){
                    if (!rs.value("parent_link_id").equals("0"))
                    {
                        //il a aun parent et on supprime,décrémenter le parent
                        cnx.execute("update menus set fils=fils-1 WHERE menu_id = "+rs.value("parent_link_id"));
                    }
                }
            if(cascade.equals("0"))
            {

                // Children move to the root, but their POS stays as it was until the majPos from
                // the root at the end.
                int aff=cnx.executeCmd("update menus set parent_link_id=null WHERE parent_link_id = "+sqlNum(this.menu_id));
                if (aff>0)
                {
                    rights.libereFils(cnx,"menu",""+this.menu_id);
                }
            }else
            {
                //virer tous les droits des fils
                Set rsTh=cnx.execute("Select menu_id from menus where POS like '"+RS.value("POS")+"%' and menu_id <> "+sqlNum(this.menu_id)+"");

                // Every level has a fixed 14 characters, so a POS prefix matches exactly this menu
                // and its subtree. The descendant ids were read above because the rights cleanup
                // needs them after the rows are gone.
                cnx.execute("delete from menus where POS like '"+RS.value("POS")+"%'");
                
                if (rsTh.rs.Rows>0)
                while(rsTh.next())
                rights.removeNode(cnx,"menu",""+rsTh.value("menu_id"));
            }

            // In the cascade case this row is already deleted; the line matters when children were
            // only detached.
            cnx.execute("DELETE from menus WHERE POS='"+RS.value("POS")+"'");

            rights.removeNode(cnx,"menu",this.menu_id);
            
            // Rebuild POS for the whole tree from the virtual root, which includes any detached
            // children.
            majPos(cnx,"0","1");

            if (cnx.getLastError()==null) return 0;
            else            return -1;
        }else
          return -3;
	}


  /**
  * Liste des Menu
  *
  * @param cnx Contexte du site.
  */
	public Set List(Contexte cnx)
	{
	    int err=0;
	    int rigt=0;

	    // rigt is the SortArray direction: 0 for ascending, 2 for any OrdreTri other than ASC.
	    if (getOrdreTri()==null || "ASC".equals(getOrdreTri().toUpperCase()))     rigt=0;
	    else                                                                      rigt=2;

      int where=0;
      Sql="Select menu_id,menu_label,parent_link_id, (length(POS))/14 as level, fils,file_name,display_order,target,pos, img, img_on, img_off from menus ";
	
	    if (this.file_name!=null   && !"".equals(this.file_name)  ){    // recherche par nom de fichier
        if (where==0)       Sql+=" where "; else Sql+=" and ";
        Sql+=" file_name like '"+Substitue.dblCote(this.file_name)+"%'"; where++;
      }

	  if (this.menu_label!=null   && !"".equals(this.menu_label)  ){    // recherche par libellé
        if (where==0)       Sql+=" where "; else Sql+=" and ";
        Sql+=" menu_label like '"+Substitue.dblCote(this.menu_label)+"%'"; where++;
      }

      // A level of 0 applies no depth filter; a positive level keeps menus whose POS has exactly
      // that many 14-character segments.
      if (!"".equals(""+this.level) && Integer.parseInt(level) >0  ){    // recherche par niveau
        if (where==0)       Sql+=" where "; else Sql+=" and ";
        Sql+=" (length(POS)/14) = "+sqlNum(this.level)+""; where++;
      }
	
	    if (LimitDepart!=null && LimitNbr!=null){
		      // la page est coupée dans l'ordre du tri demandé, le Join la reçoit dans l'ordre de menu_id
		      Sql="select * from ("+Sql+" order by "+(",menu_id,menu_label,parent_link_id,level,fils,file_name,display_order,target,pos,img,img_on,img_off,".indexOf(","+(""+Tri).toLowerCase()+",")>=0?Tri:"menu_id")+(rigt==2?" desc":" asc");
		      // limit offset,count: LimitDepart rows are skipped and LimitNbr rows are kept.
		      Sql+=" limit "+sqlNum(LimitDepart)+","+sqlNum(LimitNbr)+") page";
	    }
	    Sql+=" order by menu_id asc";
	
	    Set RS=cnx.execute(Sql);
    	Xdr res=null;
    	// An empty result is returned as it is, with no rights join and no sorting.
    	if(RS.rs.Rows>0) {
		// Ajout de la requete recuperant les droits du user
	  		Set RSDroit = rights.listf(cnx,"menu");

		  	Set list[] = new Set[2] ;
		  	list[0]=RS;
		  	list[1]=RSDroit;
		
		  	byte indent[][] = new byte[2][1];
			indent[0][0]=0;
			indent[1][0]=2;
		
		  	//gérer les null ds xdr
			
		  	Join jns = new Join(list,indent,0);
		
		  	res=jns.getXdr();
		
		  	// The final order comes from SortArray on the Tri column, not from SQL.
		  	return(new SortArray(new ArraySet(res),RS.indexOf(Tri),rigt));
	  }
	  else return(RS);
	}


        //*****************************************************************  TRI
	//* Renvoi la liste triée des menus de la branche d'un menu
	//*****************************************************************  TRI

  public Set ListParent(Contexte cnx)
  {
    int err=0;
    int rigt=0;

    if (getOrdreTri()==null || "ASC".equals(getOrdreTri().toUpperCase()))     rigt=0;
    else                                                                      rigt=2;

    int where=0;
    if (Tri==null || "null".equals(Tri)) Tri="menu_label";
    Sql="Select menu_id,menu_label,parent_link_id, (length(POS))/14 as level, fils,file_name,display_order,target,pos, img, img_on, img_off from menus ";
    if (menu_id != null){
        Set Rlevel = cnx.execute("Select POS from menus where menu_id = "+sqlNum(menu_id)+"");
        // With a level count, POS is shortened by 14*N characters and matched without a wildcard,
        // so only the ancestor N levels up is returned. For example, a 42-character POS with N=1
        // keeps 28 characters, which is its parent.
        if (Rlevel.next()){
            // -1 selects every other menu under the same top-level menu, using the first 14
            // characters of POS.
            if (NumberOfLevel.equals("-1"))
                Sql+=" where POS like CONCAT( LEFT('"+Rlevel.value("POS")+"',14),'%') and menu_id <> "+sqlNum(menu_id)+"  ";
            else
                Sql+=" where (POS like LEFT('"+Rlevel.value("POS")+"',CONVERT(CONVERT(length('"+Rlevel.value("POS")+"'),unsigned)- (14 *"+sqlNum(NumberOfLevel)+"),unsigned) )  ) ";
        }
    }

    Sql+=" order by menu_id asc";
    // Paging here follows menu_id order, and SortArray then sorts only the page.
    if (LimitDepart!=null && LimitNbr!=null){
              Sql+=" limit "+sqlNum(LimitDepart)+","+sqlNum(LimitNbr)+"";
    }
    Set RS=cnx.execute(Sql);
    Xdr res=null;

    if(RS.rs.Rows>0) {
  	// Ajout de la requete recuperant les droits du user
    	Set RSDroit = rights.listf(cnx,"menu");

    	Set list[] = new Set[2] ;
    	list[0]=RS;
    	list[1]=RSDroit;

    	byte indent[][] = new byte[2][1];
      	indent[0][0]=0;
      	indent[1][0]=2;

    	//gérer les null ds xdr

    	Join jns = new Join(list,indent,0);

    	res=jns.getXdr();

    	return(new SortArray(new ArraySet(res),RS.indexOf(Tri),rigt));
    }
    else {
    	return(RS);
    }
  }

 //*****************************************************************  TRI
 //* Renvoi la liste triée des enfants de tous les niveaux d'un parent
 //*****************************************************************  TRI

   public Set ListChild(Contexte cnx)
   {
     int err=0;
     int rigt=0;

     if (getOrdreTri()==null || "ASC".equals(getOrdreTri().toUpperCase()))     rigt=0;
     else                                                                      rigt=2;

     int where=0;
     if (Tri==null || "null".equals(Tri)) Tri="pos";
     Sql="Select menu_id,menu_label,parent_link_id, (length(POS))/14 as level, fils,file_name,display_order,target,pos, img, img_on, img_off from menus ";
     
     // With no parent_link_id, or no row for it, no filter is added and all menus are listed.
     if (this.parent_link_id != null){
        
        Set Rlevel = cnx.execute("Select POS from menus where menu_id = "+sqlNum(this.parent_link_id)+"");
        if (Rlevel.next()){
            // -1 selects every descendant at any depth. Otherwise POS length caps the depth: a
            // 14-character parent POS with N=2 allows up to 42 characters, which covers children
            // and grandchildren.
            if (NumberOfLevel.equals("-1"))
                Sql+=" where POS like '"+Rlevel.value("POS")+"%' and menu_id <> "+sqlNum(this.parent_link_id)+"  ";
            else
            {
                //la longueur de POS limite la profondeur au nombre de niveaux demandé
                Sql+=" where (POS like '"+Rlevel.value("POS")+"%' and CONVERT(length(POS),unsigned) <= CONVERT(14 *"+sqlNum(NumberOfLevel)+" + CONVERT(length('"+Rlevel.value("POS")+"'),unsigned),unsigned) and menu_id <> "+sqlNum(this.parent_link_id)+" )";
            }
        }
     }

     Sql+=" order by menu_id asc";
     if (LimitDepart!=null && LimitNbr!=null){
               Sql+=" limit "+sqlNum(LimitDepart)+","+sqlNum(LimitNbr)+"";
     }
     Set RS=cnx.execute(Sql);
     Xdr res=null;

     if(RS.rs.Rows>0) {
   	// Ajout de la requete recuperant les droits du user
     	Set RSDroit = rights.listf(cnx,"menu");

     	Set list[] = new Set[2] ;
     	list[0]=RS;
     	list[1]=RSDroit;

     	byte indent[][] = new byte[2][1];
       	indent[0][0]=0;
       	indent[1][0]=2;

     	//gérer les null ds xdr

     	Join jns = new Join(list,indent,0);

     	res=jns.getXdr();

     	return(new SortArray(new ArraySet(res),RS.indexOf(Tri),rigt));
     }
     else {
     	return(RS);
     }
   }

    /**
     * Maj de la colonne POS
     *
     * @param cnx Contexte du site.
     * @param fatherToUpdate menu_id du parent recalculer POS pour ses enfants
     * @param recursive Applicaton recursive (1 oui, 0 sinon)
     */
    public int majPos(Contexte cnx,String fatherToUpdate,String recursive){

        // Both null and the text "null" mean the virtual root 0, whose children have a null
        // parent_link_id.
        if ("null".equals(fatherToUpdate) || fatherToUpdate==null) fatherToUpdate= "0";
        if ("null".equals(recursive) || recursive==null)recursive= "1";
        fatherToUpdate= sqlNum(fatherToUpdate);

        String pos="";
        String posSons="";
        // Ordering by label does not change the result, because each POS depends only on the
        // parent POS, the display_order and the menu_id.
        Set RS=cnx.execute("select menu_id,display_order from menus where COALESCE(parent_link_id,0) ="+fatherToUpdate+" order by menu_label");// il est recuperé par parent ainsi il smontre traité par lot de meme fatherToUpdate ils auront le meme pos
        if (!fatherToUpdate.equals("0")){
            
           Set RS2=cnx.execute("select pos,display_order from menus where menu_id ="+fatherToUpdate+"");
           // If the parent row is missing, pos stays empty and its children get root-level paths.
           if (RS2.next()){pos=RS2.value("pos");RS2.value("display_order");}
        }
        else pos=""; //parent virtuel il n'a pas de position
        
        int i=1;
        while(RS.next()){
            int id = Integer.parseInt(RS.value("menu_id"));
            // display_order must hold integer text, or parseInt throws here.
            int pos0 = Integer.parseInt(RS.value("display_order"));
        
            // For example, parent POS '00010000000007' with display_order 3 and menu_id 42 gives
            // '00010000000007'+'0003'+'0000000042'. right() keeps only the last 4 and 10 digits,
            // so larger values are cut.
            this.Sql="update menus set pos = CONCAT('"+pos+"',"+"right('0000"+pos0+"', 4),"+"right('000000000"+id+"',10)) where menu_id = " + RS.value("menu_id");
            cnx.execute(this.Sql);
            
            // Recursion walks the whole subtree, because each child's POS contains this one.
            if (!recursive.equals("0"))majPos(cnx,""+id,"1");
        }
        i++;
        
        if  (cnx.getLastError()==null) return 0;
	    else                                  return -1;
    }

    /**
     * Valeur numérique d'un champ pour la requête ("null" si absente)
     */
    private static String sqlNum(String v){
        // The result is either the word null or an integer printed back from parsing, so " 007 "
        // becomes 7. Any other text throws NumberFormatException before a query is built.
        if (v==null || "null".equals(v.trim())) return "null";
        return String.valueOf(Long.parseLong(v.trim()));
    }
}
