/*
 * Samples nearby Wi-Fi access points repeatedly and reports a smoothed fingerprint of them over
 * UDP. A scan runnable, rescheduled on a Handler every scanInterval ms, keeps the last scanTimes
 * scan lists in a ring buffer. A sender runnable on a second Handler builds a message from that
 * buffer at each interval and sends it as one datagram to the server given to setServerAddress.
 * Both message builders keep only access points seen in more than half of scanTimes scans, average
 * their levels and list them strongest first. setServerAddress must be called first, because both
 * start methods do nothing while serverIP is null.
 */
package com.neusoft.wifimanager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Handler;

import com.neusoft.scanresult.APScanResult;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifisHandler {
	private String serverIP = null;
	private int serverPort;
	/**
	 * Milliseconds between uploads; startUploadApInfos replaces it.
	 */
	private int sendInterval = 2000;
	/**
	 * Milliseconds between scans. It also sets the 10x (2000 ms) retry delay while Wi-Fi is off,
	 * and the sender's polling delay until scanning has started.
	 */
	private int scanInterval = 200;

	private Handler scanHandler = null;
	private Handler sendHandler = null;

	private List<ScanResult> apList = null;
	/**
	 * Ring buffer holding the most recent scan lists, never more than scanTimes entries.
	 */
	private List<List<ScanResult>> lListScanResult = null;

	/**
	 * Buffer capacity. At 200 ms per scan, 40 scans cover about 8 seconds.
	 */
	private int scanTimes = 40;
	/**
	 * Points one past the newest slot, so loop - 1 is always the newest entry. During filling it
	 * equals the buffer size; after wrapping it stays between 1 and scanTimes.
	 */
	private int loop = 0;
	
	private WifiManagement wifiManagement = null;
	private DatagramSocket client;

	private boolean uploadRunning = false;
	private boolean scanRunning = false;
	private ArrayList<APScanResult> apsarr;

	public WifisHandler(Context context) {
		wifiManagement = new WifiManagement(context);
		apsarr = new ArrayList<APScanResult>();
		lListScanResult = new ArrayList<List<ScanResult>>();
		try {
			// One socket bound to an available local port, reused for every datagram.
			client = new DatagramSocket();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void setServerAddress(String IP, int port) {
		serverIP = IP;
		serverPort = port;
	}

	Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			scanRunning = true;
			if (wifiManagement.isWifiEnabled() == false) {
				// While Wi-Fi is off, no scan runs; the runnable retries after scanInterval * 10 =
				// 2000 ms.
				scanHandler.postDelayed(this, scanInterval * 10);
			} else {
				apList = wifiManagement.scan();
				
		        if (apList != null) {
                    // keep the last scanTimes results as a ring buffer
                    if(lListScanResult.size() < scanTimes){
                        lListScanResult.add(apList);
                        loop++;
                    }
                    else if(lListScanResult.size() == scanTimes){
                        // Once the buffer is full, loop wraps so the oldest slot is overwritten.
                        // For example, after 40 adds loop is 40; it becomes 0, slot 0 is replaced,
                        // and loop becomes 1.
                        loop = loop % scanTimes;
                        lListScanResult.set(loop, apList);
                        loop++;
                    }
                }
				
				// Rescheduling itself is what keeps scanning going; stopScanApInfos removes the
				// pending post.
				scanHandler.postDelayed(this, scanInterval);
			}
		}
	};

	Runnable senderRunnable = new Runnable() {
		@Override
		public void run() {
	        
		    uploadRunning = true;
            if (wifiManagement.isWifiEnabled() == false) {
                // While Wi-Fi is off, nothing is sent and the runnable retries after sendInterval.
                sendHandler.postDelayed(this, sendInterval);
            }
            else if (scanHandler == null) {
				// Scanning has not been started, so the runnable polls again after the shorter
				// scanInterval.
				sendHandler.postDelayed(this, scanInterval);
			}
			else {
				String msg = getSenderMsg();
                byte[] sendBuf;
                // Encoded with the platform default charset.
                sendBuf = msg.getBytes();
                try {
                    InetAddress address;
                    // serverIP is resolved on every send. If resolution fails, this send is
                    // skipped but the loop still reschedules below.
                    address = InetAddress.getByName(serverIP);
	                
					DatagramPacket data = new DatagramPacket(sendBuf, sendBuf.length, address,serverPort);
					try {
						client.send(data);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				sendHandler.postDelayed(this, sendInterval);
			}
		}
	};

	public void startScanApInfos() {
		// Starts only when a server address is set and no scan loop is running, so a repeated call
		// is ignored.
		if (serverIP != null && scanHandler == null) {
			// new Handler() binds to the calling thread's Looper, so this must be called from a
			// thread that has one. Both runnables then run on that thread.
			scanHandler = new Handler();
			scanHandler.postDelayed(scanRunnable, scanInterval);
		}
	}

	public void startUploadApInfos(int interval) {
			
		if (serverIP != null) {
			// The interval is updated even when uploads are already running; the running loop
			// picks it up at its next reschedule.
			sendInterval = interval;
			if(sendHandler == null)
			{
				sendHandler = new Handler();
				sendHandler.postDelayed(senderRunnable, sendInterval);
			}
		}
	}
	
	public void stopUploadApInfos()
	{
	    // The flag is set only after the first run, so the handler decides whether a runnable
	    // may be pending.
	    if(sendHandler != null){
	        sendHandler.removeCallbacks(senderRunnable);
	        sendHandler = null;
	        uploadRunning = false;
	    }
	}

    public void stopScanApInfos()
    {
        if (scanHandler != null) {
            // The buffered scans and loop are kept, so a restart continues the same ring buffer,
            // and later messages still use the old lists until they are overwritten.
            scanHandler.removeCallbacks(scanRunnable);
            scanHandler = null;
            scanRunning = false;
        }
    }
    

    public String getCurrentApInfos(){

        // Builds the semicolon format without sending it. With fewer than 21 buffered scans the
        // result is usually an empty string.
        String curAP = getBusynessSenderMsg();
        
        return  curAP;
    }

    /**
     * Linear search by BSSID that returns the index or -1. It runs once per sighting, so the cost
     * grows with scans × APs × distinct APs.
     */
    private int isInAPSarr(APScanResult aps) {
		int i = 0;
		for (i = 0; i < apsarr.size(); i++) {
			if (aps.BSSID.equals(apsarr.get(i).BSSID)) {
				return i;
			}
		}
		return -1;
	}

    //获取用于搜索时调用的
    private String getBusynessSenderMsg() {
        /*
		 * Access points seen in more than half of the stored scans, with their
		 * average level, strongest first.
		 * The way of building the message:
         * BSSID,level;BSSID,level;......
         * Just examples：
         * 00:00:5e:00:53:01,-78;00:00:5e:00:53:02,-75;
		 */
    	int index = loop - 1;
        apsarr.clear();
        // Walks the buffer from the newest slot backwards. (scanTimes + index) % scanTimes turns
        // index -1 into 39, so with a full buffer and loop 3 the visit order is 2, 1, 0, 39, ...,
        // 3.
        for (int j = 0; j < lListScanResult.size(); j++) {
        	apList = lListScanResult.get((scanTimes + index) % scanTimes);
            for (int i = 0; i < apList.size(); i++) {
            	APScanResult aps = new APScanResult();
            	aps.BSSID = apList.get(i).BSSID;
            	
            	aps.tmplevel.add(apList.get(i).level);
				int apsindex = isInAPSarr(aps);
				if (apsindex == -1) {
					apsarr.add(aps);
				} else {
					APScanResult apstmp = apsarr.get(apsindex);
					// For a BSSID already seen, this sighting's level is appended to the first
					// entry's list.
					apstmp.tmplevel.add(aps.tmplevel.get(0));
					apsarr.set(apsindex, apstmp);
				}
			}
            index--;
        }
        for (int ii = 0; ii < apsarr.size(); ii++) {
			// Keeps only APs with more than scanTimes / 2 = 20 sightings. The limit does not
			// shrink with a partly filled buffer, so 20 or fewer stored scans normally leave the
			// list empty.
			if (apsarr.get(ii).tmplevel.size() > scanTimes / 2) {
				APScanResult tmpaps = apsarr.get(ii);
				tmpaps.level = 0;
				for (int ai = 0; ai < tmpaps.tmplevel.size(); ai++) {
					tmpaps.level = tmpaps.level + tmpaps.tmplevel.get(ai);
				}
				// Integer division truncates toward zero. For example, -70 and -73 sum to -143,
				// and -143 / 2 gives -71.
				tmpaps.level = tmpaps.level / tmpaps.tmplevel.size();
				continue;
			} else {
				apsarr.remove(ii);
				// Stepping back re-checks the element that shifted into this slot after the
				// removal.
				ii--;
			}
		}
		Collections.sort(apsarr, new Comparator<APScanResult>() {
			@Override
			public int compare(APScanResult o1, APScanResult o2) {
				int i = 0;
                // desc
				i = o2.level - o1.level;
				return i;
			}
		});

	    String msg = "";
        for(int i = 0; i < apsarr.size(); i++) {
			msg += apsarr.get(i).BSSID + "," + apsarr.get(i).level + ";";
		}
		return msg;
    }

	private String getSenderMsg() {
        /*
		 * Access points seen in more than half of the stored scans, with their
		 * average level, strongest first.
		 * The way of building the message:
		 * )(yourMacAddress,apCount)(BSSID,level)(BSSID,level)......(BSSID,level)(
		 * Just examples：
		 * )(00:00:5e:00:53:00,2)(00:00:5e:00:53:01,-78)(00:00:5e:00:53:02,-75)(
		 */
    	int index = loop - 1;
		// Uses the same buffer walk, filter and averaging as getBusynessSenderMsg; only the output
		// format differs.
		apsarr.clear();
		for (int j = 0; j < lListScanResult.size(); j++) {
			// This reuses the apList field that the scan runnable writes, as a loop variable; only
			// the buffered lists matter after each scan.
			apList = lListScanResult.get((scanTimes + index) % scanTimes);
			for (int i = 0; i < apList.size(); i++) {
				APScanResult aps = new APScanResult();
				aps.BSSID = apList.get(i).BSSID;

				aps.tmplevel.add(apList.get(i).level);
				int apsindex = isInAPSarr(aps);
				if (apsindex == -1) {
					apsarr.add(aps);
				} else {
					APScanResult apstmp = apsarr.get(apsindex);
					apstmp.tmplevel.add(aps.tmplevel.get(0));
					apsarr.set(apsindex, apstmp);
				}

			}
			index--;
        }
		for (int ii = 0; ii < apsarr.size(); ii++) {
			if (apsarr.get(ii).tmplevel.size() > scanTimes / 2) {
				APScanResult tmpaps = apsarr.get(ii);
				tmpaps.level = 0;
				for (int ai = 0; ai < tmpaps.tmplevel.size(); ai++) {
					tmpaps.level = tmpaps.level + tmpaps.tmplevel.get(ai);
				}
				tmpaps.level = tmpaps.level / tmpaps.tmplevel.size();
				continue;
			} else {
				apsarr.remove(ii);
				ii--;
			}
		}
		 Collections.sort(apsarr, new Comparator<APScanResult>() {
		 @Override
		 public int compare(APScanResult o1, APScanResult o2) {
		 int i = 0;
		 // desc
		 i = o2.level - o1.level;
		  return i;
		  }
		  });
		// The count after the MAC is the number of APs left after filtering, so two kept APs give
		// (mac,2), followed by one pair per AP and a closing "(".
		String msg = ")(";
        // The MAC comes from the current connection info on every call.
        msg += wifiManagement.getLocalMacAddress();
		msg += "," + apsarr.size() + ")";
		for (int i = 0; i < apsarr.size(); i++) {
			msg += "(" + apsarr.get(i).BSSID + "," + apsarr.get(i).level + ")";
		}
		msg += "(";
		return msg;
	}

}
