/*
 * Loads configuration files stored in a jar or zip as Properties objects and keeps them in
 * Parametres under each entry name. The constructors fill that table from a jar path, from a zip
 * stream or from one entry of a jar. The lookup methods then pick one file's Properties by first
 * position, by index or by name and read keys from it.
 */
package com.elneza.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class GetParm extends Properties {
	/**
	 * Maps each entry name to its Properties; as a Hashtable it does not keep the order of the zip
	 * entries.
	 */
	Hashtable Parametres;

	/** Initialise l'objet Properties pour le fichier nom_fichier */
	private Properties getConf(String nom_fichier, InputStream in) {
		Properties res = new Properties();
		try {
			res.load(in);
		} catch (IOException e) {
			e.printStackTrace();
			// A failed load gives null, and Hashtable.put throws a NullPointerException for a null
			// value, which stops the loading.
			res = null;
		}
		return res;
	}

	private void GetAll(ZipFile fjar) throws Exception {
		Parametres = new Hashtable();
		Enumeration allfiles = fjar.entries();
		while (allfiles.hasMoreElements()) {
			ZipEntry en = (ZipEntry) allfiles.nextElement();
			Parametres.put(en.getName(), getConf(en.getName(), fjar.getInputStream(en)));
		}
	}

	public GetParm(String nom_jar) {
		/** Initialisation de tous les fichiers du jar */
		Parametres = new Hashtable();
		try {
			// The name is given without its ".jar" suffix; any error leaves the table with the
			// entries read so far.
			ZipFile fjar = new ZipFile(nom_jar + ".jar");
			GetAll(fjar);
			fjar.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public GetParm(InputStream nom_jar) {
		/** Initialisation de tous les fichiers d'un flux zip */
		Parametres = new Hashtable();
		try {
			ZipInputStream fjar = new ZipInputStream(nom_jar);
			ZipEntry en;
			while ((en = fjar.getNextEntry()) != null) {
				Parametres.put(en.getName(), getConf(en.getName(), fjar));
				fjar.closeEntry();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public GetParm(String nom_jar, String file) {
		/** Utilise le fichier file contenu dans nom_jar */
		try {
			ZipFile fjar = new ZipFile(nom_jar + ".jar");
			ZipEntry en = fjar.getEntry(file);
			// Parametres is created only when the entry exists; otherwise it stays null.
			if (en != null) {
				Parametres = new Hashtable(1);
				Parametres.put(file, getConf(file, fjar.getInputStream(en)));
			}
			fjar.close();
		} catch (IOException e) {
			e.printStackTrace();
			Parametres = null;
		}
	}

	public Properties getProperties() {
		Enumeration keys = Parametres.keys();
		if (keys.hasMoreElements()) {
			return (Properties) Parametres.get(keys.nextElement());
		} else
			return null;
	}

	public Properties getProperties(int num) {
		Enumeration keys = Parametres.keys();
		// Skips num keys; if they run out first, num stays non-negative and null is returned.
		// Example: num 1 with two keys skips one and returns the second; with one key it returns
		// null.
		while ((keys.hasMoreElements()) && (--num >= 0))
			keys.nextElement();
		if (num >= 0)
			return null;
		else
			return (Properties) Parametres.get(keys.nextElement());
	}

	public Properties getProperties(String name) {
		return (Properties) Parametres.get(name);
	}

	@Override
	public String getProperty(String ID) {
		Properties ppties = getProperties();
		if (ppties != null)
			return (String) ppties.get(ID);
		else
			return null;
	}

	@Override
	public String getProperty(String ID, String name) {
		// The second argument is taken as the entry name, not as a default value as in Properties.
		Properties ppties = getProperties(name);
		if (ppties != null)
			return (String) ppties.get(ID);
		else
			return null;
	}

	@Override
	public void list(PrintStream out) {
		Enumeration keys = Parametres.keys();
		while (keys.hasMoreElements()) {
			out.println("------------");
			String en = (String) keys.nextElement();
			out.println(en);
			out.println("------------");
			((Properties) Parametres.get(en)).list(out);
		}
	}

	/**
	 * Test interactif : liste le jar "test1" puis affiche les paramètres demandés
	 */
	public static void main(String[] argv) {
		GetParm test = new GetParm("test1");
		test.list(System.out);
		BufferedReader entree = new BufferedReader(new InputStreamReader(System.in));
		try {
			while (true) {
				System.out.print("Fichier: ");
				String fichier = entree.readLine();
				System.out.print("Parametre: ");
				String param = entree.readLine();
				System.out.println(test.getProperty(param, fichier));
			}
		} catch (Exception e) {
		}
	}
}
