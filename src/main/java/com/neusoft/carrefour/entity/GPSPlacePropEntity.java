package com.neusoft.carrefour.entity;

import android.graphics.Rect;

/**
 * Coordinates and the product's area used for drawing products and their flags.
 */
public class GPSPlacePropEntity
{
	public float coordX;// 初始坐标X
	public float coordY;// 初始坐标Y

	public String id;// 商品ID
	public String name;// 商品名称
	public String detail;// 商品说明
	public String title;// 商品标题

	public float shoplistX;// 购物清单旗X
	public float shoplistY;// 购物清单旗Y

	public float favorableX;// 优惠旗X
	public float favorableY;// 优惠旗Y

	public Rect rect;// 商品的区域
}
