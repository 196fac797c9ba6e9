package com.elneza.beans;

import static org.junit.Assert.*;

import com.elneza.beans.administration.Menu;
import com.elneza.beans.app.LangWriter;
import com.elneza.lang.ResultSet.Set;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import javax.servlet.http.HttpServletRequest;
import org.junit.BeforeClass;
import org.junit.Test;

public class BeansTest {
	static Contexte ctx;

	@BeforeClass
	public static void login() {
		System.setProperty("REPOSITORY", "1");
		ctx = new Contexte();
		ctx.executeCmd("replace into person values (2,'Martin','Léa')");
		ctx.executeCmd("replace into login values ('lea','secret',2,2)");
		ctx.executeCmd("delete from profilperson where person_id=2");
		ctx.executeCmd("insert into profilperson values (2,5,'2000-01-01','2999-12-31')");
		assertEquals(2, ctx.setContexte("lea", "secret"));
	}

	static String first(Set s, String col) {
		return s.next() ? s.value(col) : null;
	}

	@Test
	public void loginGivesThePersonAndItsGroups() {
		assertEquals("Martin", ctx.last_name);
		assertEquals("Léa", ctx.first_name);
		assertTrue(ctx.groupList, ctx.groupList.contains("'2_5_0_0_0'"));
		assertTrue(ctx.groupList.contains("'2_0_0_0_0'"));
		assertEquals(0, new Contexte().setContexte("lea", "faux"));
		assertEquals(0, new Contexte().setContexte("lea", "SECRET"));
	}

	@Test
	public void rightsOnNodes() {
		int node = rights.createNode(ctx, "menu", "8501", null);
		assertTrue(node > 0);
		assertEquals(255, rights.check(ctx, "menu", "8501"));
		assertEquals(node, rights.createNode(ctx, "menu", "8502", "8501"));
		assertEquals(255, rights.check(ctx, "menu", "8502"));
		assertEquals(0, rights.set(ctx, "menu", "8501", null, 3, "99", null, null, null, null, ""));
		assertEquals("3", first(ctx.execute("select access_type from rights where pid=99 and node=" + node), "access_type"));
		assertEquals("" + node, first(rights.list(ctx, "" + node), "node"));
		boolean vu = false;
		for (Set s = rights.listf(ctx, "menu"); s.next();) vu |= s.value("clef").equals("8501");
		assertTrue(vu);
		assertEquals(0, rights.removeNode(ctx, "menu", "8502"));
		assertEquals(-3, rights.removeNode(ctx, "menu", "8501"));
		rights.createNode(ctx, "menu", "8503", null);
		assertEquals(0, rights.removeNode(ctx, "menu", "8503"));
		assertEquals(0, rights.check(ctx, "menu", "8503"));
		// un id de droits d'un autre node n'est ni modifie ni supprime
		rights.createNode(ctx, "menu", "8504", null);
		String autre = first(ctx.execute("select r.id from rights r join nodes n on n.node=r.node where n.clef='8504'"), "id");
		assertEquals(0, rights.set(ctx, "menu", "8501", autre, 1));
		assertEquals(0, rights.remove(ctx, "menu", "8501", autre));
		assertEquals("255", first(ctx.execute("select access_type from rights where id=" + autre), "access_type"));
		// les dependants des dependants suivent le nouveau node
		rights.createNode(ctx, "menu", "8511", null);
		rights.createNode(ctx, "menu", "8512", "8511");
		rights.createNode(ctx, "menu", "8513", "8512");
		rights.createNode(ctx, "menu", "8514", "8513");
		assertEquals(0, rights.libereFils(ctx, "menu", "8511"));
		assertEquals("1", first(ctx.execute("select count(distinct node) n from nodes where clef in ('8512','8513','8514')"), "n"));
		// rattacher un item qui partage le node de son parent laisse les droits du parent
		rights.createNode(ctx, "menu", "8521", null);
		rights.createNode(ctx, "menu", "8522", "8521");
		assertEquals(0, rights.attach(ctx, "menu", "8522", "8504"));
		assertEquals(255, rights.check(ctx, "menu", "8521"));
		assertEquals("menu", first(rightsDef.list(ctx), "autorite"));
		assertEquals("lecture", first(rightsDef.levels(ctx), "desclevel"));
	}

	@Test
	public void menus() {
		Menu m = new Menu();
		m.setmenu_label("Accueil");
		m.setfile_name("index.jsp");
		m.setdisplay_order("1");
		assertEquals(0, m.Create(ctx));
		String parent = first(ctx.execute("select max(menu_id) m from menus"), "m");
		m.setparent_link_id(parent);
		m.setmenu_label("Fils");
		assertEquals(0, m.Create(ctx));
		String fils = first(ctx.execute("select max(menu_id) m from menus"), "m");
		assertEquals("1", first(ctx.execute("select fils from menus where menu_id=" + parent), "fils"));
		String ordre = "";
		for (Set s = new Menu().List(ctx); s.next();) ordre += s.value(1) + ",";
		assertTrue(ordre, ordre.endsWith("Accueil,Fils,"));
		m.setmenu_id(fils);
		m.setmenu_label("Fils2");
		assertEquals(0, m.Update(ctx));
		assertEquals("Fils2", first(m.ListChild(ctx), "menu_label"));
		assertEquals("Accueil", first(m.ListParent(ctx), "menu_label"));
		assertEquals(0, m.Delete(ctx));
		assertNull(first(ctx.execute("select menu_id from menus where menu_id=" + fils), "menu_id"));
		// en cascade aussi le parent perd son fils
		m.setmenu_id(null);
		m.setmenu_label("Fils3");
		assertEquals(0, m.Create(ctx));
		m.setmenu_id(first(ctx.execute("select max(menu_id) m from menus"), "m"));
		m.setcascade("1");
		assertEquals(0, m.Delete(ctx));
		assertEquals("0", first(ctx.execute("select fils from menus where menu_id=" + parent), "fils"));
		// une page est coupee dans l'ordre du tri
		Menu p = new Menu();
		for (String l : new String[] { "pc", "pa", "pb" }) {
			p.setmenu_label(l);
			p.setfile_name("page57.jsp");
			assertEquals(0, p.Create(ctx));
		}
		Menu l = new Menu();
		l.setfile_name("page57");
		l.setTri("menu_label");
		l.setLimitDepart("0");
		l.setLimitNbr("1");
		assertEquals("pa", first(l.List(ctx), "menu_label"));
		// des menus crees hors de l'ordre de POS reviennent tous, dans l'ordre de l'arbre
		Menu a = new Menu();
		a.setfile_name("arbre.jsp");
		String accueil = null;
		for (String[] v : new String[][] { { "Accueil", "2" }, { "Aide", "1" }, { "Fiche", "5" }, { "Liste", "3" } }) {
			a.setmenu_label(v[0]);
			a.setdisplay_order(v[1]);
			assertEquals(0, a.Create(ctx));
			if (accueil == null) accueil = first(ctx.execute("select max(menu_id) m from menus"), "m");
			if (v[0].equals("Aide")) a.setparent_link_id(accueil);	// Fiche et Liste sont fils d'Accueil
		}
		Menu t = new Menu();
		t.setfile_name("arbre");
		ordre = "";
		for (Set s = t.List(ctx); s.next();) ordre += s.value(1) + " ";
		assertEquals("Aide Accueil Liste Fiche ", ordre);
	}

	@Test
	public void translations() {
		ctx.executeCmd("replace into langue_msg values ('bonjour','hello','hallo')");
		Contexte c = new Contexte();
		c.lang = 1;
		assertEquals("hello", LangWriter.msg("bonjour", c));
		c.lang = 2;
		assertEquals("hallo", LangWriter.msg("bonjour", c));
		assertEquals("absent", LangWriter.msg("absent", c));
		c.lang = 0;
		assertEquals("bonjour", LangWriter.msg("bonjour", c));
	}

	static HttpServletRequest req(String... kv) {
		Hashtable h = new Hashtable();
		for (int i = 0; i < kv.length; i += 2) h.put(kv[i], kv[i + 1]);
		return (HttpServletRequest) Proxy.newProxyInstance(BeansTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getParameterNames") ? h.keys() : h.get(a[0]));
	}

	@Test
	public void formCrud() {
		EtnPageContexte p = new EtnPageContexte();
		p.executeCmd("drop table if exists t_page");
		p.executeCmd("create table t_page (id int auto_increment primary key, nom varchar(32), quand datetime)");
		int k = p.executeCmd("insert into t_page (nom) values ('abc')");
		assertEquals("abc", first(p.select("id, nom, quand", "t_page", "id = " + k), "nom"));
		assertEquals(1, p.update1(req("nom", "abd", "quand", "15/03/2021 10:20:30"), null));
		assertEquals("2021-03-15 10:20:30", first(p.getResultSet(), "quand"));
		assertEquals(EtnPageContexte.SYNCHRO, p.update1(req("id", "0"), null));
		assertEquals(0, p.insert1(req("nom", ""), "t_page", null, null));
		int n = p.insert1(req("nom", "neuf", "quand", "01/02/2020"), "t_page", null, null);
		assertTrue(n > k);
		assertEquals("2020-02-01 00:00:00", first(p.getResultSet(), "quand"));
		assertEquals(1, p.delete1(null));
		assertNull(first(p.execute("select id from t_page where id=" + n), "id"));
	}
}
