/*
 * Holds the user's profile, home and current city and shop, push id, a list of SSIDs and update
 * flags. clone returns a copy whose SSID list is separate from the original's.
 */
package com.neusoft.carrefour.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserInfoEntity  implements Cloneable{
	/** 用户ID */
	public String userId = "";
	/** 手机号 */
	public String phone = "";
	/** 用户名 */
	public String username = "";
	/** 性别 */
	public String sex = "";
	/** 出生日期 */
	public Date birthday;
	/** 邮箱 */
	public String mail = "";
	/** 个人签名 */
	public String signature = "";
	/** 城市 */
	public String my_city = "";
	/** 店铺 */
	public String my_shop_id = "";
	/** 店铺 */
	public String my_shop_name = "";
	/** 个推ID */
	public String push_id = "";
	/** 当前城市*/
	public String city="";
	/** 当前店铺 */
	public String shop_id="";
	/** 当前店铺 */
	public String shop_name="";
	/** ssid */
	public List<String> ssid = null;
	/**新版本更新变量*/
	public boolean hasUpdate = false;
	public String url = "";
	public String isforce = "";

	@Override
	public UserInfoEntity clone(){
		UserInfoEntity newObj = null;
		try{
			// Object.clone gives a field-by-field copy, so birthday and all strings are shared
			// with the original. Because the class implements Cloneable, the catch branch does not
			// run.
			newObj = (UserInfoEntity)super.clone();
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
			return null;
		}
		// A null ssid stays null in the copy. Otherwise the copy gets its own ArrayList with the
		// same entries, so adding or removing SSIDs on one object leaves the other unchanged.
		if(this.ssid != null){
			newObj.ssid = new ArrayList<String>();
			for(int i=0; i<this.ssid.size(); i++){
				newObj.ssid.add(this.ssid.get(i));
			}
		}
		return newObj;
	}

}
