/*
 * Orders Android Wi-Fi ScanResult objects by signal level, strongest first. Levels are negative
 * dBm, so -40 sorts before -70, and equal levels return 0.
 */
package com.neusoft.sort;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class SortByLevel implements Comparator {
    
    public int compare(Object object1, Object object2)// 实现接口中的方法
    {
    	ScanResult p1 = (ScanResult) object1; // 强制转换
    	ScanResult p2 = (ScanResult) object2;
        
        int flag = 0;
        
        if(p1.level < p2.level){
        	flag = 1;
        }else if(p1.level > p2.level){
        	flag = -1;
        }
        return flag;
    }
}
