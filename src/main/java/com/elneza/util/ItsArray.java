package com.elneza.util;

/**
 * Tableau extensible indexé : une case vide vaut null.
 * count = plus grand indice utilisé + 1
 */
public class ItsArray
{
	public int count = 0;
	Object tab[];

	public ItsArray(int n)
	{
		tab = new Object[n < 1 ? 1 : n];
	}

	public synchronized Object get(int i)
	{
		if (i < 0 || i >= count) return null;
		return tab[i];
	}

	public synchronized void set(Object value, int index)
	{
		if (index >= tab.length)
		{
			Object nTab[] = new Object[index + tab.length];
			System.arraycopy(tab, 0, nTab, 0, tab.length);
			tab = nTab;
		}
		tab[index] = value;
		if (value != null && index >= count) count = index + 1;
	}

	public synchronized void add(Object value)
	{
		set(value, count);
	}

	// ne deplace aucune entree : retire seulement les cases vides de fin
	public synchronized void compact()
	{
		while (count > 0 && tab[count - 1] == null) count--;
	}
}
