/*
 * Orders Map entries holding Integer values from largest value to smallest, returning 1, 0 or -1.
 */
package com.neusoft.sort;

import java.util.Comparator;
import java.util.Map;

public class ListEntrySort implements Comparator {

	@Override
	public int compare(Object obj1, Object obj2) {
		// This is a raw Comparator, so both arguments must be Map.Entry<String,Integer> or the
		// cast throws ClassCastException.
		Map.Entry<String,Integer>enTry1=(Map.Entry<String,Integer>)obj1;
		Map.Entry<String,Integer>enTry2=(Map.Entry<String,Integer>)obj2;
		int flag=0;
		
		if(enTry1.getValue()-enTry2.getValue()<0){
			flag=1;
		}else if(enTry1.getValue()-enTry2.getValue()==0){
			flag=0;
		}
		if(enTry1.getValue()-enTry2.getValue()>0){
			flag=-1;
		}
		return flag;
	}

}
