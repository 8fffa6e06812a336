/*
 * Turns a product detail reply into one ProductEntity instance. This runs only after the base
 * class parse returns 0 and a response document exists. It copies status and message into the
 * inherited response fields, then fills ResultData from the first result.productInfo element,
 * including its image list and a local image path. Optional fields fall back to defaults. A
 * missing required field ends the parse through the outer catch.
 */
package com.neusoft.carrefour.net.protocol;

import com.neusoft.carrefour.entity.ProductEntity;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourNetUtils;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.xml.XML;

import java.util.ArrayList;

public class ProductDetailProtocol extends CarrefourAsyncTaskData{
	private static final boolean LOG = false;
	private static final String TAG = ProductDetailProtocol.class.getSimpleName();
	
	private ResultData m_oResultData = null;
	
	public class ResultData extends ProductEntity{}
	
	public ResultData getResultData() {
		return m_oResultData;
	}
	
	public int buildRequest() {
		int iRet = -1;
		if (super.buildRequest() == 0) {
			iRet = 0;
		}
		return iRet;
	}
	
	public int parseResponse() {
		int iRet = -1;
		if (super.parseResponse() != 0)
			return iRet;
		
		XML.Doc oDoc = getResponseDoc();
		
		if (oDoc == null)
			return iRet;
		
		ResultData oResultData = new ResultData();
		
		ArrayList<XML.Doc.Element> oResult = oDoc.get("result");
		
		try {
			String sStatus = oResult.get(0).get("status").get(0).getValue();
			String sMessage = oResult.get(0).get("message").get(0).getValue();
			
			m_sResponseStatus = sStatus;
			m_sResponseMessage = sMessage;
			
			ArrayList<XML.Doc.Element> contentProductInfo =
					oDoc.get("result.productInfo");
			// With no productInfo element the method returns 0 here. This happens before the
			// parse-ok flag is set and before m_oResultData is replaced, so getResultData still
			// returns whatever an earlier parse stored, or null on a fresh instance.
			if (contentProductInfo == null)
				return 0;
			// only the first product entry is parsed
			for (int i = 0, isize = 1; i < isize; i++) {
				XML.Doc.Element productInfo = contentProductInfo.get(i);
				
				oResultData.productId = productInfo.get("productId").get(0).getValue();
				oResultData.productName = productInfo.get("productName").get(0).getValue();
				oResultData.productPrice = productInfo.get("productPrice").get(0).getValue();
				oResultData.productMapId = productInfo.get("productMapId").get(0).getValue();
				oResultData.productAreaId = productInfo.get("productAreaId").get(0).getValue();
				oResultData.productAreaName = productInfo.get("areaname").get(0).getValue();
				oResultData.productPromotion = productInfo.get("productPromotion").get(0).getValue();
				oResultData.productImageUrl = productInfo.get("productIcon").get(0).getValue();
				oResultData.productStartDate = productInfo.get("productStartDate").get(0).getValue();
				oResultData.productEndDate = productInfo.get("productEndDate").get(0).getValue();
				
				// Each optional field is read only when present. If it is absent or its lookup
				// throws, it gets a fixed default without stopping the parse: "" for isExist and
				// isExceed, "--" for productCode and "1" for proResource.
				try {
					if(productInfo.get("isExist") != null && productInfo.get("isExist").get(0) != null){
						oResultData.isExist = productInfo.get("isExist").get(0).getValue();
					}else{
						oResultData.isExist = "";
					}
				} catch (Exception e3) {
					e3.printStackTrace();
					oResultData.isExist = "";
				}
				
				try {
					if(productInfo.get("isExceed") != null && productInfo.get("isExceed").get(0) != null){
						oResultData.isExceed = productInfo.get("isExceed").get(0).getValue();
					}else{
						oResultData.isExceed = "";
					}
				} catch (Exception e3) {
					e3.printStackTrace();
					oResultData.isExceed = "";
				}
				//productCode解析
				try {
					if(productInfo.get("productCode") != null && productInfo.get("productCode").get(0) != null){
						oResultData.productCode = productInfo.get("productCode").get(0).getValue();
					}else{
						oResultData.productCode = "--";
					}
				} catch (Exception e3) {
					e3.printStackTrace();
					oResultData.productCode = "--";
				}
				// Unlike the guarded fields, productScale and link are required. If either one
				// cannot be read, the lookup throws and the outer catch skips the image list and
				// the local image path.
				oResultData.productScale = productInfo.get("productScale").get(0).getValue();
				oResultData.productLink = productInfo.get("link").get(0).getValue();
				try {
					if(productInfo.get("proResource") != null && productInfo.get("proResource").get(0) != null){
						oResultData.proResource = productInfo.get("proResource").get(0).getValue();
					}else{
						oResultData.proResource = "1";
					}
				} catch (Exception e3) {
					e3.printStackTrace();
					oResultData.proResource = "1";
				}
				try{
					oResultData.productUnit = productInfo.get("productUnit").get(0).getValue();
					// The literal text "null" from the server is treated as an empty unit, just as
					// a missing element is.
					if(oResultData.productUnit.equals("null")){
						oResultData.productUnit = "";
					}
				}catch (Exception e2) {
					e2.printStackTrace();
					oResultData.productUnit = "";
				}

				ArrayList<XML.Doc.Element> contentImageE =
						oDoc.get("result.productInfo.imageList");
				ArrayList<XML.Doc.Element> contentImageInfo =
						oDoc.get("result.productInfo.imageList.image");
				// The loop count comes from every image element under
				// result.productInfo.imageList, but the values are read by index from the first
				// imageList element only. With two image elements, j takes 0 and 1, and both
				// values come from that first list.
				if(contentImageE != null && contentImageInfo != null){
					XML.Doc.Element imageE = contentImageE.get(0);
					for(int j = 0; j < contentImageInfo.size(); j++){
						String value = imageE.get("image").get(j).getValue();
						oResultData.productImageList.add(value);
					}
				}
				
				// This is a local path made of the advertisement image directory, a slash, and the
				// file name that CarrefourNetUtils.getImageName derives from the productIcon URL.
				oResultData.productImage = AddressUtil.getADVImagePath() + "/" 
						+ CarrefourNetUtils.getImageName(oResultData.productImageUrl);
			}
			
			m_bResponseParseOk = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This line is also reached after a caught exception, so the stored ResultData may be
		// partly filled while the parse-ok flag stays false; the method still returns 0.
		m_oResultData = oResultData;
		iRet = 0;
		return iRet;
	}
}
