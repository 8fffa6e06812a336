/*
 * Fetches push messages from getPushMsgInfoList.do for a string of message ids and a timestamp,
 * and turns each pushMsg element into a PushMessageEntity. The entities are collected in
 * ResultData, which is itself a list and also carries the server's time_stamp. setMsgIds and
 * setTimeStamp feed buildRequest, and getResultData is read after parseResponse.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;
import com.neusoft.push.PushMessageEntity;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 获取推送信息
 */
public class GetPushMsgInfoListProtocol extends CarrefourAsyncTaskData {
	private static final boolean 	LOG = false;
	private static final String		TAG = "ModifyUserInfoProtocol";

	/**
	 * Assigned only by parseResponse; it stays null if the base parse fails or no document is
	 * returned.
	 */
	private ResultData m_oResultData = null;
	//消息id拼成的字符串
	private String m_sMsgIds = null;
	
	private String m_sTimeStamp = null;
	public ResultData getResultData() {
		return m_oResultData;
	}
	
	public String getMsgIds() {
		return m_sMsgIds;
	}

	public void setMsgIds(String ids) {
		m_sMsgIds = ids;
	}
	
	public String getTimeStamp() {
		return m_sTimeStamp;
	}

	public void setTimeStamp(String timestamp) {
		m_sTimeStamp = timestamp;
	}
	 
	
	

	@Override
	public int buildRequest() {
		
		int iRet = -1;

		do {
			if (super.buildRequest() != 0) {
				break;
			}

			String sUrl = AddressUtil.getHttpAddr();
			sUrl = sUrl + "getPushMsgInfoList.do";
			this.setUrl(sUrl);
			
			// Both parameters are sent as they were set and are null if their setters were not
			// called.
			this.addNameValue(new BasicNameValuePair("msgIds", m_sMsgIds));
			this.addNameValue(new BasicNameValuePair("time_stamp", m_sTimeStamp));
			
			iRet = 0;
		} while (false);

		return iRet;
	}

	/**
	 * 结析应答
	 */
	@Override
	public int parseResponse() {

		int iRet = -1;

		do {
			if (super.parseResponse() != 0) {
				break;
			}

			XML.Doc oDoc = this.getResponseDoc();
			if (null == oDoc) {
				break;
			}
			

			ResultData oResultData = new ResultData();
			ArrayList<XML.Doc.Element> list = oDoc.get("result");   
			ArrayList<XML.Doc.Element> contentPushMsg;
			
			 try {
				 // The time_stamp is read first. If "result" or its time_stamp tag is missing,
				 // this throws, and the catch leaves an empty result with the parse flag unset.
				 String sTimeStamp = list.get(0).get("time_stamp").get(0).getValue();
				 oResultData.setTimeStamp(sTimeStamp);
				 contentPushMsg = oDoc.get("result.msgInfoList.pushMsg");
				
				
				 // When there are no pushMsg elements, an empty list carrying only the timestamp
				 // counts as a successful parse.
				 if(contentPushMsg == null){
					 m_bResponseParseOk = true;
					 m_oResultData = oResultData;
					 iRet = 0;
					 break;
					 
				 }
				 XML.Doc.Element pushInfos;
				 PushMessageEntity maybeMessage;
	             
				 for(int i = 0; i < contentPushMsg.size(); i++){
	               pushInfos = contentPushMsg.get(i);
	               maybeMessage = new PushMessageEntity();
	               
	               // msg, type and object are required; a missing tag throws into the outer catch,
	               // which keeps the messages already added.
	               maybeMessage.message = pushInfos.get("msg").get(0).getValue();
	               maybeMessage.messageType = pushInfos.get("type").get(0).getValue();
	               maybeMessage.object = pushInfos.get("object").get(0).getValue();
	               // Marks the entity as having come from the server.
	               maybeMessage.isSyncWithServer = true;
	               // validDate is optional and becomes "" when it is absent.
	               try{
	            	   maybeMessage.validDate = pushInfos.get("validDate").get(0).getValue(); 
	               }catch(Exception e){
	            	   maybeMessage.validDate = "";
	               }
	               
                   // msg_id is optional; on failure it keeps the entity's default value.
                   try{
					   maybeMessage.msg_id = pushInfos.get("msg_id").get(0).getValue();
					}catch(Exception e){
					   e.printStackTrace();
					}
	               
	               // The local id joins the arrival time, msg_id and object; for example, inTime
	               // 1000, msg_id "m1" and object "o" give "1000_m1_o". Messages parsed in the
	               // same millisecond differ only through msg_id and object.
	               maybeMessage.inTime = System.currentTimeMillis();
	               maybeMessage.messageOfLocalId = 
	            		   (String.valueOf(maybeMessage.inTime) + "_"+ maybeMessage.msg_id+"_"+maybeMessage.object);
	               
	               oResultData.add(maybeMessage);
	               
	               
	           }  
	            	   
				// Set only when every pushMsg element was parsed without an exception.
				m_bResponseParseOk = true;
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_oResultData = oResultData;

			iRet = 0;
		} while (false);

		return iRet;
	}
	
	
	/**
	 * Extends ArrayList, so the parsed messages are added to the result directly.
	 */
	public class ResultData extends ArrayList<PushMessageEntity>{
		private static final long serialVersionUID = 1L;
		//时间戳
		private String m_sTimeStamp = "";
		public String getTimeStamp() {
			return m_sTimeStamp;
		}
		public void setTimeStamp(String time) {
			m_sTimeStamp = time;
		}
		
	}

	
	

}
