/*
 * Static connection settings and shared pending and result lists with their lock objects, kept as
 * class-wide state since the class holds no instance members.
 */
package com.evmenex.droidsender.delegate;

import java.util.ArrayList;
import java.util.List;

public abstract class CifsState {
	 public static String userName;
	 public static String password;
	 public static String domain;
	 public static String hostAddress;
	 private static final Object configLock=new Object();
	 public static final Object pendingLock=new Object();
	 public static final Object resultLock=new Object();
	 public static List pendingResult = new ArrayList();
	 public static ArrayList pendingList = new ArrayList();
	 public static int queryCount=0;
}
