/*
 * Keeps access-control lists for objects named by an authority and a key: each nodes row maps such
 * a pair to a node number, and the rights rows of that node grant a bit mask to a tuple of group
 * ids matched against ctx.groupList. A pair either owns its node (etat 1) or shares a parent's
 * node (etat 0), with autoriteproprio and clefproprio naming that parent. check computes the
 * caller's mask, and every method that changes rights first requires bit 8 from it. Changing a
 * shared node first gives it its own node by copying the rights, then resetDepend moves its
 * dependents along.
 */
package com.elneza.beans;

import static com.elneza.util.Substitue.dblCote;

import com.elneza.beans.app.GlobalParm;
import com.elneza.lang.ResultSet.Set;
import com.event.DefaultRights;

public class rights
{

// ****************************************************************************
// **																			**
// **						Gestion NODE										**
// **																			**
// ****************************************************************************

private static int getNode(Contexte ctx, String autorite)
{
	// Node numbers are drawn from the one GlobalParm sequence whatever the authority; the context
	// and authority arguments are not used.
	return GlobalParm.nextval();

}


/**
 * Returns the node of a new object: -1 when the authority has no rights_def row, -2 when a parent
 * key is given but the definition names no parent authority, -3 when that parent object has no
 * node. Without a parent, a positive node from DefaultRights is reused; otherwise a new owned node
 * gets the rights of the definition's defaultrights node plus a row for the caller. With a parent,
 * the object shares the parent's node (etat 0) and the parent's row is set to etat -1.
 */
public static int createNode(Contexte ctx, String autorite,String clef,String clefParent)
{
int node;
	Set ssdroits=rightsDef.definition(ctx,autorite);
	if (ctx.debug) System.out.println("parametre de droits");

	if (! ssdroits.next()) return -1;
	// The else pairs with the inner if, so both messages print only in debug mode.
	if (ctx.debug) if (clefParent==null) System.out.println("Clef parent is null");
	else System.out.println("Clef parent="+clefParent);
	if (clefParent==null ||"".equals(clefParent))
	{

		// on verifie qu'il ne s'agit pas d'un node par défaut.
		DefaultRights defrights=new DefaultRights();
		defrights.start(ctx);
		// The key must be numeric here, or Integer.parseInt throws NumberFormatException.
		node=defrights.work(0,Integer.parseInt(clef),autorite);
		if (node>0) return node;


		//Le node n'existe pas on le crée
		node=getNode(ctx,autorite);
		// crétation du node en tant que tel
		ctx.execute("insert into nodes (NODE, autorite, clef, etat) values("+node+",'"+dblCote(autorite)+"','"+dblCote(clef)+"',1)");
		if (ctx.debug) System.out.println("Creation du Node"+node);
		// ajout des droits par defauts en tant que tels

		String insert="insert into rights (NODE, eid,prid,pid,fid,f2id, access_type) "
					+"  select "+node+" , eid,prid,pid,fid,f2id, access_type from rights where node="+ssdroits.value("defaultrights");
		// The union adds one row where only pid is set, to the caller's id, with mask 255, every
		// bit, including the 8 that later changes require.
		int verif=ctx.executeCmd(insert+" union select "+node+",null,null,"+ctx.getId()+",null,null,255") ;
		// A count of zero or less is only logged; the node number is still returned.
		if (verif<=0) System.out.println("Erreur creation du Node dans rigths"+node+"\n"+ctx.getLastError());

	}
	else
	{
		// Verification des droits effectués sur le node parent.
		if (ssdroits.value("parentAutorite").equals("")) return -2;
		Set res=ctx.execute("select node from nodes"
				+" where autorite='"+dblCote(ssdroits.value("parentAutorite"))+"'"
				+"   and clef='"+dblCote(clefParent)+"'");
		if (!res.next()) return -3;
		if (ctx.debug) System.out.println("node="+res.value("node"));
		node=Integer.parseInt(res.value("node"));
		if (ctx.debug) System.out.println("Node parent identifie");
		// The child reuses the parent's node number with etat 0 and records the parent as owner,
		// so it sees the parent's rights without a copy.
		ctx.execute(" insert into nodes (node, autorite,clef, autoriteproprio,  clefProprio,etat) "
					+" values( "+res.value("node")+",'"+dblCote(autorite)+"','"+dblCote(clef)+"','"+dblCote(ssdroits.value("parentAutorite"))+"','"+dblCote(clefParent)+"',0)");
		if (ctx.debug) System.out.println("copie faite ");
		// Marking the parent etat -1 makes removeNode refuse to delete it, returning -3.
		ctx.execute(" update nodes set etat =-1 where autorite='"+dblCote(ssdroits.value("parentAutorite"))+"'"
				+"   and clef='"+dblCote(clefParent)+"'");
		if (ctx.debug) System.out.println("acquisition parent effectue");



	}
	return node ;
}

/**
 * Returns 0 on success, -4 without bit 8, -1 when the object has no nodes row, -3 when its etat is
 * -1, and -5 when its node is still used by other rows. A shared row (etat 0) only loses its nodes
 * row, leaving the owner's rights intact; a node with no other user also loses its rights rows.
 */
public static int removeNode(Contexte ctx, String autorite,String clef)
{
	if ((check(ctx,autorite,clef)&8)!=8) return -4;

	Set res2=ctx.execute("select node, autoriteproprio, clefproprio, etat from nodes"
							+" where autorite='"+dblCote(autorite)+"' and clef='"+dblCote(clef)+"'");
	if (! res2.next() ) return -1;
	String current=res2.value("node");

	if (res2.value("etat").equals("-1")) return -3;
	if (! res2.value("etat").equals("0"))
	{
		// The count includes the object's own row, so anything above 1 means another row still
		// points at this node.
		res2=ctx.execute("select count(*) from nodes where node="+current);
		if (!res2.next() ) return -1;
		if (Integer.parseInt(res2.value(0))>1) return -5;  // il reste des liens à ce node, on ne peut l'effacer complètement
		// suppression complete du node
		ctx.execute("delete from rights where node="+current);
	}
	ctx.execute("delete from nodes where autorite='"+dblCote(autorite)+"' and clef='"+dblCote(clef)+"'");

	return 0;
}



// ****************************************************************************
// **																			**
// **						Gestion des droits 									**
// **																			**
// ****************************************************************************
public static int set(Contexte ctx, String autorite, String clef, String id, int access)
{
	// Passes no group ids, so a null id inserts a row whose ids are all null and a given id
	// updates that row's mask.
	return set(ctx,autorite,clef,id,access,null,null,null,null,null,"");
}

/**
 * Returns 0 on success, -3 when the authority has no definition, -2 when the caller lacks bit 8 on
 * the object or has no bit at all on a given entite, fonction or profil id, -1 when the object has
 * no nodes row, and -4 when the row id has no match in the copy. With an id it updates that rights
 * row's mask; without one it inserts a row for the given ids.
 */
public static int set(Contexte ctx, String autorite, String clef, String id, int access, String pid, String eid,String fid,String f2id, String prid, String accessTypes)
{
	// The requested mask is ANDed with the definition's masque in SQL, e.g. masque 15 and access
	// 24 give 8; the recursive call masks 8 again and keeps 8.
	Set result=ctx.execute("select masque &"+access+" from rights_def where autorite='"+dblCote(autorite)+"'");

 	if (! result.next()) return -3;

	access=Integer.parseInt(result.value(0));

	// verifie si l'uilisateur dispose des droits idoines sur l'objet lui même
	if ((check(ctx,autorite,clef)&8)!=8)
	{
		System.out.println("rights.set pas de droits sur la modif  à faire: "+autorite+" "+clef);
		return -2;

	}
	// vérifie si l'utilisateur dispose des droits sur les parametres reçus, le cas échéant.
	if (eid!=null && check(ctx,"entite",eid)==0)
	{
		System.out.println("rights.set pas de droits sur la modif  à faire: entite "+eid);
		return -2;
	}
	if (fid!=null && check(ctx,"fonction",fid)==0)
	{
		System.out.println("rights.set pas de droits sur la modif  à faire: fonction "+fid);
		return -2;
	}
	if (f2id!=null && check(ctx,"fonction",f2id)==0)
	{
		System.out.println("rights.set pas de droits sur la modif  à faire: fonction "+f2id);
		return -2;
	}
	if (prid!=null && check(ctx,"profil",prid)==0)
	{
		System.out.println("rights.set pas de droits sur la modif  à faire: profil "+prid);
		return -2;
	}


	// recherche du niveau de ACL à r'p'ercutter
	result=ctx.execute("select node, autoriteproprio, clefproprio, etat from nodes where autorite='"+dblCote(autorite)+"' and clef='"+dblCote(clef)+"'");

	if (! result.next()) return -1;

	String current=result.value("node");

	// A shared node is copied before any change, so the owner and other sharers keep their rights;
	// the recursive call then finds etat 1 and edits the copy.
	if (result.value("etat").equals("0"))
	{
		// acquisition du nouveau node
		int node1=getNode(ctx,autorite);

		// modification du type de node
		ctx.execute("Update nodes set node="+node1+" , etat=1 , ClefProprio=null, AutoriteProprio=null where autorite='"+dblCote(autorite)+"' and clef='"+dblCote(clef)+"'");
		// Runs after the update so the objects that depend on this one follow it to node1 instead
		// of staying on the owner's node.
		resetDepend(ctx, autorite, clef, node1);

		int verif=ctx.executeCmd("insert into rights (node, eid,prid,pid,fid,f2id, access_type) "
								+"select "+node1+" , eid,prid,pid,fid,f2id, access_type from rights where node="+current);
		if (ctx.debug & verif>=0) System.out.println("rights.set insertion copie faite");

		if (id!=null)
		{
			// on compare la situation avec les droits de groupes
			result=ctx.execute("select r2.id  from rights r2, rights r1"
				+" where  r1.pid=r2.pid and  COALESCE( r1.eid,0)=COALESCE(r2.eid,0)"
				+" and coalesce(r1.prid,0)=coalesce(r2.prid,0)"
				+" and coalesce(r1.f2id,0)=coalesce(r2.f2id ,0)"
				+"and coalesce(r1.fid,0)=coalesce(r2.fid,0)"
				+" and r1.access_type=r2.access_type and "
				+" r1.node="+current+"  and r1.id="+Integer.parseInt(id)+" and r2.node="+node1);
			if (result.next())
			{
				return set(ctx,autorite,clef,result.value(0),access,pid,eid,fid,f2id,prid,accessTypes);
			}
			else return -4;
		}
		else return set(ctx,autorite,clef,id,access,pid,eid,fid,f2id,prid,accessTypes);
	}

	String cmd="";

	if (id!=null)
	{
		// The node condition limits the update to rows of this object's own node.
		cmd=" update rights set access_type="+access+" where id="+Integer.parseInt(id)+" and node="+current;
	}
	else
	{
		// Empty or null ids become SQL null; others pass through Integer.parseInt, which throws
		// NumberFormatException on non-numeric text.
		if (eid==null || "".equals(eid)) eid="null"; else eid=""+Integer.parseInt(eid);
		if (prid==null || "".equals(prid)) prid="null"; else prid=""+Integer.parseInt(prid);
		if (fid==null || "".equals(fid)) fid="null"; else fid=""+Integer.parseInt(fid);
		if (f2id==null || "".equals(f2id)) f2id="null"; else f2id=""+Integer.parseInt(f2id);
		if (pid==null || "".equals(pid)) pid="null"; else pid=""+Integer.parseInt(pid);
		cmd=" insert into rights ( node, eid, prid, fid,f2id, pid, access_type) values "
							+" ("+current+", "+eid+","+prid+"";
		cmd+=","+fid+","+f2id+","+pid+","+access+")";
	}

	ctx.execute(cmd);
	return 0 ;
}


/**
 * Deletes one rights row by id: returns 0, -3 without bit 8, -1 when the object has no nodes row,
 * -4 when the id has no match in the copy made for a shared node. As in set, a shared node is
 * first copied to a new node and the call repeats with the copied row's id. id must be numeric;
 * null makes Integer.parseInt throw.
 */
public static int remove(Contexte ctx, String autorite, String clef, String id)
{
	if ((check(ctx,autorite,clef)&8)!=8) return -3;  // /!\ supprimer autorite et clef dans la methode??


	Set result=ctx.execute("select node, autoriteproprio, clefproprio, etat from nodes where autorite='"+dblCote(autorite)+"' and clef='"+dblCote(clef)+"'");

	if (! result.next()) return -1;

	String current=result.value("node");

	if (result.value("etat").equals("0"))
	{
 		// acquisition du nouveau node
		int node1=getNode(ctx,autorite);
		// modification du type de node
		ctx.execute("Update nodes set node="+node1+" , etat=1 , ClefProprio=null, AutoriteProprio=null where autorite='"+dblCote(autorite)+"' and clef='"+dblCote(clef)+"'");
		resetDepend(ctx, autorite, clef, node1);

		// insertion de la copie
		result=ctx.execute(" select "+node1+" , eid,prid,pid,fid,f2id, access_type from rights where node="+current);
		if (result.next())
		{
			// The selected rows, whose first column is node1, are handed to the parameterized
			// insert.
			ctx.execute("insert into rights (node, eid,prid,pid,fid,f2id, access_type) values (?,?,?,?,?,?,?)",result.rs);
			if (ctx.debug) System.out.println("insertion copie faite");
		}


		// on compare la situation avec les droits de groupes
		result=ctx.execute("select r2.id  from rights r2, rights r1"
					+" where  r1.pid=r2.pid and  COALESCE( r1.eid,0)=COALESCE(r2.eid,0)"
					+" and coalesce(r1.prid,0)=coalesce(r2.prid,0)"
					+" and coalesce(r1.f2id,0)=coalesce(r2.f2id ,0)"
					+"and coalesce(r1.fid,0)=coalesce(r2.fid,0)"
					+" and r1.access_type=r2.access_type and "
					+" r1.node="+current+"  and r1.id="+Integer.parseInt(id)+" and r2.node="+node1);

		if (result.next())
		{
			return remove(ctx,autorite,clef,result.value(0));
		}
		else return -4;


	}

	ctx.execute("delete from rights where id="+Integer.parseInt(id)+" and node="+current);
	return 0;

}

/**
 * Returns every rights row of the object joined with its nodes row, or null when the caller lacks
 * bit 8.
 */
public static Set settings(Contexte ctx, String autorite, String clef)
{
	if ((check(ctx,autorite,clef)&8)!=8)
	{
		return null;
	}
	String cmd;
	cmd="SELECT nodes.node, autorite, clef, autoriteproprio, clefproprio, etat, id, eid, fid, f2id, prid, pid, access_type"
					+" FROM nodes, rights ";
	return ctx.execute(cmd+" where nodes.node=rights.node and clef='"+dblCote(clef)+"' and autorite='"+dblCote(autorite)+"'");

}

/**
 * Returns the OR of the masks of the object's rights rows whose id tuple, nulls as 0, appears in
 * ctx.groupList; e.g. pid 12 alone gives 12_0_0_0_0. A null key returns 255, every bit. Callers
 * test bit 8 before changes and nonzero for plain access.
 */
public static int check(Contexte ctx, String autorite, String clef)
{
	// récupère les droits et infos sur le node
	Set set;
	if ( clef==null)
	{
		 return 255;
	}

	set=ctx.execute("SELECT bit_or(access_type) access_type from rights , nodes where nodes.node= rights.node and autorite='"+dblCote(autorite)+"'"
					+" and concat(COALESCE(pid,0),'_',COALESCE(prid,0),'_',COALESCE(fid,0),'_',COALESCE(eid,0),'_',COALESCE(f2id,0)) in ("+ctx.groupList+")"
					+" and nodes.clef='"+dblCote(clef)+"'");

	// An aggregate without GROUP BY yields one row and bit_or gives 0 when nothing matches; a
	// missing row is treated as 0 too.
	if (! set.next()) return 0;

	return Integer.parseInt(set.value(0));
}

/**
 * Moves every object whose owner is (autorite, clef) onto node1, then recurses on each so the
 * objects they own follow too. Always returns 0.
 */
private static int resetDepend(Contexte ctx, String autorite, String clef, int node1)
{

	// memorisation de l'autorite, la clef le l'infomation reslisant le node propriétaire.
	String autoriteRec;
	String clefRec;

	// récupére la liste de ceux qui dependent du node
	Set set2=ctx.execute("select clef, autorite from nodes where autoriteProprio='"+dblCote(autorite)+"' and clefproprio='"+dblCote(clef)+"' and node<>"+node1+"");

	// mise à jour des qui dependent de ce node
	ctx.execute("update nodes set node="+node1+" where autoriteProprio='"+dblCote(autorite)+"' and clefproprio='"+dblCote(clef)+"'");
	while (set2.next())
	{
		autoriteRec= set2.value("autorite");
		clefRec = set2.value("clef");
		resetDepend(ctx, autoriteRec, clefRec, node1);

	}

	return 0;

}
// ****************************************************************************
// **																			**
// **						Gestion de l'arborescence							 **
// **																		     **
// ****************************************************************************

public static int attach(Contexte ctx, String autorite, String clef, String clefParent)
{
	// Makes clef a child of clefParent within the same authority: its own rights are dropped if it
	// owned its node, and it and its dependents move to the parent's node with etat 0. Returns 0,
	// -3 without bit 8 on clef, -1 when the parent has no node, -2 when clef has none.
	if ((check(ctx,autorite,clef)&8)!=8) return -3;
	String repertoire="";
	Set result=ctx.execute("select node from nodes where clef='"+dblCote(clefParent)+"' and autorite='"+dblCote(autorite)+"'");
	if (result.next())
	{

		String parent=result.value(0);
		repertoire="";
		Set result2=ctx.execute("select node, etat from nodes where  clef='"+dblCote(clef)+"' and autorite='"+dblCote(autorite)+"'");
		if (result2.next())
		{
			String prec=result2.value(0);
			// en premier on efface les droits propres au node (etat 0 : node partagé, on le garde)
			if (!result2.value(1).equals("0"))
			ctx.executeCmd("delete from rights where node='"+prec+"'");
			// ensuite on réaffecte le node à parent
			ctx.execute("update nodes set node ='"+parent+"', etat=0, clefproprio='"+dblCote(clefParent)+"' , autoriteproprio='"+dblCote(autorite)+"' where clef='"+dblCote(clef)+"' and autorite='"+dblCote(autorite)+"'");
			// resetDepend carries the objects owned by clef onto the parent's node as well and
			// supplies the 0 result.
			return resetDepend(ctx,autorite, clef,  Integer.parseInt(parent));

		}
		else  return -2;
	}
	else  return -1;
}

/**
 * Detaches every direct child of the object: each gets a fresh node holding a copy of the rights
 * it shared, its owner fields cleared and etat 1, and its own dependents follow through
 * resetDepend. The object itself is set to etat 1. Returns 0, or -3 without bit 8.
 */
public static int libereFils(Contexte ctx, String autorite, String clef)
{
	if ((check(ctx,autorite,clef)&8)!=8) return -3;
	
	ctx.execute("update nodes set etat =1 where autorite='"+dblCote(autorite)+"' and clef='"+dblCote(clef)+"'");
	
	Set set1=ctx.execute(" select * from nodes where ClefProprio='"+dblCote(clef)+"' and  AutoriteProprio='"+dblCote(autorite)+"'");
		while (set1.next())
		{
			int node1 = getNode(ctx,autorite);
			ctx.execute("Update nodes set node="+node1+""
				+" , etat=1 , ClefProprio=null, AutoriteProprio=null where autorite='"+dblCote(set1.value("autorite"))+"' and clef='"+dblCote(set1.value("clef"))+"'");
			resetDepend(ctx, set1.value("autorite"), set1.value("clef"), node1);

			// set1 still holds the child's old node number, read before the update, so the rights
			// copied are those it was sharing.
			ctx.execute("insert into rights (node, eid,prid,pid,fid,f2id, access_type) values (?,?,?,?,?,?,?)"
						,ctx.execute(" select "+node1+" , eid,prid,pid,fid,f2id, access_type from rights where node="+set1.value("node")).rs);
		}
	
	return 0;
}
// ****************************************************************************
// **																			**
// **						Listage AEC ...										**
// **																		     **
// ****************************************************************************

public static Set listf(Contexte ctx, String autorite, int access)
{
	// One row per node and key of the authority with the OR of the caller's matching masks; the
	// access filter applies per row before grouping, so with access 8, rows of masks 1 and 12 give
	// 12.
	return ctx.execute("SELECT nodes.node  ,bit_or(access_type) access_type , nodes.clef from rights , nodes "
					+"where nodes.node= rights.node and autorite='"+dblCote(autorite)+"'"
					+" and concat(COALESCE(pid,0),'_',COALESCE(prid,0),'_',COALESCE(fid,0),'_',COALESCE(eid,0),'_',COALESCE(f2id,0)) in ("+ctx.groupList+")"
					+" and access_type & "+access+"<>0 group by nodes.node, nodes.clef");
}

public static Set listf(Contexte ctx, String autorite)
{
	// Same without a bit filter, ordered by the key read as an unsigned number, so key 10 follows
	// 9.
	return ctx.execute("SELECT nodes.node ,bit_or(access_type) access_type ,nodes.clef from rights, nodes where nodes.node= rights.node and autorite='"+dblCote(autorite)+"'"
					+" and concat(COALESCE(pid,0),'_',COALESCE(prid,0),'_',COALESCE(fid,0),'_',COALESCE(eid,0),'_',COALESCE(f2id,0)) in ("+ctx.groupList+") group by nodes.node , nodes.clef order by convert(clef,unsigned)");
}

public static Set list(Contexte ctx,String node, int access)
{
	// Reads rights rows alone, without nodes, so only node numbers and masks come back for the
	// caller's groups.
	String cmd="SELECT node  ,access_type from rights where concat(COALESCE(pid,0),'_',COALESCE(prid,0),'_',COALESCE(fid,0),'_',COALESCE(eid,0),'_',COALESCE(f2id,0)) in ("+ctx.groupList+") and access_type & "+access+"<>0";
	// An empty node means all nodes; node must not be null.
	if (!node.equals("")) cmd+=" and node="+node;
	return  ctx.execute(cmd);
}
public static Set list(Contexte ctx,String node)
{
	// 255 accepts any row with a nonzero mask.
	return list(ctx,node,255);
}

public static Set list(Contexte ctx,int access)
{
	return list(ctx,"",access);
}

public static Set list(Contexte ctx)
{
	return list(ctx,"",255);
}

}
