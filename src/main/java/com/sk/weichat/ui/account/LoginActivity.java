/*
 * Drives a phone-and-SMS sign-in screen. The user enters a phone number, a graphic captcha loaded
 * for that number, and an SMS code. The login button then submits them as an SMS registration
 * through LoginSecureHelper, with a generated random password. When a third-party token arrives in
 * the intent, the screen binds an existing account instead: it hides the register, forgot-password
 * and third-party buttons, and can submit at once for WeChat or QQ starts. Sending the SMS code
 * first checks the number with the server, then requests the code and runs a 60-second countdown
 * on a Handler. Config flags from coreManager decide which controls show, and a per-model privacy
 * dialog blocks first use.
 */
package com.sk.weichat.ui.account;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.kuxin.im.wxapi.WXEntryActivity;
import com.sk.weichat.AppLog;
import com.sk.weichat.CountdownSoundHelper;
import com.sk.weichat.MyApplication;
import com.sk.weichat.bean.Code;
import com.sk.weichat.bean.LoginAuto;
import com.sk.weichat.bean.LoginRegisterResult;
import com.sk.weichat.bean.QQLoginResult;
import com.sk.weichat.bean.WXUploadResult;
import com.sk.weichat.bean.event.MessageLogin;
import com.sk.weichat.helper.LoginSecureHelper;
import com.sk.weichat.helper.ImageCodeLoader;
import com.sk.weichat.helper.LoadingDialogHelper;
import com.sk.weichat.helper.LoginResultHelper;
import com.sk.weichat.helper.PasswordToggleHelper;
import com.sk.weichat.helper.SettingsSaver;
import com.sk.weichat.helper.QQLoginHelper;
import com.sk.weichat.helper.PhoneValidator;
import com.sk.weichat.ui.MainActivity;
import com.sk.weichat.ui.base.BaseActivity;
import com.sk.weichat.ui.me.SetConfigActivity;
import com.sk.weichat.ui.other.PrivacyAgreeActivity;
import com.sk.weichat.util.ActivityStyleHelper;
import com.sk.weichat.util.SharedPrefHelper;
import com.sk.weichat.util.AppInstallChecker;
import com.sk.weichat.util.TimeUtil;
import com.sk.weichat.util.ToastHelper;
import com.sk.weichat.util.DeviceInfoUtil;
import com.sk.weichat.util.SecurityInitHelper;
import com.tencent.tauth.Tencent;
import com.weapp.faceline.R;
import com.xuan.xuanhttplibrary.okhttp.HttpUtils;
import com.xuan.xuanhttplibrary.okhttp.callback.BaseCallback;
import com.xuan.xuanhttplibrary.okhttp.result.ObjectResult;
import com.xuan.xuanhttplibrary.okhttp.result.Result;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String firstEnterFlagKey = "SP_IS_FIRST_ENTER_APP";
	/**
	 * Type codes passed as thirdTokenType; startFromWeChat and startFromQQ pair them with the JSON
	 * form of each provider's result.
	 */
	public static final String WX_LOGIN_TYPE = "2", QQ_LOGIN_TYPE = "1";
	public static int pendingCounter = 0;
	private ImageView imageCodeView;
	private ImageView refreshImageView;
	/**
	 * Serialized third-party credential from the starting intent. When it is non-empty, the screen
	 * works in bind-existing-account mode and the value is forwarded to registration, SMS login
	 * and LoginSecureHelper.
	 */
	private String thirdToken;
	private String thirdTokenType;
	private EditText imageCodeEdit;
	private EditText authCodeEdit;
	private Button sendAgainBtn;
	private EditText phoneEdit;
	private EditText passwordEdit;
	private TextView prefixView;
	/**
	 * Country calling code, default 86. initView replaces it from the SharedPrefHelper key
	 * "areCode" and onActivityResult from the prefix picker; prefixView shows it as "+86".
	 */
	private int areaCode = 86;
	private Button forgetPasswordBtn;
	private Button registerBtn;
	private Button loginBtn;
	/**
	 * SMS code echoed by the server in requestAuthCode, if any. It is cleared whenever the phone
	 * text changes, so it never belongs to an older number.
	 */
	private String randCode;
	private boolean testLogin;
	/**
	 * Copied from MyApplication in onCreate; the values 0 and 3 force the data-download screen
	 * after login in onLoginResult.
	 */
	private int serverMode;
	/**
	 * Set once requestAuthCode succeeds; checkLoginInput will not go on until it is true.
	 */
	private boolean authCodeSent;
	private boolean smsEnabled;
	private boolean privacyAgreed;

	/**
	 * Runs before onCreate; privacyAgreed starts true, so the privacy gate in checkInputValid
	 * passes, and smsEnabled starts true.
	 */
	public LoginActivity() {
		noLoginRequired();
		privacyAgreed = true;
		smsEnabled = true;
	}

	/**
	 * Shared launcher. The extra keys thirdToken, thirdTokenType and testLogin must match what
	 * onCreate reads. testLogin true makes onCreate submit immediately when a token is present.
	 */
	public static void start(Context ctx, String thirdToken, String thirdTokenType, boolean testLogin) {
		Intent intent = new Intent(ctx, LoginActivity.class);
		intent.putExtra("thirdToken", thirdToken);
		intent.putExtra("thirdTokenType", thirdTokenType);
		intent.putExtra("testLogin", testLogin);
		ctx.startActivity(intent);
	}

	/**
	 * Opens the screen in bind mode without auto-submit, leaving the user to fill in the SMS
	 * fields.
	 */
	public static void startWithThirdToken(Context ctx, String thirdToken, String thirdTokenType) {
		start(ctx, thirdToken, thirdTokenType, false);
	}

	/**
	 * Serializes the WeChat result with fastjson as the token, tags it with WX_LOGIN_TYPE "2" and
	 * asks for an immediate submit.
	 */
	public static void startFromWeChat(Context ctx, WXUploadResult wxResult) {
		start(ctx, JSON.toJSONString(wxResult), WX_LOGIN_TYPE, true);
	}

	/**
	 * Serializes the QQ result with fastjson as the token, tags it with QQ_LOGIN_TYPE "1" and asks
	 * for an immediate submit.
	 */
	public static void startFromQQ(Context context, QQLoginResult qqLoginResult) {
		start(context, JSON.toJSONString(qqLoginResult), QQ_LOGIN_TYPE, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ActivityStyleHelper.applyStyle(this, 1);

		// The token must be read before initActionBar and initView, since both branch on whether
		// it is empty to choose the title and hide the register and third-party buttons.
		thirdToken = getIntent().getStringExtra("thirdToken");
		thirdTokenType = getIntent().getStringExtra("thirdTokenType");
		serverMode = MyApplication.getInstance().serverMode;

		initActionBar();
		initView();
		initEvent();

		// Any broadcast with action CHANGE_CONFIG finishes this screen through finishReceiver; the
		// receiver stays registered until onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CHANGE_CONFIG");
		registerReceiver(finishReceiver, intentFilter);
		// Registration lets onMessageLogin close this screen when a MessageLogin event is posted.
		EventBus.getDefault().register(this);

		// Submits automatically only when a token is present and the testLogin extra is true; the
		// phone field is emptied first.
		if (!TextUtils.isEmpty(thirdToken)) {
			if (getIntent().getBooleanExtra("testLogin", false)) {
				phoneEdit.setText("");
				login(true);
			}
		}
		SecurityInitHelper.init(this);

		// Privacy consent is stored per device model under "app_privacy_" plus
		// DeviceInfoUtil.getModel(). A missing key reads as not accepted and shows the blocking
		// dialog; onPrivacyAgree answers it by writing true under the same key.
		boolean privacyAccepted = SharedPrefHelper.getBoolean(getApplicationContext(), "app_privacy_" +
				DeviceInfoUtil.getModel());
		if (!privacyAccepted) {
			showPrivacyDialog();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Starts the shared locator only if it is not already running; its latitude, longitude and
		// address are read later when building the registration and login parameters.
		if (!MyApplication.getInstance().getLocator().isStarted()) {
			MyApplication.getInstance().getLocator().start();   // 启动定位
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the receiver and EventBus registration from onCreate, and drops pending countdown
		// messages so the handler stops updating sendAgainBtn after the activity is gone.
		unregisterReceiver(finishReceiver);
		EventBus.getDefault().unregister(this);
		countdownHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Hides the support action bar and uses the custom title views from the layout instead. The
	 * title reads login normally and bind_old_account when a third-party token is present.
	 */
	private void initActionBar() {
		getSupportActionBar().hide();

		findViewById(R.id.iv_title_left).setVisibility(View.GONE);

		TextView title = findViewById(R.id.tv_title_center);
		if (TextUtils.isEmpty(thirdToken)) {
			title.setText(getString(R.string.login));
		} else {
			title.setText(getString(R.string.bind_old_account));
		}

		// The server-address link starts hidden and only appears after a long press on the title,
		// through showTitleRight; tapping it opens SetConfigActivity.
		final TextView titleRightText = findViewById(R.id.tv_title_right);
		titleRightText.setVisibility(View.GONE);

		title.setOnLongClickListener(view -> showTitleRight(titleRightText, view));

		titleRightText.setText(R.string.settings_server_address);
		titleRightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, SetConfigActivity.class);
				LoginActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Makes the link visible and returns false, so the long press is not reported as consumed.
	 */
	private static boolean showTitleRight(TextView titleRightText, View v) {
		titleRightText.setVisibility(View.VISIBLE);
		return false;
	}

	/**
	 * Looks up the views and applies config. privateDomain hides the area-code prefix,
	 * forgot-password and SMS login entries. The register button needs registerEnabled plus an
	 * empty token. WeChat and QQ need thirdLoginEnabled plus an empty token.
	 */
	private void initView() {
		imageCodeEdit = findViewById(R.id.image_tv);
		imageCodeView = findViewById(R.id.image_iv);
		refreshImageView = findViewById(R.id.image_iv_refresh);
		authCodeEdit = findViewById(R.id.auth_code_edit);
		sendAgainBtn = findViewById(R.id.send_again_btn);

		phoneEdit = findViewById(R.id.phone_number_edit);
		passwordEdit = findViewById(R.id.password_edit);
		// PasswordToggleHelper links the tbEye view to the password field so its text can be shown
		// or hidden.
		PasswordToggleHelper.bind(passwordEdit, findViewById(R.id.tbEye));

		prefixView = findViewById(R.id.tv_prefix);
		// When the server is not a private domain, the prefix opens SelectPrefixActivity via
		// onClick; initEvent later installs its own listener on the same view.
		if (coreManager.getConfig().privateDomain) {
			prefixView.setVisibility(View.GONE);
		} else {
			prefixView.setOnClickListener(this);
		}

		// Restores the last saved area code; every submit path writes it back under the same
		// "areCode" key.
		areaCode = SharedPrefHelper.getInt(this, "areCode", areaCode);

		prefixView.setText("+" + areaCode);

		loginBtn = findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(this);

		registerBtn = findViewById(R.id.register_account_btn);
		if (coreManager.getConfig().registerEnabled) {
			if (TextUtils.isEmpty(thirdToken)) {
				registerBtn.setOnClickListener(this);
			} else {
				registerBtn.setVisibility(View.GONE);
			}
		} else {
			registerBtn.setVisibility(View.GONE);
		}

		forgetPasswordBtn = findViewById(R.id.forget_password_btn);
		if (!TextUtils.isEmpty(thirdToken) || coreManager.getConfig().privateDomain) {
			forgetPasswordBtn.setVisibility(View.GONE);
		}
		// The listener is set even when the button is hidden; a view set to GONE receives no
		// clicks.
		forgetPasswordBtn.setOnClickListener(this);

		// PhoneValidator sets up the phone input according to privateDomain; isValidPhone uses the
		// same flag when checking the number.
		PhoneValidator.bindInput(phoneEdit, coreManager.getConfig().privateDomain);

		registerBtn.setText(getString(R.string.register));
		forgetPasswordBtn.setText(getString(R.string.forget_password));

		findViewById(R.id.sms_login_btn).setOnClickListener(this);

		// 第三方
		if (TextUtils.isEmpty(thirdToken)) {
			findViewById(R.id.wx_login_btn).setOnClickListener(this);
			findViewById(R.id.qq_login_btn).setOnClickListener(this);
		} else {
			findViewById(R.id.wx_login_fl).setVisibility(View.GONE);
			findViewById(R.id.qq_login_fl).setVisibility(View.GONE);
		}
		// Tapping the empty background reaches the main_content case in onClick, which hides the
		// soft keyboard.
		findViewById(R.id.main_content).setOnClickListener(this);

		// This runs after the token check, so this flag hides the WeChat and QQ containers even in
		// normal login mode.
		if (!coreManager.getConfig().thirdLoginEnabled) {
			findViewById(R.id.wx_login_fl).setVisibility(View.GONE);
			findViewById(R.id.qq_login_fl).setVisibility(View.GONE);
		}

		if (coreManager.getConfig().privateDomain) {
			findViewById(R.id.sms_login_fl).setVisibility(View.GONE);
		}
	}

	/**
	 * 请求短信验证码
	 *
	 * @param phone
	 * @param imgCode
	 */
	private void requestAuthCode(final String phone, final String imgCode) {
		Log.d("new", "requestAuthCode: 请求验证码");
		// Parameters for sendAuthCodeUrl: the current areaCode and phone, the captcha the user
		// typed, isRegister 1, version 1 and the device language.
		Map<String, String> params = new HashMap<>();
		params.put("language", Locale.getDefault().getLanguage());
		params.put("areaCode", String.valueOf(areaCode));
		params.put("telephone", phone);
		params.put("imgCode", imgCode);
		params.put("isRegister", String.valueOf(1));
		params.put("version", "1");

		// The loading dialog opened here is closed in both onResponse and onError.
		LoadingDialogHelper.showLoading(this);
		HttpUtils.request()
				.url(coreManager.getConfig().sendAuthCodeUrl)
				.params(params)
				.secure(true, true)
				.execute(new BaseCallback<Code>(Code.class) {
					@Override
					public void onResponse(ObjectResult<Code> result) {
						Log.d("new", "requestAuthCode: 请求验证码结果：" + result.getResultCode());
						LoadingDialogHelper.dismissLoading();
						// On success the countdown starts; the send button stays disabled until
						// message 2 of countdownHandler re-enables it about 60 seconds later.
						if (result.getResultCode() == Result.CODE_SUCCESS) {
							authCodeSent = true;
							// The server may omit the code, and randCode then keeps its previous
							// value.
							if (result.getData() != null && result.getData().getCode() != null) {
								Log.e(TAG, "onResponse: code received");
								randCode = result.getData().getCode();
							}
							// 开始倒计时
							sendAgainBtn.setEnabled(false);
							// Message 1 starts the tick, which reposts itself every second.
							countdownHandler.sendEmptyMessage(1);
						} else {
							// Prefers the server's message and falls back to a generic
							// server-error string.
							if (!TextUtils.isEmpty(result.getResultMsg())) {
								ToastHelper.showToast(LoginActivity.this, result.getResultMsg());
							} else {
								ToastHelper.showToast(LoginActivity.this, getString(R.string.tip_server_error));
							}
						}

					}

					@Override
					public void onError(Call call, Exception e) {
						LoadingDialogHelper.dismissLoading();
						ToastHelper.showRequestError(mContext);
					}
				});
	}

	/**
	 * 设置监听
	 */
	private void initEvent() {
		// Leaving the phone field loads a fresh captcha for the number just typed, because
		// requestImageCode builds its URL from the phone text.
		phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					requestImageCode();
				}
			}
		});

		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the phone clears the echoed SMS code and both code fields, so codes
				// tied to the previous number cannot be sent with the new one.
				randCode = null;
				imageCodeEdit.setText("");
				authCodeEdit.setText("");
			}
		});

		// Replaces the listener initView set on tv_prefix. Request code 11123 is matched in
		// onActivityResult, which reads MOBILE_PREFIX.
		prefixView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, SelectPrefixActivity.class);
				startActivityForResult(intent, 11123);
			}
		});

		// 刷新图形验证码
		refreshImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestImageCode();
			}
		});

		// 发送短信验证码
		sendAgainBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password is only handed to checkInputValid. Sending goes on when privacy is
				// agreed, PhoneValidator accepts the phone and a captcha has been typed.
				final String phone = phoneEdit.getText().toString().trim();
				String password = passwordEdit.getText().toString().trim();

				// checkInputValid returns true for rejection, so a true result ends the click
				// here.
				if (checkInputValid(phone, password)) {
					return;
				}

				final String imgCode = imageCodeEdit.getText().toString().trim();
				if (TextUtils.isEmpty(imgCode)) {
					ToastHelper.showToast(mContext, getString(R.string.tip_verification_code_empty));
					return;
				}

				// The number is checked with the server before an SMS is requested.
				verifyPhoneThenRequestCode(phone, imgCode);
			}
		});
	}

	/**
	 * Chains checkPhoneRegistered and requestAuthCode: the SMS request runs only in the success
	 * callback of the phone check.
	 */
	private void verifyPhoneThenRequestCode(final String phone, final String imgCode) {
		checkPhoneRegistered(phone, new Runnable() {
			@Override
			public void run() {
				requestAuthCode(phone, imgCode);
			}
		});
	}

	/**
	 * Validates the number locally first; an invalid number returns without a request. Otherwise
	 * it posts phone and areaCode to verifyTelephoneUrl and runs onRegistered only when the result
	 * code is CODE_SUCCESS.
	 */
	private void checkPhoneRegistered(final String phone, final Runnable onRegistered) {
		if (!PhoneValidator.isValidPhone(this, phone, coreManager.getConfig().privateDomain)) {
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("telephone", phone);
		params.put("areaCode", areaCode + "");

		HttpUtils.request()
				.url(coreManager.getConfig().verifyTelephoneUrl)
				.params(params)
				.secure(true, true)
				.execute(new BaseCallback<Void>(Void.class) {
					@Override
					public void onResponse(ObjectResult<Void> result) {
						LoadingDialogHelper.dismissLoading();

						// A null result is reported as a data exception and the callback is not
						// run.
						if (result == null) {
							ToastHelper.showToastRes(LoginActivity.this, R.string.data_exception);
							return;
						}

						if (result.getResultCode() == Result.CODE_SUCCESS) {
							onRegistered.run();
						} else {
							// On a non-success code, a fresh captcha is requested before the
							// server's message or the generic error is shown.
							requestImageCode();
							if (!TextUtils.isEmpty(result.getResultMsg())) {
								ToastHelper.showToast(LoginActivity.this, result.getResultMsg());
							} else {
								ToastHelper.showToastRes(LoginActivity.this, R.string.tip_server_error);
							}
						}
					}

					@Override
					public void onError(Call call, Exception e) {
						LoadingDialogHelper.dismissLoading();
						ToastHelper.showNetworkError(LoginActivity.this);
					}
				});
	}

	/**
	 * 请求图形验证码
	 */
	private void requestImageCode() {
		// Captcha loads can be triggered by focus loss while the activity is closing; they are
		// skipped then.
		if (isFinishing()) {
			return;
		}

		// Captchas are used only when the server is not a private domain and imageCodeEnabled is
		// set; otherwise nothing is loaded.
		if (!coreManager.getConfig().privateDomain && coreManager.getConfig().imageCodeEnabled) {
			// With no phone number there is nothing to tie the captcha to. The isFromHistory extra
			// picks the outcome: if it is absent or "1" the method returns quietly; any other
			// value shows a toast asking for the number first.
			if (TextUtils.isEmpty(phoneEdit.getText().toString())) {
				// isFromHistory 为 "1" 时不提示错误
				Intent intent = this.getIntent();
				if (intent.getStringExtra("isFromHistory") == null) {
					Log.d("trace", "requestImageCode: intent不存在isFromHistory字段");
					return;
				}
				if (!intent.getStringExtra("isFromHistory").equals("1")) {
					ToastHelper.showToast(mContext, getString(R.string.tip_no_phone_number_get_v_code));
				}
				return;
			} else {
				Map<String, String> params = new HashMap<>();
				// The captcha is keyed by area code and number joined with no separator. For
				// example, areaCode 86 and phone text " 12345 " give telephone 8612345 after
				// trimming.
				params.put("telephone", areaCode + phoneEdit.getText().toString().trim());
				// buildUrl only produces the GET URL. ImageCodeLoader fetches it and calls
				// showImageCode with the bitmap, or onImageCodeError on failure.
				String imageUrl = HttpUtils.request()
						.url(coreManager.getConfig().imageCodeUrl)
						.params(params)
						.buildUrl();
				Log.d("new", "requestImageCode: " + imageUrl);
				ImageCodeLoader.loadImageCode(mContext, imageUrl, this::showImageCode, this::onImageCodeError);
			}
		}
	}

	private void showImageCode(Bitmap imageCode) {
		imageCodeView.setImageBitmap(imageCode);
	}

	private void onImageCodeError(Exception e) {
		Toast.makeText(this, R.string.tip_verification_code_load_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Dispatches by view id for the views that registered this activity as their click listener in
	 * initView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.forget_password_btn:
				startActivity(new Intent(mContext, FindPwdActivity.class));
				break;

			case R.id.register_account_btn:
				goRegister();
				break;

			// The main button submits through login(false), which runs registerBySms.
			case R.id.login_btn:
				login(false);
				break;

			case R.id.sms_login_btn:
				// SMS login happens in SwitchLoginActivity; the token is passed as thirdTokenLogin
				// so binding can go on there.
				Intent intent = new Intent(LoginActivity.this, SwitchLoginActivity.class);
				intent.putExtra("thirdTokenLogin", thirdToken);
				startActivity(intent);
				break;

			case R.id.tv_prefix:
				startActivityForResult(new Intent(LoginActivity.this, SelectPrefixActivity.class), 11123);
				break;

			case R.id.wx_login_btn:
				// WeChat login needs the com.tencent.mm package installed; otherwise a toast is
				// shown and nothing else happens.
				if (!AppInstallChecker.isInstalled(mContext, "com.tencent.mm")) {
					Toast.makeText(mContext, getString(R.string.tip_no_wx_chat), Toast.LENGTH_SHORT).show();
					return;
				}
				WXEntryActivity.wxLogin(this);
				break;

			case R.id.qq_login_btn:
				if (!QQLoginHelper.isQQInstalled(mContext)) {
					Toast.makeText(mContext, getString(R.string.tip_no_qq_chat), Toast.LENGTH_SHORT).show();
					return;
				}
				// QQLoginHelper starts the QQ flow; its result comes back through onActivityResult
				// with request code 10102 or 11101.
				QQLoginHelper.login(this);
				break;

			case R.id.main_content:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(findViewById(R.id.main_content).getWindowToken(), 0);
				}
				break;
		}
	}

	/**
	 * Hands the typed phone, password, area code and any third-party token to RegisterActivity so
	 * the user does not retype them.
	 */
	private void goRegister() {
		RegisterActivity.start(this, areaCode, phoneEdit.getText().toString(), passwordEdit.getText().toString(),
				thirdToken, thirdTokenType);
	}

	/**
	 * Finishes the screen on any CHANGE_CONFIG broadcast.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Records whether this submit came from an automatic third-party start, then runs the SMS
	 * registration path.
	 */
	private void login(boolean testLogin) {
		this.testLogin = testLogin;
		registerBySms();
	}

	/**
	 * Saves the area code and requires a phone and an SMS code. It then builds a registration
	 * request with a fresh random password and the phone as nickname, and sends it through
	 * LoginSecureHelper.secureRegister. Errors go to onRegisterSecureError and results to
	 * onRegisterResult together with the phone.
	 */
	private void registerBySms() {
		SharedPrefHelper.putInt(this, "areCode", areaCode);
		final String phone = phoneEdit.getText().toString().trim();

		if (TextUtils.isEmpty(phone)) {
			ToastHelper.showToast(mContext, getString(R.string.Input_11_phoneNumber));
			return;
		}

		// 图形验证码暂不校验
		TextUtils.isEmpty(imageCodeEdit.getText().toString().trim());

		String authCode = authCodeEdit.getText().toString().trim();
		if (TextUtils.isEmpty(authCode)) {
			ToastHelper.showToast(mContext, getString(R.string.please_input_auth_code));
			return;
		}

		if (!authCode.equals(randCode)) {
			Log.d("new", "mAuthCodeStr != mRandCode");
		}
		Map<String, String> params = new HashMap<>();
		params.put("userType", "0");
		params.put("telephone", phone);
		params.put("password", newRandomPassword());
		params.put("smsCode", authCodeEdit.getText().toString().trim());
		params.put("inviteCode", "");
		// The area code is taken from the prefix label, so "+86" becomes "86".
		params.put("areaCode", prefixView.getText().toString().trim().replace("+", ""));
		params.put("nickname", phone);
		params.put("sex", "1");
		params.put("xmppVersion", "1");
		params.put("areaId", "0");
		params.put("isSmsRegister", "1"); // 是否使用短信验证注册
		//设备信息：
		params.put("apiVersion", "" + DeviceInfoUtil.getVersionCode(mContext));
		params.put("model", DeviceInfoUtil.getModel());
		params.put("osVersion", DeviceInfoUtil.getOsVersion());
		params.put("serial", DeviceInfoUtil.getSerial(mContext));
		// Location is all or nothing here: latitude, longitude and address are added only when
		// both coordinates are non-zero and the address is non-empty.
		double latitude = MyApplication.getInstance().getLocator().getLatitude();
		double longitude = MyApplication.getInstance().getLocator().getLongitude();
		String address = MyApplication.getInstance().getLocator().getAddress();
		if (latitude != 0.0 && longitude != 0.0 && !TextUtils.isEmpty(address)) {
			params.put("latitude", String.valueOf(latitude));
			params.put("longitude", String.valueOf(longitude));
			params.put("location", address);
			LoadingDialogHelper.showLoading(this);
		}

		LoginSecureHelper.secureRegister(this, coreManager, thirdToken, thirdTokenType, params,
				this::onRegisterSecureError, r -> onRegisterResult(phone, r)
		);

	}

	/**
	 * Secure-layer failures close the loading dialog and show the throwable's message inside
	 * tip_login_secure_place_holder.
	 */
	private void onRegisterSecureError(Throwable t) {
		LoadingDialogHelper.dismissLoading();
		ToastHelper.showToast(this, getString(R.string.tip_login_secure_place_holder, t.getMessage()));
	}

	/**
	 * Failures reported by Result.checkSuccess are only logged here. On success, LoginResultHelper
	 * stores the session with an empty password. Then the pay-password state starts at 0, settings
	 * are saved, the user is marked logged in, and DataDownloadActivity opens before this screen
	 * closes.
	 */
	private void onRegisterResult(String phone, ObjectResult result) {
		Log.d("new", "newLoginHandler: code校验: " + result.getResultCode());
		LoadingDialogHelper.dismissLoading();

		if (!Result.checkSuccess(getApplicationContext(), result)) {
			if (result == null)
				AppLog.log("注册失败，result为空");
			else
				AppLog.log("注册失败，" + result.toString());
			return;
        }

        if (LoginResultHelper.handleLoginResult(this, coreManager, phone, "", result)) {
            // 注册成功
            MyApplication.getInstance().initPayPassword(((LoginRegisterResult) result.getData()).getUserId(), 0);
            SettingsSaver.save(this, ((LoginRegisterResult) result.getData()).getSettings());
            MyApplication.getInstance().onUserLoggedIn();
            // 下载数据
            DataDownloadActivity.start(mContext, ((LoginRegisterResult) result.getData()).getIsupdate());
            finish();
        } else {
			// Falls back to the generic login_error string when the server sent no message.
			if (TextUtils.isEmpty(result.getResultMsg())) {
				ToastHelper.showToastRes(this, R.string.login_error);
			} else {
				ToastHelper.showToast(this, result.getResultMsg());
			}
		}
	}

	/**
	 * Stricter form of the SMS checks: phone, captcha and SMS code must be non-empty, and a code
	 * must have been sent in this session, before registerWithSms runs.
	 */
	private void checkLoginInput() {
		SharedPrefHelper.putInt(this, "areCode", areaCode);
		if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
			ToastHelper.showToast(mContext, getString(R.string.Input_11_phoneNumber));
			return;
		}

		if (TextUtils.isEmpty(imageCodeEdit.getText().toString().trim())) {
			ToastHelper.showToast(mContext, getString(R.string.tip_verification_code_empty));
			return;
		}

		String authCode = authCodeEdit.getText().toString().trim();
		if (TextUtils.isEmpty(authCode) || !authCodeSent) {
			ToastHelper.showToast(mContext, getString(R.string.please_input_auth_code));
			return;
		}

		if (!authCode.equals(randCode)) {
			Log.d("new", "mAuthCodeStr != mRandCode");
		}
		registerWithSms();
	}

	/**
	 * 登录
	 */
	private void loginByPassword() {
		// Called again from AuthKeyRetryTask once an auth key is accepted. An empty phone is
		// allowed only when a third-party token is present. The request carries device info,
		// loginType 1, any non-zero coordinate and, in cluster mode, the saved cluster area. It
		// goes through smsLoginSecure together with the SMS code and area code.
		SharedPrefHelper.putInt(this, "areCode", areaCode);
		String phone = phoneEdit.getText().toString().trim();

		if (TextUtils.isEmpty(thirdToken) && TextUtils.isEmpty(phone)) {
			Toast.makeText(mContext, getString(R.string.please_input_account), Toast.LENGTH_SHORT).show();
			return;
		}

		// The loading dialog opened here is closed by onPasswordLoginSecureError or
		// onPasswordLoginResult.
		LoadingDialogHelper.showLoading(this);
		HashMap<String, String> params = new HashMap<>();

		Log.e("zx", "login");
		params.put("xmppVersion", "1");

		// 设备信息
		params.put("model", DeviceInfoUtil.getModel());
		params.put("osVersion", DeviceInfoUtil.getOsVersion());
		params.put("serial", DeviceInfoUtil.getSerial(mContext));
		params.put("loginType", "1");
		double latitude = MyApplication.getInstance().getLocator().getLatitude();
		double longitude = MyApplication.getInstance().getLocator().getLongitude();
		// Each coordinate is sent on its own when non-zero, unlike registerBySms, which needs both
		// plus an address.
		if (latitude != 0.0)
			params.put("latitude", String.valueOf(latitude));
		if (longitude != 0.0)
			params.put("longitude", String.valueOf(longitude));

		// The cluster area is read from the key cluster_area and sent only when non-empty.
		if (MyApplication.clusterEnabled) {
			String area = SharedPrefHelper.getString(this, "cluster_area");
			if (!TextUtils.isEmpty(area)) {
				params.put("area", area);
			}
		}

		LoginSecureHelper.smsLoginSecure(this, coreManager, authCodeEdit.getText().toString().trim(), String.valueOf(areaCode), phone, params,
				this::onPasswordLoginSecureError, this::onPasswordLoginResult);
	}

	private void onPasswordLoginSecureError(Throwable t) {
		LoadingDialogHelper.dismissLoading();
		ToastHelper.showToast(this, getString(R.string.tip_login_secure_place_holder, t.getMessage()));
	}

	/**
	 * A non-empty authKey holds the login: a message dialog shows tip_need_auth_login and
	 * AuthKeyRetryTask polls checkAuthLoginUrl every 3 seconds. Otherwise the result goes straight
	 * to onLoginResult.
	 */
	private void onPasswordLoginResult(ObjectResult result) {
		LoadingDialogHelper.dismissLoading();
		if (!Result.checkSuccess(getApplicationContext(), result)) {
			return;
		}
		if (!TextUtils.isEmpty(((LoginRegisterResult) result.getData()).getAuthKey())) {
			LoadingDialogHelper.showMessageDialog(mContext, getString(R.string.tip_need_auth_login));
			startAuthKeyRetry(new AuthKeyRetryTask(((LoginRegisterResult) result.getData()).getAuthKey()));
		} else {
			onLoginResult(result);
		}
	}

	/**
	 * 验证码注册
	 */
	private void registerWithSms() {
		// Builds the same kind of request as registerBySms plus birthday and the country, province
		// and city ids, and adds latitude, longitude and location each on its own. The loading
		// dialog is always shown, and the call goes through secureSmsRegister to
		// onSmsRegisterResult.
		final String phone = phoneEdit.getText().toString().trim();
		Map<String, String> params = new HashMap<>();
		params.put("userType", "0");
		params.put("telephone", phone);
		params.put("password", newRandomPassword());
		params.put("smsCode", authCodeEdit.getText().toString().trim());
		params.put("inviteCode", "");
		params.put("areaCode", prefixView.getText().toString().trim().replace("+", ""));
		params.put("nickname", phone);
		params.put("sex", "1");
		// Birthday is the current time in whole seconds; integer division drops the rest, so 1500
		// ms gives 1.
		params.put("birthday", String.valueOf(TimeUtil.getTimeMillis() / 1000));
		params.put("xmppVersion", "1");
		params.put("countryId", "0");
		params.put("provinceId", "0");
		params.put("cityId", "0");
		params.put("areaId", "0");
		params.put("isSmsRegister", "1"); // 是否使用短信验证注册
		//设备信息：
		params.put("apiVersion", "" + DeviceInfoUtil.getVersionCode(mContext));
		params.put("model", DeviceInfoUtil.getModel());
		params.put("osVersion", DeviceInfoUtil.getOsVersion());
		params.put("serial", DeviceInfoUtil.getSerial(mContext));

		double latitude = MyApplication.getInstance().getLocator().getLatitude();
		double longitude = MyApplication.getInstance().getLocator().getLongitude();
		String address = MyApplication.getInstance().getLocator().getAddress();
		if (latitude != 0.0)
			params.put("latitude", String.valueOf(latitude));
		if (longitude != 0.0)
			params.put("longitude", String.valueOf(longitude));
		if (!TextUtils.isEmpty(address))
			params.put("location", address);

		LoadingDialogHelper.showLoading(this);
		LoginSecureHelper.secureSmsRegister(this, coreManager, thirdToken, thirdTokenType, params,
				this::onSmsRegisterSecureError, r -> onSmsRegisterResult(phone, r)
		);
	}

	/**
	 * Draws 16 bytes from SecureRandom and hex-encodes them into 32 lowercase characters. %02x on
	 * a Byte prints the unsigned two-digit form, so byte -1 becomes "ff" and 10 becomes "0a";
	 * Locale.US keeps the digits ASCII.
	 */
	private static String newRandomPassword() {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format(Locale.US, "%02x", b));
		}
		return sb.toString();
	}

	private void onSmsRegisterSecureError(Throwable t) {
		LoadingDialogHelper.dismissLoading();
		ToastHelper.showToast(this, getString(R.string.tip_login_secure_place_holder, t.getMessage()));
	}

	/**
	 * Same handling as onRegisterResult, but it shows register_success after finishing and
	 * register_error when the server gave no message.
	 */
	private void onSmsRegisterResult(String phone, ObjectResult result) {
		Log.d("new", "newLoginHandler: code校验: " + result.getResultCode());
		LoadingDialogHelper.dismissLoading();

		if (!Result.checkSuccess(getApplicationContext(), result)) {
			if (result == null) {
				AppLog.log("注册失败，result为空");
			} else {
				AppLog.log("注册失败，" + result.toString());
			}
			return;
        }

        if (LoginResultHelper.handleLoginResult(this, coreManager, phone, "", result)) {
            // 注册成功
            MyApplication.getInstance().initPayPassword(((LoginRegisterResult) result.getData()).getUserId(), 0);
            SettingsSaver.save(this, ((LoginRegisterResult) result.getData()).getSettings());
            MyApplication.getInstance().onUserLoggedIn();
            // 下载数据
            DataDownloadActivity.start(mContext, ((LoginRegisterResult) result.getData()).getIsupdate());
            finish();
            ToastHelper.showToastRes(this, R.string.register_success);
		} else {
			if (TextUtils.isEmpty(result.getResultMsg())) {
				ToastHelper.showToastRes(this, R.string.register_error);
			} else {
				ToastHelper.showToast(this, result.getResultMsg());
			}
		}
	}

	private void onLoginResult(ObjectResult<LoginRegisterResult> result) {
		// LoginResultHelper stores the session using the trimmed phone and the password the server
		// returned. On success, the pay password and settings are saved and the user is marked
		// logged in; then either the data download or MainActivity opens before this screen
		// finishes.
		if (LoginResultHelper.handleLoginResult(mContext, coreManager, phoneEdit.getText().toString().trim(), result.getData().getPassword(), result)) {
			// 登录成功
			LoginAuto.Settings settings = result.getData().getSettings();
			MyApplication.getInstance().initPayPassword(result.getData().getUserId(), result.getData().getPayPassword());
			SettingsSaver.save(this, settings);

			MyApplication.getInstance().onUserLoggedIn();

			LoginRegisterResult.Login login = result.getData().getLogin();
			// Data is downloaded when the server has no login record or serial, when the serial
			// differs from this device's, or when serverMode is 3 or 0. Only a matching serial in
			// other modes goes straight to MainActivity.
			if (login == null ||
					login.getSerial() == null ||
					!login.getSerial().equals(DeviceInfoUtil.getSerial(mContext)) ||
					serverMode == 3 ||
					serverMode == 0) {
				// 换了设备或模式为 3/0 时下载数据，否则直接进入主界面
				DataDownloadActivity.start(mContext, result.getData().getIsupdate());
			} else {
				LoginResultHelper.notifyLogin(this);
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			finish();
		} else {
			// Falls back to login_failed when the server gave no message.
			final String msg = TextUtils.isEmpty(result.getResultMsg()) ? getString(R.string.login_failed)
					: result.getResultMsg();
			ToastHelper.showToast(mContext, msg);
		}
	}

	/**
	 * Polls checkAuthLoginUrl with the auth key. Code 101987 closes the dialog and submits again
	 * through loginByPassword. Code 101988 schedules another run in 3 seconds on the task's own
	 * handler. Any other result, or a network error, closes the dialog and stops polling.
	 */
	private class AuthKeyRetryTask implements Runnable {
		private Handler retryHandler = new Handler();
		private int retryCount = 10;
		private String authKey;

		public AuthKeyRetryTask(String authKey) {
			this.authKey = authKey;
		}

		@Override
		public void run() {

			HttpUtils.request()
					.url(coreManager.getConfig().checkAuthLoginUrl)
					.param("authKey", authKey)
					.secure(true, true)
					.execute(new BaseCallback<LoginRegisterResult>(LoginRegisterResult.class) {
						@Override
						public void onResponse(ObjectResult<LoginRegisterResult> result) {
							if (Result.checkError(result, 101987)) {
								LoadingDialogHelper.dismissLoading();
								loginByPassword();
							} else if (Result.checkError(result, 101988)) {
								startAuthKeyRetry(AuthKeyRetryTask.this);
							} else {
								LoadingDialogHelper.dismissLoading();
								if (!TextUtils.isEmpty(result.getResultMsg())) {
									ToastHelper.showToast(mContext, result.getResultMsg());
								} else {
									ToastHelper.showToastRes(mContext, R.string.tip_server_error);
								}
							}
						}

						@Override
						public void onError(Call call, Exception e) {
							LoadingDialogHelper.dismissLoading();
							ToastHelper.showNetworkError(mContext);
						}
					});
		}
	}

	/**
	 * Each poll is delayed 3 * 1000 = 3000 ms after the previous response.
	 */
	private void startAuthKeyRetry(AuthKeyRetryTask authKeyRetryTask) {
		authKeyRetryTask.retryHandler.postDelayed(authKeyRetryTask, 3 * 1000);
	}

	/**
	 * Message 1 shows the remaining seconds, plays CountdownSoundHelper at 30 and reposts itself
	 * every second. Once the count drops below 0 it sends message 2, which restores the send
	 * label, re-enables the button and resets the count to 60. Starting from 60, the button shows
	 * 60 down to 0, 61 ticks in all.
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {

				sendAgainBtn.setText(countdownSeconds + " S");
				if (countdownSeconds == 30) {
					CountdownSoundHelper.play();
				}

				countdownSeconds--;
				if (countdownSeconds < 0) {
					countdownHandler.sendEmptyMessage(2);
				} else {
					countdownHandler.sendEmptyMessageDelayed(1, 1000);
				}
			} else if (msg.what == 2) {
				sendAgainBtn.setText(getString(R.string.send));
				sendAgainBtn.setEnabled(true);
				countdownSeconds = 60;
			}
		}
	};
	/**
	 * Starts at 60 and is reset to 60 by message 2, so each send begins a full countdown.
	 */
	private int countdownSeconds = 60;

	/**
	 * Returns true when the input must be rejected: privacy is not agreed, or PhoneValidator
	 * rejects the phone under the privateDomain rule.
	 */
	private boolean checkInputValid(String phone, String password) {
		if (!privacyAgreed) {
			ToastHelper.showToastRes(mContext, R.string.tip_privacy_not_agree);
			return true;
		}
		if (!PhoneValidator.isValidPhone(this, phone, coreManager.getConfig().privateDomain)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 10102 and 11101 are forwarded to the Tencent SDK with QQLoginHelper's listener. 11123 is
		// the area-code picker: only resultCode 110 carries a value, read from MOBILE_PREFIX with
		// 86 as default and shown as "+" plus the code.
		switch (requestCode) {
			case 10102:
			case 11101:
				Tencent.onActivityResultData(requestCode, resultCode, data, QQLoginHelper.getLoginListener(mContext));
				break;
			case 11123:
				if (resultCode != 110) {
					return;
				}
				areaCode = data.getIntExtra("MOBILE_PREFIX", 86);
				prefixView.setText("+" + areaCode);
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on the main thread; any MessageLogin event closes this screen.
	 */
	@Subscribe(threadMode = ThreadMode.MainThread)
	public void onMessageLogin(MessageLogin eventLogin) {
		finish();
	}

	// 未同意隐私协议时显示弹框
	private void showPrivacyDialog() {
		// The custom layout is set on the window after show(), so it replaces the AlertDialog's
		// own content. Cancelling is disabled, so only the two buttons close it.
		final AlertDialog privacyDialog = new AlertDialog.Builder(this).create();
		privacyDialog.show();
		privacyDialog.setCancelable(false);
		Window window = privacyDialog.getWindow();
		if (window != null) {
			window.setContentView(R.layout.activity_privacy);
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			// Flags are replaced, not added to, leaving only FLAG_DIM_BEHIND, with the background
			// dimmed to half.
			lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			lp.dimAmount = 0.5f;
			window.setAttributes(lp);

			final TextView content = window.findViewById(R.id.tv_1);
			TextView cancel = window.findViewById(R.id.tv_cancel_new);
			TextView agree = window.findViewById(R.id.tv_agree_new);
			cancel.setOnClickListener(this::onPrivacyCancel);
			agree.setOnClickListener(v -> onPrivacyAgree(privacyDialog, v));

			// linkLength is the span length from each 《. 6 covers 《用户协议》 or 《隐私政策》, and 16 covers
			// 《User Agreement》 or 《Privacy Policy》, 14 characters plus two brackets.
			int linkLength = 0;
			String privacyMsg;
			// Chinese locales get the Chinese title, buttons and text; every other language gets
			// the English version.
			if (Locale.getDefault().getLanguage().startsWith("zh")) {
				linkLength = 6;    // 《用户协议》的长度
				TextView title = window.findViewById(R.id.tv_title_new);
				title.setText("服务协议与隐私政策");
				cancel.setText("暂不使用");
				agree.setText("同意并继续");
				privacyMsg = "感谢您选择示例通讯APP!我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《用户协议》和《隐私政策》内的所有条款，尤其是:" +
						"1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款; 2. 约定我们的限制责任、免责条款; 3.其他以颜色或加粗进行标识的重要条款。" +
						"您点击\"同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击\"同意并继续”，开始使用我们的产品和服务!";
			} else {
				linkLength = 16;
				TextView title = window.findViewById(R.id.tv_title_new);
				title.setText("User Agreement And Privacy Policy");
				cancel.setText("Cancel");
				agree.setText("Agree");
				privacyMsg = "Thank you for choosing Example Messenger APP! We attach great importance to your personal information and privacy protection. In order to better protect your personal rights, " +
						"before you use our products, Please carefully read all terms in the 《User Agreement》 and 《Privacy Policy》, In particular: 1. We collect/save/use/provide/protect your personal information" +
						" and other rules and terms, as well as your user rights and other terms; 2. Agreement on our limited liability and exemption clauses; 3. Other important clauses marked in color or bold. The behavior of " +
						"You click\"Agree and Continue means that you have read and agreed to all the contents of the above agreement. If you agree to the content of the above agreement, please click \"Agree and Continue " +
						"to start using our products and services!";
			}
			content.setText(privacyMsg);

			SpannableStringBuilder style = new SpannableStringBuilder();
			style.append(privacyMsg);

			// 设置可点击的协议链接
			int start = privacyMsg.indexOf("《");
			// The first 《 starts the user agreement link and the last 《 starts the privacy policy
			// link; each text contains exactly two.
			style.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					PrivacyAgreeActivity.openUserAgreement(getApplicationContext());
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					// Keeps the link styling of ClickableSpan but removes the underline.
					ds.setUnderlineText(false);
				}
			}, start, start + linkLength, 0);

			start = privacyMsg.lastIndexOf("《");
			style.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					PrivacyAgreeActivity.openPrivacyPolicy(getApplicationContext());
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(false);
				}
			}, start, start + linkLength, 0);

			// LinkMovementMethod is needed for the ClickableSpans to receive taps; the spanned
			// text then replaces the plain text set earlier.
			content.setMovementMethod(LinkMovementMethod.getInstance());
			content.setText(style, TextView.BufferType.SPANNABLE);
		}
	}

	/**
	 * Declining closes the login screen; the key stays unset, so the dialog shows again next time.
	 */
	private void onPrivacyCancel(View view) {
		finish();
	}

	/**
	 * Writes true under the same per-model key that onCreate reads, then closes the dialog.
	 */
	private void onPrivacyAgree(AlertDialog privacyDialog, View view) {
		SharedPrefHelper.putBoolean(getApplicationContext(), "app_privacy_" +
				DeviceInfoUtil.getModel(), true);
		privacyDialog.cancel();
	}

}
