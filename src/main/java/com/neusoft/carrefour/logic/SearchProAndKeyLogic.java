/*
 * Caches product search results per product name in a static map shared by all instances, storing
 * each page of results under its page number so that later pages add to earlier ones.
 * parseResponse checks the paging values, then finds or creates the cache entry for the request's
 * product name. It updates that entry's paging fields and page map and exposes it through
 * LogicResultData. The static isExist, get, put and clear methods let callers inspect or reset the
 * cache.
 */
package com.neusoft.carrefour.logic;

import com.neusoft.carrefour.entity.SearchResult;
import com.neusoft.carrefour.net.protocol.SearchProAndKeyProtocol;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchProAndKeyLogic extends SearchProAndKeyProtocol {
	private static final String TAG = "SearchProAndKeyLogic";
	private static final boolean LOG = false;

	/**
	 * Paging state for one product name plus its result lists keyed by page number; the enclosing
	 * class writes its fields directly while parsing.
	 */
	public class KeyResult {

		private String m_sProductName = null;
		private int m_iCurrPage = 1;
		private int m_iPageSize = 1;
		private int m_iPageSum = 1;
		private int m_iTotalCount = 0;
		private String m_sOrderBy = null;
		private String m_sOrderDirection=null;
		private HashMap<Integer, ArrayList<SearchResult>> m_oSearchResultsPage = new HashMap<Integer, ArrayList<SearchResult>>();

		public String getProductName() {
			return m_sProductName;
		}

		public int getCurrPage() {
			return m_iCurrPage;
		}

		public int getPageSize() {
			return m_iPageSize;
		}

		public int getPageSum() {
			return m_iPageSum;
		}

		public int getTotalCount() {
			return m_iTotalCount;
		}

		public String getOrderBy() {
			return m_sOrderBy;
		}
		
		public String getOrderDirection() {
			return m_sOrderDirection;
		}

		public HashMap<Integer, ArrayList<SearchResult>> getSearchResultsPage() {
			return m_oSearchResultsPage;
		}

		/**
		 * Joins pages 1 up to the smaller of the current page and the page total, skipping pages
		 * never loaded: current 3, total 5, page 2 missing gives pages 1 and 3.
		 */
		public ArrayList<SearchResult> getSearchResults() {
			ArrayList<SearchResult> oRet = new ArrayList<SearchResult>();
			for(int i = 1;(i <= m_iCurrPage)&&(i <= m_iPageSum);i++) {
				ArrayList<SearchResult> oSearchResults = m_oSearchResultsPage.get(i);
				if(oSearchResults != null) {
					oRet.addAll(oSearchResults);
				}
			}

			return oRet;
		}
	}

	/**
	 * Starts with an empty KeyResult, so a response that fails the paging checks shows defaults:
	 * page 1, size 1, one page, total 0, no results.
	 */
	public class LogicResultData {

		private KeyResult m_oKeyResult = new KeyResult();

		public String getProductName() {
			return m_oKeyResult.m_sProductName;
		}

		public int getCurrPage() {
			return m_oKeyResult.m_iCurrPage;
		}

		public int getPageSize() {
			return m_oKeyResult.m_iPageSize;
		}

		public int getPageSum() {
			return m_oKeyResult.m_iPageSum;
		}

		public int getTotalCount() {
			return m_oKeyResult.m_iTotalCount;
		}

		public String getOrderBy() {
			return m_oKeyResult.m_sOrderBy;
		}
		
		public String getOrderDirection(){
			return m_oKeyResult.m_sOrderDirection;
		}

		public HashMap<Integer, ArrayList<SearchResult>> getSearchResultsPage() {
			return m_oKeyResult.m_oSearchResultsPage;
		}

		public ArrayList<SearchResult> getSearchResults() {
			return m_oKeyResult.getSearchResults();
		}
	}

	/**
	 * Static, so cached pages outlive each request and instance until clear() is called.
	 */
	private static HashMap<String, KeyResult> m_oKeyResults = new HashMap<String, KeyResult>();

	public static boolean isExist(String sText) {
		return m_oKeyResults.containsKey(sText);
	}

	public static KeyResult get(String sText) {
		return m_oKeyResults.get(sText);
	}

	public static KeyResult put(String sText, KeyResult oKeyResult) {
		return m_oKeyResults.put(sText, oKeyResult);
	}

	public static void clear() {
		m_oKeyResults.clear();
	}

	private LogicResultData m_oLogicResultData = null;

	public LogicResultData getLogicResultData() {
		return m_oLogicResultData;
	}

	@Override
	public int buildRequest() {
		int iRet = -1;
		if(super.buildRequest() == 0) {
			iRet = 0;
		}
		return iRet;
	}

	@Override
	public int parseResponse() {
		int iRet = -1;
		if(super.parseResponse() == 0) {
			ResultData oResultData = getResultData();
			if(oResultData != null) {
				// Created whenever result data exists, even if the status check fails, so
				// getLogicResultData is null only before a parse or when result data is missing.
				m_oLogicResultData = new LogicResultData();
				ArrayList<SearchResult> oSearchResults = oResultData.getSearchResults();
				if("200".equals(getResponseStatus()) && isResponseParseOk()) {
					try {
						// The current page must be at least 0, the page size above 0 (guarding the
						// division below) and the total at least 0. Otherwise the cache is left
						// untouched, but the method still returns 0.
						if((-1 < oResultData.getCurrPage())
								&& (0 < oResultData.getPageSize())
								&& (-1 < oResultData.getTotalCount())
								) {
							KeyResult oKeyResult = m_oKeyResults.get(getProductName());
							if(oKeyResult == null) {
								oKeyResult = new KeyResult();
								m_oKeyResults.put(getProductName(), oKeyResult);
							}
							// parse
							oKeyResult.m_sProductName = getProductName();
							oKeyResult.m_iCurrPage = oResultData.getCurrPage();
							oKeyResult.m_iPageSize = oResultData.getPageSize();
							oKeyResult.m_iTotalCount = oResultData.getTotalCount();
							oKeyResult.m_sOrderBy = oResultData.getOrderBy();
							oKeyResult.m_sOrderDirection = oResultData.getOrderDirection();
							// Ceiling division with a minimum of 1: a total of 45 at size 20 gives
							// 2 remainder 5, so 3 pages; a total of 0 gives 0, raised to 1.
							int iPageMod = oKeyResult.m_iTotalCount%oKeyResult.m_iPageSize;
							int iPageSum = oKeyResult.m_iTotalCount/oKeyResult.m_iPageSize;
							if(iPageMod != 0) {
								iPageSum ++;
							}
							if(1> iPageSum){
								iPageSum = 1;
							}
							oKeyResult.m_iPageSum = iPageSum;

							// Replaces any earlier list for the same page number, while other
							// cached pages are kept.
							oKeyResult.m_oSearchResultsPage.put(oKeyResult.m_iCurrPage, oSearchResults);

							m_oLogicResultData.m_oKeyResult = oKeyResult;
						}
						iRet = 0;
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return iRet;
	}

}
