/*
 * Wraps the ALML licensing client so that native code can ask whether this app's license is valid,
 * and it receives the answer through the native OnLVLResult method. Init creates and binds the
 * client on the UI thread and then marks the plugin initialised. checkLicense binds again if
 * needed and asks the client to authorise the package. The callback turns each client result code
 * into one of the LICENSE_ constants, then either shows a blocking dialog whose OK button reports
 * the result or posts the result after a delay. A success code is accepted only after
 * verifyLicense checks the signature against the public key, the signed date and the seed.
 */
package com.norrino.aulvl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AULVLPlugin {
	protected static final String LogTag = "ALML_Plugin";
	private Context mContext;
	private ALMLClient mAlmlClient;
	/**
	 * Holds bind()'s return value, which is true only when the client returned 0 from bind; unbind
	 * resets it.
	 */
	private boolean isBinded = false;
	/**
	 * Becomes true at the end of Init's UI-thread task even if creating or binding the client
	 * threw, so checkLicense can tell that Init has finished.
	 */
	private boolean isInited = false;
	/**
	 * Bound to the looper of the thread that constructs the plugin, so MainThreadCallback runs
	 * OnLVLResult on that thread.
	 */
	Handler mHandler = new Handler();

	/** not available (au Market request failed);
	 */
	private boolean notAvailable = false;
	
	private boolean testfake = false;
    // <Check Result Codes>
	public static final int LICENSE_UNKNOWN =-1;
	public static final int LICENSE_OK = 0;
	public static final int LICENSE_TRYAGAIN = 1;
	public static final int LICENSE_FAILED = 2;
	
	/**
	 * The shared plugin, created by getInstance and cleared by dispose.
	 */
	private static AULVLPlugin mInstance = null;
	
	AlertDialog alert;
	/**
	 * Set before the dialog is built and cleared only by its OK button, so at most one dialog is
	 * queued or open at a time.
	 */
	boolean alertIsShowing = false;
	
	/**
	 * Reports a result without a dialog by posting OnLVLResult 500 ms later on mHandler's thread,
	 * instead of calling it inside the client callback.
	 */
	void MainThreadCallback(final int resultcode, final String msg)
	{
		mHandler.postDelayed(new Runnable() {
			public void run() {
				OnLVLResult(resultcode, msg);
			}
		}, 500);
	}

	/**
	 * Builds a non-cancelable dialog on the UI thread. Its OK button dismisses the dialog, starts
	 * intent if one was given, and then reports returnCode. While a dialog is showing, later calls
	 * are only logged and dropped, together with their result codes. mContext must be an Activity;
	 * otherwise the cast throws and the exception is only logged.
	 */
	void ShowAlert(final String message, final int returnCode, final Intent intent)
	{
		try
		{
			Log.i(LogTag, "ShowAlert ");
			final String buttonTitle = mContext.getResources().getString(android.R.string.ok);
			if(alertIsShowing == false)
			{
				alertIsShowing = true;
				((Activity)mContext).runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setMessage(message)
								.setCancelable(false)
								.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Log.i(LogTag, "shouldShowAlert = false");
										if (alert != null) {
											alert.dismiss();
										}
										alertIsShowing = false;
										if (intent != null) {
											mContext.startActivity(intent);
										}
										if(returnCode != -1) {
											OnLVLResult(returnCode, message);
										}
									}
								});
						alert = builder.create();
						alert.show();
						Log.i(LogTag, "Show dialog with ok.");
					}
				});			
			}
			else
			{
				Log.i(LogTag, "Showing other alert !");
			}
		}
		catch(Exception e)
		{
			Log.e(LogTag, e.getStackTrace() + " " + e.getMessage());
		}
	}
	
	/**
	 * Unbinds if bound and drops the singleton, so the next getInstance builds a new plugin.
	 */
	public void dispose()
	{
		if (isBinded)
		{
			unbind();
		}
		mInstance = null;
	}
	
	/**
	 * Creates the shared plugin lazily. The context is used only on the first call; later calls
	 * return the existing instance whatever context they pass.
	 */
	public static AULVLPlugin getInstance(Context context)
	{
		if(mInstance == null)
		{
			mInstance = new AULVLPlugin(context);
		}
		return mInstance;
	}

    /**
     * @param ac Activity used to control GUI(e.g. message box)
     */
	public AULVLPlugin(Context ac)
	{
		mContext = ac;
	}

	/**
	 * Returns true only when the client's bind returns 0. Each nonzero code shows a dialog that
	 * reports LICENSE_FAILED on OK. Codes -1 and -2 also set notAvailable, and -1 attaches a view
	 * intent so that OK opens the fixed URL.
	 */
	public boolean bind() {
		boolean ret = false;
		// Before Init has created the client, this returns false without a dialog. After Init has
		// run, a null client means creating it failed, so a failure dialog is shown.
		if (mAlmlClient == null) {
			// not initialized
			if (isInited) {
				ShowAlert("auスマートパス会員認証に失敗しました。", LICENSE_FAILED, null);
			}
		} else {
			int result = mAlmlClient.bind(mContext);
			switch (result) {
			case 0: // bind OK
				ret = true;
				break;
			case -1: // ALML_MARKET_APP_NOTHING
				notAvailable = true;
				Log.e(LogTag, "ALML_MARKET_APP_NOTHING");
				String url = "http://img.au-market.com/update_info/";
				Intent _track = new Intent(Intent.ACTION_VIEW);
				_track.setData( Uri.parse(url) );
				ShowAlert("au Marketアプリがインストールされていないか、無効になっています。 ダウンロードに進みます。(ALB-1)", LICENSE_FAILED, _track);
				break;
			case -2: // ALML_PERMISSION_ERROR
				notAvailable = true;
				Log.e(LogTag, "ALML_PERMISSION_ERROR");
				ShowAlert("システムエラー(ALB-2)", LICENSE_FAILED, null);
				break;
			case -99: // ALML_APPLICATION_ERROR
				Log.e(LogTag, "ALML_APPLICATION_ERROR");
				ShowAlert("システムエラー(ALB-99)", LICENSE_FAILED, null);
				break;
			default:
				Log.e(LogTag, "unknown result(" + result + ")");
				ShowAlert("システムエラー(ALB-99)", LICENSE_FAILED, null);
				break;
			}
		}
		return ret;
	}

	/**
	 * Does nothing while the client is null, and isBinded keeps its value in that case.
	 */
	public void unbind() {
		if (mAlmlClient != null) {
			mAlmlClient.unbind();
			isBinded = false;
		}
	}
	
	/**
	 * Must run before checkLicense. It stores the context and key and sets the seed default to the
	 * package name. It then creates, binds and clears the client on the UI thread. If Init is
	 * called off the UI thread that task runs later, so a checkLicense called straight after Init
	 * can still get LICENSE_TRYAGAIN.
	 */
	public void Init(final Context activity, String thePublicKey)
	{
		// Fetch initialize parameter
		mContext = activity;
		mPublicKey = thePublicKey;
		
		mSeed = activity.getPackageName();
		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				try {
					mAlmlClient = new ALMLClient();
					Log.i(LogTag, "Bind");
					isBinded = bind();
					Log.i(LogTag, "Clear cache");
					// Clears the client's cache right after binding, as checkLicense also does
					// after a late bind.
					mAlmlClient.clearCache(mContext);
				} catch (Exception e) {
					notAvailable = true;
					Log.e(LogTag, "au Market initialization failed");
				}
				isInited = true;
			}
		});
	}
	public void setPublicKey(String newKey)
	{
		mPublicKey = newKey;
	}
	public void setCacheTime(long newTime)
	{
		mCacheTime = newTime;
	}
	/**
	 * Requires Init to have created the client first.
	 */
	public void clearCache()
	{
		mAlmlClient.clearCache(mContext);
	}
	/**
	 * Replaces the package-name default; verifyLicense expects the decrypted signature to end with
	 * this value.
	 */
	public void setSeed(String newSeed)
	{
		mSeed = newSeed;
	}
	/**
	 * Base64 text of an X.509-encoded RSA public key, decoded again on every verifyLicense call.
	 */
	private String mPublicKey = "";
	/**
	 *  The seed value for internal process.<br>
	 */
	private String mSeed;
	/**
	 *  The time which to refer an api cache(in second unit).
	 *  If it is 0 or less, the license is requested without a cache time.<br>
	 */
	private long mCacheTime = 24 * 3600;//field; usually 86400(24H)

	/**
	 *  start licensing procedure
	 */
	public void checkLicense() {
		Log.i(LogTag, "checkLicense");
		// Reported synchronously, not through MainThreadCallback, so the native result arrives
		// before checkLicense returns.
		if (!isInited) {
			Log.i(LogTag, "Not inited");
			OnLVLResult(LICENSE_TRYAGAIN, "");
			return;
		}
		// A failed bind at Init, or an unbind in the callback (codes -5, -6 and -98), leaves
		// isBinded false, so the next check tries to bind first.
		if(!isBinded) {
			Log.i(LogTag, "Not binded. try to bind");
			isBinded = bind();
			if (isBinded) {
				Log.i(LogTag, "Binded. Clear cache");
				mAlmlClient.clearCache(mContext);
			}
		}

		if (!isBinded) {
			Log.i(LogTag, "Could not bind.");
			ShowAlert("システムエラー(ALB-99)", LICENSE_FAILED, null);
		} else {
			// With the default of 86400 seconds the client may use a cached result up to a day
			// old. A value of 0 or less selects the overload that takes no cache time.
			if (mCacheTime > 0) { // use the cache time
				mAlmlClient.authorizeLicense(mContext.getPackageName(),
						authorizeCallback, mCacheTime, mSeed);
			} else {
				mAlmlClient.authorizeLicense(mContext.getPackageName(),
						authorizeCallback, mSeed);
			}
		}
	}
	
	/**
	 * Maps each client result to a LICENSE_ code and an optional message. A non-null message goes
	 * to a dialog that reports the code on OK, unless showDialog is false. Otherwise the code is
	 * posted after 500 ms with an empty message. Codes -6, -8, -9, -40 and -93 keep the
	 * LICENSE_TRYAGAIN default, and any code not listed becomes LICENSE_FAILED.
	 */
	ALMLClient.IALMLClientCallback authorizeCallback = new ALMLClient.IALMLClientCallback() {
		@Override
		public void onAuthorizeLicenseResult(int resultCode, String signature,
				String signedDate, Map<String, Object> extra) {

			int resultcode = LICENSE_TRYAGAIN; // try again different procedure
												// from FAILED
			String msg = null;
			
			String log = null;
			// show dialog from the original apk, the same action with lvl
			boolean showDialog = true;
			// final
			Intent intent = null;
			switch (resultCode) {
			// ---------- NG
			case -1: // ALML_CONNECT_ERROR
				log = "ALML_CONNECT_ERROR";
				msg = "ネットワークに接続できないため、auスマートパス会員認証に失敗しました。\n通信可能な状態で再度お試しください。(AL " + resultCode + ")";
				resultcode = LICENSE_TRYAGAIN;
				break;
			case -2: // ALML_SERVER_ERROR
				log = "ALML_SERVER_ERROR";
				msg = "アプリケーションを終了します。(AL " + resultCode + ")";
				resultcode = LICENSE_FAILED;
				break;
			case -3: // ALML_SERVER_MAINTENANCE
				log = "ALML_SERVER_MAINTENANCE";
				msg = "アプリケーションを終了します。(AL " + resultCode + ")";
				resultcode = LICENSE_FAILED;
				break;
			case -4: // ALML_AUTH_ERROR
			{
				log = "ALML_AUTH_ERROR";
				msg = "アプリケーションを終了します。(AL " + resultCode + ")";
				resultcode = LICENSE_FAILED;
				break;
			}
			case -9: // ALML_CAPTCHA_ERROR
				log = "ALML_CAPTCHA_ERROR";
				msg = "アプリケーションを終了します。(AL " + resultCode + ")";
				break;
			case -99: // ALML_APPLICATION_ERROR
			{
				log = "ALML_APPLICATION_ERROR";
				msg = "auスマートパス会員認証に失敗しました。 しばらくお待ちいただき再度お試しください。(AL " + resultCode + ")";
				resultcode = LICENSE_FAILED;
				break;
			}
			case -8: // ALML_INPUT_ERROR
				log = "ALML_INPUT_ERROR";
				msg = "アプリケーションが最新のバージョンかご確認ください。(AL " + resultCode + ")";
				break;
			case -6: // ALML_NEED_VERSION_UP
			{
				AULVLPlugin.this.unbind();
				log = "ALML_NEED_VERSION_UP";
				msg = "アプリケーションを終了します。(AL " + resultCode + ")";
				break;
			}
			case -5: // ALML_UPDATING
				// no message
				showDialog = false;
				AULVLPlugin.this.unbind();
				log = "ALML_UPDATING";
				break;
			case -93: // ALML_DISABLED_AUIDSETTING
			{
				log = "ALML_DISABLED_AUIDSETTING";
				msg = "au IDの認証に失敗しました。 au ID設定アプリが有効かご確認ください。(AL " + resultCode + ")";
				// The Intent supplied by the client under "intent" is started by the dialog's OK
				// button before the result is reported.
				intent = (Intent) extra.get("intent");
				break;
			}
			case -7: // ALML_ILLEGAL_ACCESS
			{
				log = "ALML_ILLEGAL_ACCESS";
				msg = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL " + resultCode + ")";
				resultcode = LICENSE_FAILED;
				break;
			}
			case -98: // ALML_MARKET_APP_DISCONNECT
			{
				AULVLPlugin.this.unbind();
				// Because showDialog is false, the message is never shown; native code receives
				// LICENSE_TRYAGAIN with an empty string after the delay.
				showDialog = false;
				log = "ALML_MARKET_APP_DISCONNECT";
				msg = "auスマートパス会員認証に失敗しました。しばらくお待ちいただき再度お試しください。(AL " + resultCode + ")";
				resultcode = LICENSE_TRYAGAIN;
				break;
			}
			case -40: // ALML_AUONE_TOKEN_NOT_SETUP
			{
				log = "ALML_AUONE_TOKEN_NOT_SETUP";
				msg = "アプリケーションを終了します。(AL " + resultCode + ")";
				break;
			}
			// ---------- OK
			case 0:
			{
				// verify license..
				boolean ret = verifyLicense(signature, signedDate);
				// A signature that fails verification ends here with a dialog that reports
				// LICENSE_FAILED. The shared block below is skipped because resultCode is 0.
				if (ret == false) {
					Log.i(LogTag, "license check:NG \n[decode error]");
					ShowAlert("auスマートパス会員認証に失敗しました。(AL -99)", LICENSE_FAILED, null);
					break;
				}
				
				if (extra == null) {
					resultcode = LICENSE_FAILED;
					msg = "auスマートパス会員認証に失敗しました。(AL -99)";
					ShowAlert(msg, resultcode, null);
					break;
				}
				// ---------- reference apass extra enum
				// without apassStatus the result stays LICENSE_TRYAGAIN
				if (extra.containsKey("apassStatus")) {
					// The value is parsed from its string form, so it must be the text of an
					// integer.
					int apassStatus = Integer.parseInt(extra.get("apassStatus").toString());

					switch (apassStatus) {
					case 1: // ALML_APASS_STATUS_OK
						resultcode = LICENSE_OK;
						break;

					case -1: // ALML_APASS_STATUS_ERROR
						log = "apassStatus: [ALML_APASS_STATUS_ERROR(" + apassStatus + ")]";
						resultcode = LICENSE_FAILED;
						msg = "auスマートパス会員認証に失敗しました。(AL " + apassStatus + ")";
						break;

					case 2: // ALML_APASS_STATUS_NOT_JOINED
						log = "apassStatus: [ALML_APASS_STATUS_NOT_JOINED(" + apassStatus + ")]";
						resultcode = LICENSE_FAILED;
						msg = "auスマートパス会員認証に失敗しました。(AL " + apassStatus + ")";
						break;

					case 0: // ALML_APASS_STATUS_NOT_APASS_APPLI
						log = "apassStatus: [ALML_APASS_STATUS_NOT_APASS_APPLI(" + apassStatus + ")]";
						resultcode = LICENSE_FAILED;
						msg = "auスマートパス会員認証に失敗しました。(AL " + apassStatus + ")";
						break;

					default:
						log = "apassStatus: [unknown result(" + apassStatus + ")]";
						resultcode = LICENSE_FAILED;
						msg = "auスマートパス会員認証に失敗しました。(AL -99)";
						break;
					}
				}
				// msg stays null for status 1 and for a missing status, so those post LICENSE_OK
				// or LICENSE_TRYAGAIN after the delay; every other status shows a dialog.
				if (msg != null) {
					ShowAlert(msg, resultcode, intent);
				} else {
					MainThreadCallback(resultcode, "");
				}
				break;
			}
			
			default:
				resultcode = LICENSE_FAILED;
				log = "unknown result(" + resultCode + ")";
				msg = "auスマートパス会員認証に失敗しました。しばらくお待ちいただき再度お試しください。(AL " + resultCode + ")";
				break;
			}
			// Code 0 was fully handled inside its case, so this block serves only the error codes.
			if (resultCode != 0) {
				Log.i(LogTag, log);
				if(showDialog == true && msg != null)
				{
					// show dialog
					ShowAlert(msg, resultcode, intent);
				}
				else
				{
					MainThreadCallback(resultcode, "");
				}
			}
		}
	};
	
	// ----------
	// Decode
	// ----------
	// Verify license
	private boolean verifyLicense(String signature, String signedDate) {
		// Returns true only if the signature, decrypted with the public key, equals signedDate
		// followed by mSeed. Each failure is logged and returns false.
		boolean ret = false;

		if (signature == null) {
			Log.i(AULVLPlugin.LogTag, "license check:NG \n[license null]");
		} else {

			PublicKey publicKey = decodePublicKey();
			if (publicKey == null) {
				Log.i(AULVLPlugin.LogTag, "license check:NG \n[publickey decode error]");
			} else {
				byte[] signdata = Base64.decode(signature, 2);

				// create cipher
				Cipher cipher = null;
				try {
					// Decrypting with the public key undoes an RSA private-key operation made with
					// PKCS#1 v1.5 padding. The padding must match, or doFinal throws
					// BadPaddingException.
					cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				} catch (NoSuchAlgorithmException e) {
					Log.i(AULVLPlugin.LogTag, "license check:NG \n [cipher error (NoSuchAlgorithmException)]");
					return ret;
				} catch (NoSuchPaddingException e) {
					Log.i(AULVLPlugin.LogTag, "license check:NG \n [cipher error (NoSuchPaddingException)]");
					return ret;
				}
				try {
					cipher.init(Cipher.DECRYPT_MODE, publicKey);
				} catch (InvalidKeyException e) {
					Log.i(AULVLPlugin.LogTag, "license check:NG \n [cipher error (InvalidKeyException)]");
					return ret;
				}

				// verification
				byte[] license = null;
				try {
					license = cipher.doFinal(signdata);
				} catch (IllegalBlockSizeException e) {
					Log.i(AULVLPlugin.LogTag, "license check:NG \n [cipher error (IllegalBlockSizeException)]");
					return ret;
				} catch (BadPaddingException e) {
					Log.i(AULVLPlugin.LogTag, "license check:NG \n [cipher error (BadPaddingException)]");
					return ret;
				}

				// The decrypted bytes are decoded with the platform's default charset.
				String tgtString = new String(license);
				Log.i(AULVLPlugin.LogTag, "  decoded license:[" + tgtString + "]");
				Log.i(AULVLPlugin.LogTag, "  createTime:[" + signedDate + "]");
				// Example: if signedDate is "D" and mSeed is "com.example.app", the decrypted text
				// must be exactly "Dcom.example.app".
				if (tgtString.equals(signedDate + mSeed) == true) {
					Log.i(AULVLPlugin.LogTag, "license check:OK");
					ret = true;
				} else {
					Log.i(AULVLPlugin.LogTag, "license check:NG \n[not equal("
							+ tgtString + ")]");
				}
			}
		}
		return ret;
	}

	// decode public key
	private PublicKey decodePublicKey() {
		// Returns null when the bytes cannot be parsed as an X.509 RSA public key, and
		// verifyLicense treats null as a failed check.
		PublicKey publicKey = null;

		byte[] publicBytes = Base64.decode(mPublicKey, 2);

		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
			publicKey = keyFactory.generatePublic(keySpec);

		} catch (NoSuchAlgorithmException e) {
		} catch (InvalidKeySpecException e) {
		}
		return publicKey;
	}
	
	/**
	 * Implemented in native code through JNI. It receives each result, with an empty message
	 * unless the result comes from a dialog's OK button.
	 */
	native void OnLVLResult(int resultcode, String msg);
}
