package com.elneza.Serveur;

import static org.junit.Assert.*;

import com.elneza.Transport;
import org.junit.Test;

public class ConfServiceTest {
	static Transport cmd(ServiceInfos sv, int service, int protocol, Object in) {
		Transport t = new Transport();
		t.Service = (byte) service;
		t.Protocol = (byte) protocol;
		t.in = in;
		return t;
	}

	@Test
	public void familiesStayAtTheirServiceIdAfterDelete() {
		ServiceInfos sv = new ServiceInfos();
		for (int id : new int[] { 7, 8, 9 })
			sv.addService(cmd(sv, 0, 0, ("ServiceId=" + id + "\nFamille=F" + id + "\nMax=" + id + "\n").getBytes()));
		sv.delService(cmd(sv, 8, 0, null));
		Transport t = cmd(sv, 9, 32, null);
		sv.StatutServ(t);
		assertArrayEquals(new byte[] { 0, 9 }, (byte[]) t.out);
		assertNull(sv.Familles.get(8));
		sv.delService(cmd(sv, 9, 0, null));
		assertEquals(8, sv.Familles.count);
		t = cmd(sv, 0, 0, null);
		sv.StatutServ(t);
		String dump = new String((byte[]) t.out);
		assertTrue(dump, dump.contains("\tF7\t7\t"));
		assertFalse(dump, dump.contains("F9"));
	}
}
