/*
 * The address and port of one decode server, as listed in the device login's answer.
 */
package com.mellemex.cloud.common.entity;

public class Server {
    private String ip;
    private int port;

    public Server(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
