package com.elneza.beans;

import static org.junit.Assert.*;

import com.elneza.beans.app.GlobalParm;
import com.elneza.lang.ResultSet.Set;
import org.junit.Test;

public class RepositoryTest {
	@Test
	public void nextvalGivesNewIds() {
		int a = GlobalParm.nextval(), b = GlobalParm.nextval();
		assertTrue(a > 0);
		assertTrue(b > a);
	}

	@Test
	public void createNodeReusesTheDefaultNode() {
		Contexte ctx = new Contexte();
		ctx.executeCmd("delete from nodes where autorite='menu' and clef='9042'");
		ctx.executeCmd("insert into nodes (node,autorite,clef,etat) values (909042,'menu','9042',1)");
		assertEquals(909042, rights.createNode(ctx, "menu", "9042", null));
		Set n = ctx.execute("select count(*) from nodes where autorite='menu' and clef='9042'");
		n.next();
		assertEquals("1", n.value(0));
	}
}
