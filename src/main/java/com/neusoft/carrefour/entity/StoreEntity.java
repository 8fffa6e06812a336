/*
 * Holds one store's details and moves them between Android components as a Parcelable.
 * writeToParcel and CREATOR.createFromParcel handle the same eight fields in the same order: four
 * strings, then two doubles, then two ints. The two methods must be changed together.
 */
package com.neusoft.carrefour.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 门店信息：编号、名称、电话、地址、经纬度、是否有店内地图、与用户的距离(米，<=0为未知)
 */
public class StoreEntity implements Parcelable {

	private String id;
	private String name;
	private String tel;
	private String place;
	private double longitude;
	private double latitude;
	/**
	 * Kept as the raw int that was set. isHaveShopMap treats only 1 as true, so 0, 2 or -1 all
	 * read as no map.
	 */
	private int haveShopMap;
	/**
	 * Not checked or converted here; zero or less is the unknown case described above.
	 */
	private int distance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public boolean isHaveShopMap() {
		return haveShopMap == 1;
	}

	public void setHaveShopMap(int haveShopMap) {
		this.haveShopMap = haveShopMap;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must equal the read order in createFromParcel. Adding or moving a field
		// on one side only makes every later field read from the wrong position.
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(tel);
		dest.writeString(place);
		dest.writeDouble(longitude);
		dest.writeDouble(latitude);
		dest.writeInt(haveShopMap);
		dest.writeInt(distance);
	}

	public static final Parcelable.Creator<StoreEntity> CREATOR = new Parcelable.Creator<StoreEntity>() {

		@Override
		public StoreEntity createFromParcel(Parcel source) {
			// Fields are assigned directly rather than through setters. haveShopMap comes back as
			// the same raw int, so isHaveShopMap gives the same answer after the round trip.
			StoreEntity store = new StoreEntity();
			store.id = source.readString();
			store.name = source.readString();
			store.tel = source.readString();
			store.place = source.readString();
			store.longitude = source.readDouble();
			store.latitude = source.readDouble();
			store.haveShopMap = source.readInt();
			store.distance = source.readInt();
			return store;
		}

		@Override
		public StoreEntity[] newArray(int size) {
			return new StoreEntity[size];
		}
	};
}
