package com.elneza.beans.Wf;

import static com.elneza.Serveur.Impl.AsyncServTest.*;
import static org.junit.Assert.*;

import com.elneza.Mains;
import com.elneza.Serveur.Impl.AsyncServ;
import com.elneza.beans.Contexte;

import java.io.ByteArrayInputStream;
import javax.xml.parsers.SAXParserFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorkflowTest {
	static Contexte c = new Contexte();
	static int pid;

	static final String GRAPH = "box={0;titre='Debut';sqlId=0;type=1;}\nbox={1;titre='Visa chef';sqlId=0;type=1;}\n"
			+ "box={2;titre='L%27achat+%26+fin';sqlId=0;type=1;}\nbox={3;titre='R%E9vision';sqlId=0;type=1;}\n"
			+ "ligne={b1=box0;b2=box1;ok=true;}\nligne={b1=box1;b2=box2;ok=true;}\nligne={b1=box1;b2=box3;ok=false;}\n";

	@BeforeClass
	public static void process() throws Exception {
		String out = Mains.run(GRAPH, () -> WfFlow.main(new String[] { "0", "Achat" }));
		pid = Integer.parseInt(out.substring(out.indexOf("insert retourne:") + 16).trim());
		c.executeCmd("update wf_def set events=514, action='com.elneza.beans.Wf.WfTest' where nom='Debut' and groupe=" + pid);
		c.executeCmd("insert into wf_param_def values (" + pid + ",'debut.seuil','100 & \"plus\"')");
	}

	static int def(String nom, int groupe) {
		return Integer.parseInt(row(c, "select id from wf_def where nom='" + nom + "' and groupe=" + groupe));
	}

	static String steps(int groupe) {
		return row(c, "select group_concat(d.nom,d.type,d.events,'>',ifnull(n.nom,''),'/',ifnull(k.nom,'') order by d.id) from wf_def d"
				+ " left join wf_def n on n.id=d.next_ok left join wf_def k on k.id=d.next_ko where d.groupe=" + groupe);
	}

	@Test
	public void exportThenImportGivesTheSameProcess() throws Exception {
		c.executeCmd("delete from login where name='demo_user'");
		c.executeCmd("replace into person values (1,'Demo','User')");
		c.executeCmd("insert into login values ('demo_user','demo_user',1,0)");
		System.setProperty("REPOSITORY", "1");
		byte[] xml = Mains.bytes("", () -> WfExport.main(new String[0]));
		String s = new String(xml, "ISO-8859-1");
		assertTrue(s, s.startsWith("<?xml") && s.contains("events=\"VALID,async_VALID\""));
		c.executeCmd("update wf_def set nom='Achat0' where id=" + pid);
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.newSAXParser().parse(new ByteArrayInputStream(xml), new WfImport(c));
		int copie = def("Achat", 0 + Integer.parseInt(row(c, "select max(id) from wf_def where nom='Achat'")));
		assertEquals(steps(pid).replace("Achat0", "Achat"), steps(copie));
		assertEquals("debut.seuil=100 & \"plus\"", row(c, "select concat(nom,'=',valeur) from wf_param_def where processid=" + copie));
	}

	@Test
	public void stepsWalkThroughTheProcess() throws Exception {
		WfStep w = new WfStep(c);
		int s1 = w.createProcess(def("Debut", pid), 0);
		assertTrue(w.valide(s1));
		assertFalse(w.valide(s1));
		assertEquals("2", row(c, "select count(*) from wf_step where processid=" + s1));
		assertEquals("VALID", row(c, "select ope from wf_test where step=" + s1));
		assertEquals("com.elneza.beans.Wf.WfTest", row(c, "select classe from post_work where operation='VALID' and clef_client=" + s1));
		int s2 = Integer.parseInt(row(c, "select max(id) from wf_step where processid=" + s1));
		assertTrue(w.reject(s2));
		assertEquals("8", row(c, "select s.complete from wf_step s join wf_def d on d.id=s.stepdef where d.nom='Révision' and processid=" + s1));

		WfTest t = new WfTest();
		t.start(c);
		t.work(0, -s1, "aujourd'hui");
		assertEquals("aujourd'hui", row(c, "select ope from wf_test where step=" + -s1));

		WfParam p = new WfParam(c, s1);
		assertNull(p.put("montant", "12"));
		assertEquals("12", p.put("montant", "15"));
		assertEquals("15", new WfParam(c, "" + s2).get("MONTANT"));
	}

	@Test
	public void timeoutAppliesTheDefault() throws Exception {
		c.executeCmd("update wf_def set timeout=1, action=null, events=0 where nom='Visa chef' and groupe=" + pid);
		WfStep w = new WfStep(c);
		int s1 = w.createProcess(def("Debut", pid), 0);
		w.valide(s1);
		assertEquals("com.elneza.beans.Wf.Default", row(c, "select p.classe from post_work p join wf_step s on s.id=p.clef_client where p.operation='TIMED' and s.processid=" + s1));
		AsyncServ a = new AsyncServ();
		a.Start("MySql".getBytes(), (PARAM + "WF alone").getBytes());
		try {
			assertEquals("1", waitRow(c, "select count(*) from wf_step s join wf_def d on d.id=s.stepdef where d.nom='L''achat & fin' and processid=" + s1 + " having count(*)>0"));
		} finally {
			c.executeCmd("update work_agents set stop=1 where instance_agent='WF1'");
			a.join(20000);
		}
	}

	@Test
	public void unreadableGraphWritesNothing() throws Exception {
		String avant = row(c, "select count(*) from wf_def");
		assertEquals(-1, new WfFlow(c, "box={0;titre='A';sqlId=x;type=1;}\n", "0", 0).insert("Casse"));
		assertEquals(avant, row(c, "select count(*) from wf_def"));
	}

	@Test
	public void rightsTextIsParsed() throws Exception {
		String out = Mains.run("(1 person=12 et entite=3 fonction=4)", () -> WfRights.main(new String[0]));
		assertTrue(out, out.startsWith("pid:12\nentite:3\nfonction:4\nrelation:null"));
	}
}
