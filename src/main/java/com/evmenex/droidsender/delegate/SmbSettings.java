/*
 * Static fields holding the last server, user, password and domain, plus a server list and a
 * selected index.
 */
package com.evmenex.droidsender.delegate;

import java.util.ArrayList;

public class SmbSettings {
	public static String lastServer;
	public static String lastUser;
	public static String lastPassword;
	public static String lastDomain;
	public static ArrayList<String> preAuthServers = new ArrayList<String>();
	public static int selectedAuthIdx = 0;

	static {
		new ArrayList<String>();
	}
}
