/*
 * Worker that keeps AsyncOK's session handling but whose work always returns 12345.
 */
package com.elneza.async;

import com.elneza.Serveur.Impl.AsyncWorker;

public class AsyncKO extends AsyncOK implements AsyncWorker {
	@Override
	public int work(int pri, int sec, String data) {
		return 12345;
	}
}
