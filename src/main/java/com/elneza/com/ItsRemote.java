/*
 * Request/reply contract shared by the ComRpc and ComSpool clients.
 */
package com.elneza.com;

import com.elneza.Transport;

public interface ItsRemote {
    public Transport Query(Transport trans) throws Exception ;
}
