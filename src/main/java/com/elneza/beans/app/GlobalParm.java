package com.elneza.beans.app;

import com.elneza.Client.Impl.ClientSpooled;

public class GlobalParm
{
	/** parametre de la JVM (-Dnom=valeur), null si absent */
	public static String getParm(String name)
	{
		return System.getProperty(name);
	}

	/** nouvel identifiant de la sequence du referentiel */
	public static int nextval()
	{
		return new ClientSpooled().executeCmd("insert into car_sequence values ()");
	}
}
