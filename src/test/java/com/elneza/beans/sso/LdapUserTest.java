package com.elneza.beans.sso;

import static org.junit.Assert.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.util.HashMap;
import org.junit.Test;

public class LdapUserTest {
	@Test
	public void getUserReadsTheEntry() throws Exception {
		InMemoryDirectoryServerConfig conf = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		conf.addAdditionalBindCredentials("cn=adm,dc=example,dc=org", "motdepasse");
		conf.setSchema(null);
		InMemoryDirectoryServer ds = new InMemoryDirectoryServer(conf);
		ds.add("dn: dc=example,dc=org", "objectClass: top");
		ds.add("dn: cn=Personne,dc=example,dc=org", "objectClass: top");
		ds.add("dn: uid=jdupont,cn=Personne,dc=example,dc=org", "objectClass: person", "uid: jdupont", "sn: Dupont",
				"userPassword: x", "mail: j@example.org", "mail: jd@example.org",
				"jpegPhoto:: AAEC", "jpegPhoto:: AwQF");
		ds.startListening();
		System.setProperty("LDAP_URL", "ldap://localhost:" + ds.getListenPort() + "/dc=example,dc=org");
		System.setProperty("LDAP_PASSWORD", "motdepasse");
		try {
			HashMap map = new HashMap();
			assertTrue(new ldapUser().getUser("jdupont", map, null));
			assertEquals("Dupont", map.get("sn"));
			assertEquals(2, ((String[]) map.get("mail")).length);
			assertNull(map.get("userPassword"));
			assertEquals(3, ((byte[]) ((Object[]) map.get("jpegPhoto"))[1]).length);
			assertFalse(new ldapUser().getUser("inconnu", new HashMap(), null));
		} finally {
			ds.shutDown(true);
		}
	}
}
