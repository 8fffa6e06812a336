/*
 * Screen for binding a phone number to the account or replacing the current one, with the mode
 * chosen by the boolean "BindPhone" intent extra. The user types an 11-digit number, which an
 * input filter and a length watcher restrict, requests a verification code, then submits the
 * number and code. Both buttons run the same number checks before starting a background request. A
 * successful change returns result code 500 with the number in the "PhoneNum" extra and finishes;
 * the back button or Back key returns RESULT_CANCELED. onDestroy clears mSelf, which the request
 * callbacks test so that late replies are dropped.
 */
package com.neusoft.carrefour.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.carrefour.R;
import com.neusoft.carrefour.data.UserData;
import com.neusoft.carrefour.logic.GetVerificationCodeLogic;
import com.neusoft.carrefour.logic.ModifyPhoneNoLogic;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTask;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskData;
import com.neusoft.carrefour.net.asynctask.CarrefourAsyncTaskExecutor;
import com.neusoft.carrefour.ui.dialog.CarrefourProgressDialog;
import com.neusoft.carrefour.ui.view.Title;
import com.neusoft.carrefour.util.MobclickAgentUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePhoneNumberActivity extends BaseActivity {

	private static final String TAG = ChangePhoneNumberActivity.class.getSimpleName();
	private static final boolean LOG = false;

	/**
	 * Set in onCreate and cleared in onDestroy; null means the screen is gone, and pending request
	 * callbacks then return early.
	 */
	private ChangePhoneNumberActivity mSelf = null;
	/**
	 * True for binding mode, which changes the title and button text and hides the old number;
	 * false for changing the existing number.
	 */
	private boolean mIsBind = false;
	private Title mTitle = null;
	private EditText mPhoneNumEditText = null;
	private Button mGetVericodeBtn = null;
	private EditText mVeriCodeEditText = null;
	private Button mSubmitBtn = null;
	private LinearLayout oldTelNumLayout = null;
	private TextView oldTelNumTextview = null;
	private CarrefourProgressDialog mDialog = null;

	private LengthTextWatcher mLengthTextWatcher = null;

	/**
	 * Set when a Back key-down reaches this activity; dispatchKeyEvent finishes only on a key-up
	 * that follows it.
	 */
	private boolean isKeyBackDown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.change_phone_number_layout);

		// Must be read before initView(), whose initTitle() chooses texts and visibility from it.
		mIsBind = this.getIntent().getBooleanExtra("BindPhone", false);

		mDialog = new CarrefourProgressDialog(this);
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Keys other than Back are consumed while the progress dialog shows; Back returns
				// false so the dialog's own handling runs.
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});

		// Assigned before initView() because the click listeners show their toasts through mSelf.
		mSelf = this;
		this.initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentUtil.onResume(this);// 每次从暂停的状态更新数据
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgentUtil.onPause(this);// 数据的统计需要在暂停的方法中写入
	}

	@Override
	protected void onDestroy() {
		// 取消对输入框长度的监听
		mPhoneNumEditText.removeTextChangedListener(mLengthTextWatcher);
		mLengthTextWatcher = null;

		mPhoneNumEditText = null;
		mVeriCodeEditText = null;

		mGetVericodeBtn.setOnClickListener(null);
		mGetVericodeBtn = null;

		mSubmitBtn.setOnClickListener(null);
		mSubmitBtn = null;

		oldTelNumLayout.removeAllViews();
		oldTelNumLayout = null;

		mDialog.cancelProgressDialog();
		mDialog = null;

		oldTelNumTextview = null;

		// A request that finishes after this point sees mSelf null and returns before touching the
		// nulled dialog and views.
		mSelf = null;
		super.onDestroy();
	}

	private void initView() {
		// The submit button and old-number views are looked up before initTitle(), which sets
		// their text and visibility.
		mSubmitBtn = (Button)findViewById(R.id.change_phone_number_submit_btn);
		mSubmitBtn.setOnClickListener(this.phoneSubmitClickListener);

		oldTelNumLayout = (LinearLayout)findViewById(R.id.old_tel_layout);
		oldTelNumTextview = (TextView)findViewById(R.id.old_phone_num);

		this.initTitle();

		mPhoneNumEditText = (EditText)findViewById(R.id.change_phone_number_phone_num);
		// 设置输入框的字符过滤器，只允许输入数字和下划线
		mPhoneNumEditText.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Each insertion is accepted or dropped whole: pasting "138a" inserts nothing,
				// while "138" is kept. A deletion passes a zero-length source, which contains no
				// rejected character and is returned unchanged.
				if (!stringFilterNum(source)) {
					if (source.length() < 1) {
						return dest.subSequence(dstart, dend);
					}
					return "";
				}
				return source;
			}
		} });
		// Caps the field at 11 characters, the length isValidPhoneNumber accepts.
		mLengthTextWatcher = new LengthTextWatcher(11, mPhoneNumEditText);
		mPhoneNumEditText.addTextChangedListener(mLengthTextWatcher);

		mGetVericodeBtn = (Button)findViewById(R.id.change_phone_number_btn_get);
		mGetVericodeBtn.setOnClickListener(this.getVeriCodeClickListener);

		mVeriCodeEditText = (EditText)findViewById(R.id.change_phone_number_get_edit);
	}

	private void initTitle() {
		mTitle = (Title)findViewById(R.id.change_phone_number_title_view);
		mTitle.hideSearchTitle();
		mTitle.hidePromptButton();
		mTitle.showBackButton();
		mTitle.setBackButtonImage(R.drawable.return_bg);
		mTitle.setBackButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ChangePhoneNumberActivity.this.setResult(RESULT_CANCELED);
				ChangePhoneNumberActivity.this.finish();
			}
		});
		if (mIsBind) {
			mTitle.setTitle(this.getResources().getString(R.string.userinfo_bind_phone));
			mSubmitBtn.setText(R.string.bundling);
			oldTelNumLayout.setVisibility(View.GONE);
		} else {
			mTitle.setTitle(this.getResources().getString(R.string.userinfo_modify_phone));
			mSubmitBtn.setText(R.string.userinfo_modify);
			oldTelNumLayout.setVisibility(View.VISIBLE);
			oldTelNumTextview.setText(UserData.getUserInfo().phone);
		}
	}

	private View.OnClickListener getVeriCodeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Checks run in order so the first problem gets its own message: empty, shorter than
			// 11, then a number isValidPhoneNumber rejects.
			if (mPhoneNumEditText.getText().toString().equals("")) {
				Toast.makeText(mSelf, R.string.phone_need, Toast.LENGTH_SHORT).show();
			} else if (mPhoneNumEditText.getText().toString().length() < 11) {
				Toast.makeText(mSelf, R.string.userinfo_phone_error, Toast.LENGTH_SHORT).show();
			} else if (!isValidPhoneNumber(mPhoneNumEditText.getText().toString())) {
				Toast.makeText(mSelf, R.string.userinfo_phone_error, Toast.LENGTH_SHORT).show();
			} else {
				// The keyboard is hidden before the progress dialog appears.
				InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏软键盘
				imm.hideSoftInputFromWindow(mPhoneNumEditText.getWindowToken(), 0);
				ChangePhoneNumberActivity.this.getVerificationCode();
			}
		}
	};

	private View.OnClickListener phoneSubmitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (mPhoneNumEditText.getText().toString().equals("")) {
				Toast.makeText(mSelf, R.string.phone_need, Toast.LENGTH_SHORT).show();
			} else if (mPhoneNumEditText.getText().toString().length() < 11) {
				Toast.makeText(mSelf, R.string.userinfo_phone_error, Toast.LENGTH_SHORT).show();
			} else if (!isValidPhoneNumber(mPhoneNumEditText.getText().toString())) {
				Toast.makeText(mSelf, R.string.userinfo_phone_error, Toast.LENGTH_SHORT).show();
			} else if (mVeriCodeEditText.getText().toString().equals("")) {
				Toast.makeText(mSelf, R.string.login_verification_code_prompt, Toast.LENGTH_SHORT).show();
			} else {
				InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏软键盘
				imm.hideSoftInputFromWindow(mPhoneNumEditText.getWindowToken(), 0);
				ChangePhoneNumberActivity.this.changePhoneNumber();
			}
		}
	};

	private void getVerificationCode() {
		// The dialog stays up until onPostExecute closes it, and non-Back keys are blocked
		// meanwhile.
		mDialog.showProgressDialog(ChangePhoneNumberActivity.this.getResources().getString(R.string.loadding));

		GetVerificationCodeLogic oGetVerificationCodeLogic = new GetVerificationCodeLogic();
		oGetVerificationCodeLogic.setPhoneNo(mPhoneNumEditText.getText().toString());

		CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				if (mSelf == null) {
					return;
				}
				ChangePhoneNumberActivity.this.mDialog.closeProgressDialog();

				GetVerificationCodeLogic getLogic = (GetVerificationCodeLogic)result;
				// Success needs status "200" and a parsed response; otherwise a non-empty server
				// message is shown before the generic failure text.
				if ("200".equals(getLogic.getResponseStatus()) && getLogic.isResponseParseOk()) {
					// 获取验证码成功
					Toast.makeText(mSelf, R.string.ver_request_success, Toast.LENGTH_SHORT).show();
				} else if (getLogic.getResponseMessage() != null && !getLogic.getResponseMessage().equals("")) {
					Toast.makeText(mSelf, getLogic.getResponseMessage(), Toast.LENGTH_SHORT).show();
				} else {
					// 获取验证码失败
					Toast.makeText(mSelf, R.string.ver_request_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};

		CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
		oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oGetVerificationCodeLogic);
	}

	private void changePhoneNumber() {
		mDialog.showProgressDialog(ChangePhoneNumberActivity.this.getResources().getString(R.string.loadding));

		ModifyPhoneNoLogic oModifyPhoneNoLogic = new ModifyPhoneNoLogic();
		oModifyPhoneNoLogic.setPhoneNo(mPhoneNumEditText.getText().toString());
		oModifyPhoneNoLogic.setVeriCode(mVeriCodeEditText.getText().toString());

		CarrefourAsyncTask oCarrefourAsyncTask = new CarrefourAsyncTask() {

			@Override
			protected void onPostExecute(CarrefourAsyncTaskData result) {
				if (mSelf == null) {
					return;
				}
				ChangePhoneNumberActivity.this.mDialog.closeProgressDialog();

				ModifyPhoneNoLogic getLogic = (ModifyPhoneNoLogic)result;
				if ("200".equals(getLogic.getResponseStatus()) && getLogic.isResponseParseOk()) {
					Intent data = new Intent();
					// The number is read from the field when the reply arrives, not kept from the
					// request.
					data.putExtra("PhoneNum", mPhoneNumEditText.getText().toString());

					if (mIsBind) {
						Toast.makeText(mSelf, R.string.userinfo_bind_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mSelf, R.string.userinfo_modify_success, Toast.LENGTH_SHORT).show();
					}

					// Result code 500 with "PhoneNum" marks success; every failure branch leaves
					// the screen open so the user can try again.
					mSelf.setResult(500, data);
					ChangePhoneNumberActivity.this.finish();
				} else if (getLogic.getResponseMessage() != null && !getLogic.getResponseMessage().equals("")) {
					Toast.makeText(mSelf, getLogic.getResponseMessage(), Toast.LENGTH_SHORT).show();
				} else if (mIsBind) {
					Toast.makeText(mSelf, R.string.userinfo_bind_error, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mSelf, R.string.userinfo_modify_error, Toast.LENGTH_SHORT).show();
				}
			}
		};

		CarrefourAsyncTaskExecutor oCarrefourAsyncTaskExecutor = new CarrefourAsyncTaskExecutor();
		oCarrefourAsyncTaskExecutor.execute(oCarrefourAsyncTask, oModifyPhoneNoLogic);
	}

	private boolean stringFilterNum(CharSequence src) {
		// Matches any character other than a digit or underscore; the method returns true when
		// none is found, so an empty sequence also returns true.
		String regEx = "[^0-9_]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(src);
		return !m.find();
	}

	/**
	 * 文字输入控制，限制输入长度
	 */
	private class LengthTextWatcher implements TextWatcher {
		/**
		 * Text captured in beforeTextChanged, which runs before afterTextChanged for the same
		 * edit.
		 */
		private CharSequence temp;

		private int selectionStart;

		private int selectionEnd;

		private int maxLength;

		private EditText editText;

		public LengthTextWatcher(int maxL, EditText et) {
			editText = et;
			maxLength = maxL;
		}

		@Override
		public void afterTextChanged(Editable s) {
			selectionStart = editText.getSelectionStart();
			selectionEnd = editText.getSelectionEnd();
			// Removes the overflow just before the cursor. With a maximum of 11, a paste that
			// makes 13 characters with the cursor at 13 gives moreL 2 and deletes positions 11 to
			// 13; setText then writes the trimmed text back.
			if (temp.length() > maxLength) {
				int moreL = temp.length() - maxLength;
				s.delete(selectionStart - moreL, selectionEnd);
				editText.setText(s);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every Back event is consumed here and never reaches super.dispatchKeyEvent.
		boolean result = true;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				isKeyBackDown = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				// Requiring the earlier key-down stops a key-up whose key-down went to another
				// window from closing this screen.
				if (isKeyBackDown) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}

		} else {
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	public static boolean isValidPhoneNumber(final String sPhoneNumber) {
		boolean bRet = false;

		// Null, or a string of 9 characters or fewer, returns false without matching.
		if ((null != sPhoneNumber) && (9 < sPhoneNumber.length())) {
			// Accepts exactly 11 digits starting with 13, 15 or 18: "13812345678" matches, while
			// "14712345678" and "1381234567" do not.
			Pattern oPattern = Pattern.compile("^(13[0-9]|15[0-9]|18[0-9])[0-9]{8}$");
			if (oPattern != null) {
				Matcher oMatcher = oPattern.matcher(sPhoneNumber);
				if (oMatcher != null) {
					bRet = oMatcher.matches();
				}
			}
		}

		return bRet;
	}
}
