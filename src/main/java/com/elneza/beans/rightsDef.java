/*
 * Read-only queries on the rights definitions: rights_def holds one row per authority, with the
 * masque, defaultrights and parentautorite columns that rights reads, and rights_def_level holds
 * its bit levels linked by defid. Each method returns the query's result set as is.
 */
package com.elneza.beans;

import static com.elneza.util.Substitue.dblCote;

import com.elneza.lang.ResultSet.Set;

public class rightsDef
{

// ****************************************************************************
// **																			**
// **						Lecteur des définition de droits				 	**
// **																			**
// ****************************************************************************

public static Set list(Contexte ctx)
{
	return ctx.execute("select * from rights_def ,rights_def_level where rights_def_level.defid=rights_def.id order by autorite, bitposition");
}
public static Set definition(Contexte ctx,String autorite)
{
	return ctx.execute("select * from rights_def where autorite = '"+dblCote(autorite)+"'");
}
public static Set definition(Contexte ctx)
{
	return ctx.execute("select * from rights_def order by autorite");
}
public static Set level(Contexte ctx, String defId)
{
	// Levels of one definition, in bit order.
	return ctx.execute("select * from rights_def_level where defid= '"+dblCote(defId)+"' order by bitposition");
}

public static Set levels(Contexte ctx)
{
	// The two description columns are renamed descr and desclevel so both survive the join.
	return ctx.execute("select  id, autorite, rights_def.description descr, defaultrights, masque, parentautorite, levelid, rights_def_level.description desclevel, implication, bitPosition "
				  +"  from rights_def ,rights_def_level where rights_def_level.defid=rights_def.id order by defid,bitposition");
}

}
