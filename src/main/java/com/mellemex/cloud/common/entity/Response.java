package com.mellemex.cloud.common.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The device login's answer: status 0 lets the device in, servers are the decode servers it may use.
 */
public class Response {
	private int status;
	private List<Server> servers = new ArrayList<Server>();

	public int getStatus() {
		return status;
	}

	public List<Server> getServers() {
		return servers;
	}
}
