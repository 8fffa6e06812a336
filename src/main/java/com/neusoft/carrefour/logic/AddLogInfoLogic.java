/*
 * Uploads stored log records through AddLogInfoProtocol and deletes the uploaded records from the
 * local database once the server answers 200.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.net.protocol.AddLogInfoProtocol;

/**
 * 上传用户停留色块信息的请求类。
 */
public class AddLogInfoLogic extends AddLogInfoProtocol {
	@SuppressWarnings("unused")
	private static final boolean LOG = false;
	@SuppressWarnings("unused")
	private static final String TAG = "AddLogInfoLogic";

	/**
	 * 构造请求。
	 * 
	 * @return
	 */
	@Override
	public int buildRequest() {
		int iRet = -1;

		// The do/while(false) block runs once; each break jumps to the return with iRet still -1,
		// so 0 is set only after every check passes.
		do {

			// 调用父类的构造请求
			if (0 != super.buildRequest()) {
				break;
			}

			iRet = 0;

		} while (false);

		return iRet;
	}

	/**
	 * 解析返回结果。
	 * 
	 * @return
	 */
	@Override
	public int parseResponse() {
		int iRet = -1;

		do {

			if (0 != super.parseResponse()) {
				break;
			}

			if ("200".equals(getResponseStatus())) {
				try {
					// Deletion happens only after a 200 reply, so failed uploads keep their
					// records. An exception here leaves -1.
					m_oDBHelper.deleteHasUploadInfo(m_oUploadLogList);
					iRet = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} while (false);

		return iRet;
	}
}
