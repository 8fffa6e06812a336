/*
 * Builds and interprets one server call that marks a push message as read. The caller sets the
 * message id and read time, then buildRequest runs the base setup, targets setPushMssageReaded.do
 * under the configured HTTP address and adds the device MAC and both values as form fields.
 * parseResponse succeeds once the base parse passes and a response document exists, and it records
 * a ResultData with no fields without reading anything from the reply.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.data.DeviceInfo;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import org.apache.http.message.BasicNameValuePair;

/**
 * 设置推送消息已读
 *
 */
public class SetPushMessageReadedProtocol extends CarrefourAsyncTaskData {
    
	private static final String TAG = "SetPushMssageReadedProtocol";
	private static final boolean LOG = false;
	
	// request
	private String m_sMsgId = null;
	/**
	 * Sent to the server under the field name open_time rather than a read-time name.
	 */
	private String m_sReadTime = null;
    // response
	private ResultData m_oResultData = null;
	
	public class ResultData {
	}
	
	/**
	 * @return  m_sMsgId
	 */
	public String getMsgId() {
		return m_sMsgId;
	}

	/**
	 * @param msgId  セットするm_sMsgId
	 */
	public void setMsgId(String msgId) {
		this.m_sMsgId = msgId;
	}
	
	/**
	 * @return  m_sReadTime
	 */
	public String getReadTime() {
		return m_sReadTime;
	}

	/**
	 * @param readTime  セットするm_sReadTime
	 */
	public void setReadTime(String readTime) {
		this.m_sReadTime = readTime;
	}

	/**
	 * @return  m_oResultData
	 */
	public ResultData getResultData() {
		return m_oResultData;
	}
	
	@Override
    public int buildRequest() {
        int iRet = -1;

        do {
            // Base setup must return 0; any other value leaves iRet at -1 and skips the URL and
            // fields, with the do/while(false) serving as the single exit point.
            if (super.buildRequest() != 0) {
                break;
            }
    
            // url
            String url = AddressUtil.getHttpAddr() + "setPushMssageReaded.do";
            setUrl(url);
            
            // name value
            addNameValue(new BasicNameValuePair("mac", DeviceInfo.getMacAddress()));
            addNameValue(new BasicNameValuePair("msg_id", m_sMsgId));
            addNameValue(new BasicNameValuePair("open_time", m_sReadTime));
           
            iRet = 0;
        } while (false);
        return iRet;
    }
    
    @Override
    public int parseResponse() {
        int iRet = -1;

        do {
            if (super.parseResponse() != 0) {
                break;
            }    

            // XML.Doc
            XML.Doc oDoc = getResponseDoc();
            // Without a document nothing is recorded and -1 is returned, so getResultData stays
            // null after a failed parse.
            if (oDoc == null) {
                break;
            }           
            
            ResultData oResultData = new ResultData();
            
            try {
                // 成功（データ解析は不要）
                m_bResponseParseOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            m_oResultData = oResultData;
            iRet = 0;
        } while (false);
        return iRet;
    }
}
