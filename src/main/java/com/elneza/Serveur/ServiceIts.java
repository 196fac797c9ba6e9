/*
 * Remote interface: a request Transport goes in and a reply Transport comes out.
 */
package com.elneza.Serveur;

import com.elneza.Transport;
import com.elneza.com.ItsRemote;

import java.rmi.Remote;

public interface ServiceIts extends	Remote,ItsRemote	{
	public Transport Query(Transport trans) throws Exception;
}
