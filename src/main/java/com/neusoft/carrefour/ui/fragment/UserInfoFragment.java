/*
 * Edits the user's name, sex, birthday, phone, mail, city and preferred store on a clone of
 * UserData's user info, so form edits leave UserData's copy untouched apart from the phone number.
 * onCreateView loads preferences, binds the views and fills them from the clone. Pickers and
 * dialogs change the clone and redraw their fields. City and store lists are fetched once into
 * UserData and reused. Submit validates the form, then sends a further clone through
 * ModifyUserInfoLogic, and mIsRequesting keeps one request of either kind running at a time.
 */
package com.neusoft.carrefour.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.AppData;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.entity.CarrefourCityInfoEntity;
import com.neusoft.carrefour.entity.StoreEntity;
import com.neusoft.carrefour.entity.UserInfoEntity;
import com.neusoft.carrefour.logic.GetCityAndShopListLogic;
import com.neusoft.carrefour.logic.ModifyUserInfoLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.preferences.MyUserInfoSettingPreferences;
import com.neusoft.carrefour.ui.ChangePhoneNumberActivity;
import com.neusoft.carrefour.ui.adapter.VerticalListDialogAdapter;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.dialog.PopupDialog;
import com.neusoft.carrefour.ui.dialog.VerticalListDialogView;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.AddressUtil;
import com.neusoft.carrefour.util.ConstantUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 个人信息画面：姓名、性别、生日、手机、邮箱、城市、常去门店
 */
public class UserInfoFragment extends BaseFragment {
	private static final String TAG = "UserInfoFragment";
	private static final boolean LOG = false;

	/** 绑定/修改手机的请求码 */
	private static final int REQUEST_CODE_PHONE = 1;
	/** ChangePhoneNumberActivity 成功时的结果码 */
	private static final int RESULT_CODE_PHONE = 500;

	/**
	 * 首次进入时(UserInfoActivity)提交成功后通知关闭画面
	 */
	public interface ICarrefourOnFinishActivityListener {
		/**
		 * Called after a successful submit, only in first-show mode and only when a listener has
		 * been set.
		 */
		void OnFinishActivity();
	}

	/**
	 * Set through setIsSHowAtFirst. initView reads it once to choose the title and submit layout,
	 * and the submit and success paths read it again.
	 */
	private boolean mIsShowAtFirst = false;
	private ICarrefourOnFinishActivityListener mOnFinishActivityListener = null;

	private Title mTitle = null;
	private EditText mNameEdit = null;
	private TextView mSexText = null;
	private TextView mBirthdayText = null;
	private TextView mPhoneBindText = null;
	private View mPhoneLayout = null;
	private TextView mPhoneText = null;
	private TextView mPhoneModifyText = null;
	private EditText mMailEdit = null;
	private View mCityBtn = null;
	private TextView mCityName = null;
	private TextView mCityMustbe = null;
	private View mStoreBtn = null;
	private TextView mStoreName = null;
	private TextView mStoreMustbe = null;
	private TextView mSecrecyText = null;
	private View mSubmitLayout = null;
	private Button mSubmitBtn = null;

	/** 编辑中的用户信息(UserData 的副本) */
	private UserInfoEntity mUserInfo = null;
	/**
	 * Created in onCreateView and shared by the city-list request and the submit request.
	 */
	private CarrefourProgressDialog mProgressDialog = null;
	/**
	 * Created on the first choice dialog and reused for both the city and the store lists; dropped
	 * in onDestroyView.
	 */
	private PopupDialog mPopDialog = null;
	private VerticalListDialogView mDialogView = null;
	private Dialog mDateDialog = null;
	private Dialog mPrivacyDialog = null;
	/**
	 * True while a city-list or submit request runs; both request paths return early when it is
	 * set.
	 */
	private boolean mIsRequesting = false;

	public UserInfoFragment() {
		super();
	}

	/**
	 * Has to be called before onCreateView, since initView reads the flag only once.
	 */
	public void setIsSHowAtFirst(boolean isShowAtFirst) {
		mIsShowAtFirst = isShowAtFirst;
	}

	public void setOnFinishActivityListener(ICarrefourOnFinishActivityListener l) {
		mOnFinishActivityListener = l;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View oView = inflater.inflate(R.layout.user_info_fragment, container, false);

		mProgressDialog = new CarrefourProgressDialog(getActivity());
		// Loaded before initUserInfo, which reads the stored city values from these preferences.
		MyUserInfoSettingPreferences.load(getActivity(), 0);

		initView(oView);
		// initView runs first so the views exist when initUserInfo writes into them.
		initUserInfo();
		return oView;
	}

	@Override
	public void onDestroyView() {
		// Each dialog is closed before its reference is dropped, so no window outlives the
		// fragment's view.
		if (mPopDialog != null && mPopDialog.isShow()) {
			mPopDialog.hide();
		}
		if (mDialogView != null) {
			// Drops the item listener, which captures this fragment and the city it was built for.
			mDialogView.setOnItemClickListener(null);
		}
		mPopDialog = null;
		mDialogView = null;
		if (mDateDialog != null && mDateDialog.isShowing()) {
			mDateDialog.dismiss();
		}
		mDateDialog = null;
		if (mPrivacyDialog != null && mPrivacyDialog.isShowing()) {
			mPrivacyDialog.dismiss();
		}
		mPrivacyDialog = null;
		// Also closes a progress dialog left by a running request; that request's callback later
		// only closes it again.
		mProgressDialog.cancelProgressDialog();
		super.onDestroyView();
	}

	private void initView(View oView) {
		mTitle = (Title)oView.findViewById(R.id.change_num_title_view);
		mNameEdit = (EditText)oView.findViewById(R.id.edit_user_name);
		mSexText = (TextView)oView.findViewById(R.id.edit_user_sex);
		mBirthdayText = (TextView)oView.findViewById(R.id.edit_user_birthday);
		mPhoneBindText = (TextView)oView.findViewById(R.id.edit_user_phone);
		mPhoneLayout = oView.findViewById(R.id.text_user_phone_layout);
		mPhoneText = (TextView)oView.findViewById(R.id.text_user_phone);
		mPhoneModifyText = (TextView)oView.findViewById(R.id.text_user_phone_modify);
		mMailEdit = (EditText)oView.findViewById(R.id.edit_user_mail);
		mCityBtn = oView.findViewById(R.id.userinfo_city_bt);
		mCityName = (TextView)oView.findViewById(R.id.userinfo_city_name);
		mCityMustbe = (TextView)oView.findViewById(R.id.userinfo_city_mustbe);
		mStoreBtn = oView.findViewById(R.id.userinfo_store_bt);
		mStoreName = (TextView)oView.findViewById(R.id.userinfo_store_name);
		mStoreMustbe = (TextView)oView.findViewById(R.id.userinfo_store_mustbe);
		mSecrecyText = (TextView)oView.findViewById(R.id.secrecy_agreement);
		mSubmitLayout = oView.findViewById(R.id.user_info_btn_layout_at_first);
		mSubmitBtn = (Button)oView.findViewById(R.id.user_info_submit_btn);

		mTitle.setTitle(getString(R.string.userinfo));
		// 首次进入时画面下方显示提交按钮；从菜单进入时标题左侧为菜单按钮，右侧为提交按钮
		if (mIsShowAtFirst) {
			mTitle.hideBackButton();
			mTitle.hidePromptButton();
			mSubmitLayout.setVisibility(View.VISIBLE);
		} else {
			mTitle.showBackButton();
			setMenuButton(mTitle);
			mTitle.showPromptButton();
			mTitle.setPromptButtonText(getString(R.string.user_info_submit));
			mTitle.setPromptButtonListener(mSubmitClickListener);
			mSubmitLayout.setVisibility(View.GONE);
		}
		// The bottom button gets the same listener in both modes, even while its layout is hidden.
		mSubmitBtn.setOnClickListener(mSubmitClickListener);

		mSexText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSexDialog();
			}
		});
		mBirthdayText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog();
			}
		});
		// 未绑定手机时绑定，已绑定时修改
		mPhoneBindText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChangePhone(true);
			}
		});
		mPhoneModifyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChangePhone(false);
			}
		});
		mCityBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true asks for the city list, false for the store list of the current city.
				getCityAndShopList(true);
			}
		});
		mStoreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 未选城市时先选城市
				if (mUserInfo.my_city == null || mUserInfo.my_city.equals("")) {
					Toast.makeText(getActivity(), R.string.userinfo_city_toast, Toast.LENGTH_SHORT).show();
					return;
				}
				getCityAndShopList(false);
			}
		});
		mSecrecyText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrivacyDialog();
			}
		});
	}

	/**
	 * 用 UserData 的副本填写画面；未设置城市时取当前城市(定位结果)，没有定位时取默认城市
	 */
	private void initUserInfo() {
		// A clone, so edits stay off UserData's copy until the other paths below change it.
		mUserInfo = UserData.getUserInfo().clone();

		// Fallback chain: UserData's city, then the stored "my city", then the stored current
		// city, then the default city string; each step only applies when the previous one left it
		// empty.
		if (mUserInfo.my_city == null || mUserInfo.my_city.equals("")) {
			mUserInfo.my_city = MyUserInfoSettingPreferences.getUserInfoMyCity();
		}
		if (mUserInfo.my_city.equals("")) {
			mUserInfo.my_city = MyUserInfoSettingPreferences.getUserInfoCurrCity();
		}
		if (mUserInfo.my_city.equals("")) {
			mUserInfo.my_city = getString(R.string.default_city);
		}

		mNameEdit.setText(mUserInfo.username);
		mSexText.setText(mUserInfo.sex);
		mMailEdit.setText(mUserInfo.mail);
		// These read mUserInfo, so they run after the city fallback above.
		showBirthday();
		showPhone();
		showCityAndStore();
	}

	private void showBirthday() {
		// A null birthday shows an empty field.
		if (mUserInfo.birthday == null) {
			mBirthdayText.setText("");
			return;
		}
		Calendar oCalendar = Calendar.getInstance();
		oCalendar.setTime(mUserInfo.birthday);
		// Calendar.MONTH is zero-based, so 5 March 1990 shows as 1990, 3, 5 with the year, month
		// and day strings between them.
		mBirthdayText.setText(oCalendar.get(Calendar.YEAR) + getString(R.string.year)
				+ (oCalendar.get(Calendar.MONTH) + 1) + getString(R.string.month)
				+ oCalendar.get(Calendar.DAY_OF_MONTH) + getString(R.string.day));
	}

	private void showPhone() {
		// A null or empty phone shows the bind text; otherwise the number and its modify link are
		// shown.
		if (mUserInfo.phone == null || mUserInfo.phone.equals("")) {
			mPhoneBindText.setVisibility(View.VISIBLE);
			mPhoneLayout.setVisibility(View.GONE);
		} else {
			mPhoneBindText.setVisibility(View.GONE);
			mPhoneLayout.setVisibility(View.VISIBLE);
			mPhoneText.setText(mUserInfo.phone);
		}
	}

	private void showCityAndStore() {
		mCityName.setText(mUserInfo.my_city);
		// The city marker appears only when the city is empty.
		mCityMustbe.setVisibility(mUserInfo.my_city.equals("") ? View.VISIBLE : View.GONE);
		mStoreName.setText(mUserInfo.my_shop_name);
		// The store marker keys off the store id, not the shown name.
		boolean bNoStore = (mUserInfo.my_shop_id == null || mUserInfo.my_shop_id.equals(""));
		mStoreMustbe.setVisibility(bNoStore ? View.VISIBLE : View.GONE);
	}

	private void startChangePhone(boolean isBind) {
		Intent oIntent = new Intent(getActivity(), ChangePhoneNumberActivity.class);
		// true asks ChangePhoneNumberActivity to bind a number, false to modify the existing one.
		oIntent.putExtra(ConstantUtil.BIND_PHONE_INTENT, isBind);
		startActivityForResult(oIntent, REQUEST_CODE_PHONE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 服务端已保存新手机号
		if (requestCode == REQUEST_CODE_PHONE && resultCode == RESULT_CODE_PHONE && data != null) {
			String sPhone = data.getStringExtra(ConstantUtil.BIND_PHONE_RESULT);
			// Written to UserData as well as the working copy, because this change does not go
			// through submit.
			UserData.getUserInfo().phone = sPhone;
			mUserInfo.phone = sPhone;
			showPhone();
		}
	}

	@Override
	public void onMyShopChanged() {
		super.onMyShopChanged();
		// 在店内切换了常去门店
		UserInfoEntity oUserInfo = UserData.getUserInfo();
		// Skips when the view has not been built. Only city, store id and store name are copied,
		// so the form's other unsaved edits survive.
		if (mUserInfo != null && mStoreName != null) {
			mUserInfo.my_city = oUserInfo.my_city;
			mUserInfo.my_shop_id = oUserInfo.my_shop_id;
			mUserInfo.my_shop_name = oUserInfo.my_shop_name;
			showCityAndStore();
		}
	}

	private void showSexDialog() {
		String[] aSex = getResources().getStringArray(R.array.user_sex);
		// Stays -1 when the current sex matches no entry, so no item is preselected.
		int iChecked = -1;
		for (int i = 0; i < aSex.length; i++) {
			if (aSex[i].equals(mUserInfo.sex)) {
				iChecked = i;
			}
		}
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.userinfo_sex_choice)
				.setSingleChoiceItems(R.array.user_sex, iChecked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Re-reads the array and takes the entry at the tapped index.
						mUserInfo.sex = getResources().getStringArray(R.array.user_sex)[which];
						mSexText.setText(mUserInfo.sex);
						dialog.dismiss();
					}
				}).show();
	}

	private void showDateDialog() {
		mDateDialog = new Dialog(getActivity(), R.style.dialog);
		mDateDialog.setContentView(R.layout.date_picker_dialog);
		final DatePicker oDatePicker = (DatePicker)mDateDialog.findViewById(R.id.datePicker);
		// Without a birthday the picker starts on today's date.
		Calendar oCalendar = Calendar.getInstance();
		if (mUserInfo.birthday != null) {
			oCalendar.setTime(mUserInfo.birthday);
		}
		oDatePicker.init(oCalendar.get(Calendar.YEAR), oCalendar.get(Calendar.MONTH),
				oCalendar.get(Calendar.DAY_OF_MONTH), null);

		mDateDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar oDate = Calendar.getInstance();
				// clear zeroes the time fields, so the stored date is midnight and two picks of
				// the same day compare equal in isModified.
				oDate.clear();
				oDate.set(oDatePicker.getYear(), oDatePicker.getMonth(), oDatePicker.getDayOfMonth());
				mUserInfo.birthday = oDate.getTime();
				showBirthday();
				mDateDialog.dismiss();
			}
		});
		mDateDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDateDialog.dismiss();
			}
		});
		mDateDialog.show();
	}

	private void showPrivacyDialog() {
		mPrivacyDialog = new Dialog(getActivity(), R.style.dialog);
		mPrivacyDialog.setContentView(R.layout.privacy_terms);
		((TextView)mPrivacyDialog.findViewById(R.id.privacy_title)).setText(R.string.secrecy_agreement);
		WebView oWebView = (WebView)mPrivacyDialog.findViewById(R.id.licenseWebview);
		// 隐私条款页面由服务器提供
		oWebView.loadUrl(AddressUtil.getShareHttpAddr() + "privacy.html");
		mPrivacyDialog.setCanceledOnTouchOutside(true);
		mPrivacyDialog.show();
	}

	/**
	 * 取城市和门店列表(已取得时直接显示)，然后显示城市或门店的选择对话框
	 */
	private void getCityAndShopList(final boolean isCity) {
		// With a cached list the dialog opens at once and no request is made.
		if (!UserData.getCityList().isEmpty()) {
			showChoiceDialog(isCity);
			return;
		}
		// A second tap while loading is ignored.
		if (mIsRequesting) {
			return;
		}
		mIsRequesting = true;
		mProgressDialog.showProgressDialog(getString(R.string.progress_lodding));

		GetCityAndShopListLogic oLogic = new GetCityAndShopListLogic();
		oLogic.setContext(getActivity());
		String sCurrCity = MyUserInfoSettingPreferences.getUserInfoCurrCity();
		// Prefers the stored current city and falls back to the edited city when none is stored.
		oLogic.setCityName(sCurrCity.equals("") ? mUserInfo.my_city : sCurrCity);
		oLogic.setLatitude(UserData.getLatitude());
		oLogic.setLongitude(UserData.getLongitude());

		CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				mIsRequesting = false;
				// mIsRequesting is already reset, so a detached fragment can retry after it comes
				// back.
				if (getActivity() == null || mProgressDialog == null) {
					return;
				}
				mProgressDialog.closeProgressDialog();

				GetCityAndShopListLogic oResult = (GetCityAndShopListLogic)result;
				// On success the list is cached in UserData, so later taps skip the network.
				if ("200".equals(oResult.getResponseStatus()) && oResult.isResponseParseOk()) {
					UserData.setCityList(oResult.getResultData());
					showChoiceDialog(isCity);
				} else if (oResult.getResponseMessage() != null && !oResult.getResponseMessage().equals("")) {
					Toast.makeText(getActivity(), oResult.getResponseMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
		new CarrefourAsyncTaskExecutor().execute(oCarrefourAsyncTask, oLogic);
	}

	/**
	 * Returns the first city whose name matches exactly, or null when none does.
	 */
	private CarrefourCityInfoEntity findCity(String sCityName) {
		for (CarrefourCityInfoEntity oCity : UserData.getCityList()) {
			if (oCity.getCityName().equals(sCityName)) {
				return oCity;
			}
		}
		return null;
	}

	private void showChoiceDialog(final boolean isCity) {
		final ArrayList<Map<String, String>> oListContent = new ArrayList<Map<String, String>>();
		int iChoice = -1;
		// In store mode a null here means the edited city is not in the fetched list.
		final CarrefourCityInfoEntity oCurrCity = findCity(mUserInfo.my_city);
		if (isCity) {
			for (CarrefourCityInfoEntity oCity : UserData.getCityList()) {
				// An identity compare is enough because oCurrCity came from this same list. For
				// cities A, B, C with B current, iChoice becomes 1; it stays -1 when nothing
				// matches.
				if (oCity == oCurrCity) {
					iChoice = oListContent.size();
				}
				Map<String, String> data = new HashMap<String, String>();
				data.put("name", oCity.getCityName());
				oListContent.add(data);
			}
		} else {
			if (oCurrCity == null) {
				Toast.makeText(getActivity(), R.string.userinfo_city_toast, Toast.LENGTH_SHORT).show();
				return;
			}
			for (StoreEntity oStore : oCurrCity.getShopInfoEntityList()) {
				// Marks the row of the currently chosen store id.
				if (oStore.getId().equals(mUserInfo.my_shop_id)) {
					iChoice = oListContent.size();
				}
				Map<String, String> data = new HashMap<String, String>();
				data.put("name", oStore.getName());
				oListContent.add(data);
			}
		}

		// Built once and reused, with its size taken from the list view.
		if (mPopDialog == null) {
			mPopDialog = new PopupDialog();
			mDialogView = new VerticalListDialogView(getActivity(), mPopDialog);
			mPopDialog.createPopupDialog(getActivity().getWindowManager(), mDialogView,
					mDialogView.getDialogWidth(), mDialogView.getDialogHeight());
		}
		mDialogView.setTitle(getString(isCity ? R.string.userinfo_city_dialog_title : R.string.userinfo_store_dialog_title));
		mDialogView.setData(oListContent)
				.setChoicePosition(iChoice)
				.setChoiceIconId(R.drawable.vertical_list_dialog_list_item_icon);
		// Replaced on every open so it captures the current isCity and oCurrCity.
		mDialogView.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopDialog.hide();
				// The position indexes the same list, in the same order, that was used to build
				// the rows.
				int iPosition = ((VerticalListDialogAdapter.ViewHolder)v.getTag()).position;
				if (isCity) {
					String sCity = UserData.getCityList().get(iPosition).getCityName();
					// 换了城市时门店需要重新选择
					if (!sCity.equals(mUserInfo.my_city)) {
						// Clearing the store makes submit refuse until a store in the new city is
						// chosen.
						mUserInfo.my_city = sCity;
						mUserInfo.my_shop_id = "";
						mUserInfo.my_shop_name = "";
					}
				} else {
					StoreEntity oStore = oCurrCity.getShopInfoEntityList().get(iPosition);
					mUserInfo.my_shop_id = oStore.getId();
					mUserInfo.my_shop_name = oStore.getName();
				}
				showCityAndStore();
			}
		});
		mPopDialog.show();
	}

	private boolean isModified() {
		UserInfoEntity oOld = UserData.getUserInfo();
		// Compares name, sex, birthday, mail, city and store id only; the phone and store name are
		// not compared. Two null birthdays count as unchanged.
		return !mUserInfo.username.equals(oOld.username)
				|| !mUserInfo.sex.equals(oOld.sex)
				|| (mUserInfo.birthday == null ? oOld.birthday != null : !mUserInfo.birthday.equals(oOld.birthday))
				|| !mUserInfo.mail.equals(oOld.mail)
				|| !mUserInfo.my_city.equals(oOld.my_city)
				|| !mUserInfo.my_shop_id.equals(oOld.my_shop_id);
	}

	private View.OnClickListener mSubmitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The trimmed text is copied first so the checks see what would be sent.
			mUserInfo.username = mNameEdit.getText().toString().trim();
			mUserInfo.mail = mMailEdit.getText().toString().trim();

			// Checks run in order, and the first failure shows its toast and stops: an empty store
			// plus a bad mail shows only the store toast.
			if (mUserInfo.my_city.equals("")) {
				Toast.makeText(getActivity(), R.string.userinfo_city_toast, Toast.LENGTH_SHORT).show();
			} else if (mUserInfo.my_shop_id == null || mUserInfo.my_shop_id.equals("")) {
				Toast.makeText(getActivity(), R.string.userinfo_store_toast, Toast.LENGTH_SHORT).show();
			} else if (!mUserInfo.mail.equals("") && !isValidMail(mUserInfo.mail)) {
				Toast.makeText(getActivity(), R.string.userinfo_mail_error, Toast.LENGTH_SHORT).show();
			} else if (AppData.getIsAppChina() && (mUserInfo.phone == null || mUserInfo.phone.equals(""))) {
				// 应用汇渠道必须绑定手机
				Toast.makeText(getActivity(), R.string.phone_need, Toast.LENGTH_SHORT).show();
			} else if (!mIsShowAtFirst && !isModified()) {
				Toast.makeText(getActivity(), R.string.user_info_not_modify, Toast.LENGTH_SHORT).show();
			} else {
				modifyUserInfo();
			}
		}
	};

	private void modifyUserInfo() {
		// Ignored while another request is running.
		if (mIsRequesting) {
			return;
		}
		mIsRequesting = true;
		mProgressDialog.showProgressDialog(getString(R.string.progress_submit));

		// Sent as a clone, so edits made after pressing submit change neither the request nor the
		// city saved on success.
		final UserInfoEntity oInfo = mUserInfo.clone();
		ModifyUserInfoLogic oModifyUserInfoLogic = new ModifyUserInfoLogic();
		oModifyUserInfoLogic.setContext(getActivity().getApplicationContext());
		oModifyUserInfoLogic.setUserInfoEntity(oInfo);

		CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {
			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				mIsRequesting = false;
				if (getActivity() == null || mProgressDialog == null) {
					return;
				}
				mProgressDialog.closeProgressDialog();

				ModifyUserInfoLogic oResult = (ModifyUserInfoLogic)result;
				if ("200".equals(oResult.getResponseStatus()) && oResult.isResponseParseOk()) {
					// On success only the city is written to preferences here; initUserInfo later
					// falls back to it when UserData's city is empty.
					MyUserInfoSettingPreferences.load(getActivity(), 0);
					MyUserInfoSettingPreferences.setUserInfoMyCity(oInfo.my_city);
					Toast.makeText(getActivity(), R.string.userinfo_modify_success, Toast.LENGTH_SHORT).show();
					if (mIsShowAtFirst && mOnFinishActivityListener != null) {
						mOnFinishActivityListener.OnFinishActivity();
					}
				} else if (oResult.getResponseMessage() != null && !oResult.getResponseMessage().equals("")) {
					Toast.makeText(getActivity(), oResult.getResponseMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}
		};
		new CarrefourAsyncTaskExecutor().execute(oCarrefourAsyncTask, oModifyUserInfoLogic);
	}

	private static boolean isValidMail(String sMail) {
		return Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", sMail);
	}
}
