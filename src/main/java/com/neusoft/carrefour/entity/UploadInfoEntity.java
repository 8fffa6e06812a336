package com.neusoft.carrefour.entity;

/**
 * Plain holder with no defaults: every field starts as null, including the Integer fields, so
 * unboxing them before they are set throws.
 */
public class UploadInfoEntity {
	/** 本地化存储 */
	public String strUserId;
	/** 本地化存储 */
	public Integer intOperationType;
	/** 本地化存储 */
	public String strOperationTime;
	/** 本地化存储 */
	public String strMyShop;
	/** 本地化存储 */
	public Integer intUploadStatus;
	/** 本地化存储 */
	public String strClientVersion;
	/** 本地化存储 */
	public String strMoreInfo;
	/** 本地化存储 */
	public String strInorOutShop;
}
