/*
 * Sorts storage entries, file entries and Bluetooth devices in place with Collections.sort, using
 * inner comparators that reduce each comparison to -1, 0 or 1. sortItems picks the comparator from
 * an order code. Codes 1 and 2 sort by display name ascending and descending, 3 and 4 sort by
 * modifiedTime ascending and descending, and any other code leaves the list as it is. The
 * comparators are non-static inner classes, so each sort first builds a throwaway ListSorter to
 * host one.
 */
package com.evmenex.droidsender.delegate;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListSorter {
	
	private class NameComparator implements Comparator<AppConstants.ListEntry> {
		 public int compare(AppConstants.ListEntry g1, AppConstants.ListEntry g2) {
			// The comparison ignores case, so "abc" and "ABC" tie and keep their relative order,
			// because Collections.sort is stable.
			int res = g1.label.compareToIgnoreCase(g2.label);
		 	if(res==0)
		 		return 0;
		 	else if(res>0)
		 		return 1;
		 	else
		 		return -1;
		 }
	}
	
	private class NameOrderComparator implements Comparator<AppConstants.FileItem> {
		private int order;
	    public NameOrderComparator(int order){
	    	this.order = order;
	    }

	    public int compare(AppConstants.FileItem i1, AppConstants.FileItem i2) {
			int res = i1.displayName.compareToIgnoreCase(i2.displayName);
		 	if(res==0)
		 		return 0;
		 	else
		 	if(order == 1){
				if(res>0)
			 		return 1;
				else
				 	return -1;
		 	}else if(order == 2){
				// Order 2 flips the sign for a descending sort; for example, res 5 becomes -1.
				if(res>0)
			 		return -1;
				else
				 	return 1;
	 		}
			return 0;
		 }
	}

	private class TimeComparator implements Comparator<AppConstants.FileItem> {
		private int order;
	    public TimeComparator(int order){
	    	this.order = order;
	    }
	    public int compare(AppConstants.FileItem i1, AppConstants.FileItem i2) {
			long diff = (i1.dateMillis - i2.dateMillis);
		 	if(diff == 0)
		 		return 0;
		 	else if(order == 3)
		 		return diff>0?1:-1;
		 	else if(order == 4)
		 		return diff>0?-1:1;
			return 0;
		 }
	}
	
	private class DeviceNameComparator implements Comparator<Object> {
		public int compare(Object o1, Object o2) {
			// Below API 28 every pair compares equal, so the list keeps its order. On 28 and up
			// each device is keyed by its name, or by its address when the name is null or empty.
			// Any exception while reading these also counts as equal.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
				int res;
				try{
					String s1 = ((BluetoothDevice)o1).getName();
					if(s1==null || s1.length()==0)
						s1 = ((BluetoothDevice)o1).getAddress();
					String s2 = ((BluetoothDevice)o2).getName();
					if(s2==null || s2.length()==0)
						s2 = ((BluetoothDevice)o2).getAddress();
					res = s1.compareToIgnoreCase(s2);
				}catch(Exception e){
					return 0;
				}
				
				if(res==0)
					return 0;
				else if(res>0)
					return 1;
				else
					return -1;
				
			}else
				return 0;
		 }
	}
	
	public static void sortByName(List<AppConstants.ListEntry> storageArr){
		 Collections.sort(storageArr, new ListSorter().new NameComparator());
	}
	
	public static void sortItems(List<AppConstants.FileItem> itemList, int order){
		if(order == 1 || order == 2)
        	Collections.sort(itemList, new ListSorter().new NameOrderComparator(order));
        else if(order == 3 || order == 4)
        	Collections.sort(itemList, new ListSorter().new TimeComparator(order));
	}
	
	public static void sortDevicesByName(List<Object> itemList){
		Collections.sort(itemList, new ListSorter().new DeviceNameComparator());
	}
}
