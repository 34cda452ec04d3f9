/*
 * Bridges a Unity game to the Google Play in-app billing v3 service. Init binds the service, and
 * once the connection callback confirms support it marks setup done and restores owned items.
 * Detail queries, purchases and restores each run the remote call on a new thread, then post the
 * result back on the UI thread as a Runnable that calls UnitySendMessage on the game object and
 * function set through the Set...Callback methods. A purchase launches the Play buy intent with a
 * random request code mapped to its SKU, and the host activity must pass the result to
 * processActivityResult, which verifies, consumes or records the purchase. Consumable SKUs
 * registered with setItemsConsumable are consumed on purchase and on restore, while auto-renewing
 * subscriptions are tracked in a set that later purchases read to choose between a plain buy and a
 * replacement.
 */
package com.norrino.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageItemInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.example.android.trivialdrivesample.util.Security;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (v3 service) bridge for Unity.
 * Results are delivered to Unity through UnitySendMessage as space-separated lists,
 * each list prefixed with its word count.
 */
public class GooglePlayBilling {
	/**
	 * Singleton slot filled lazily by getInstance and cleared by dispose.
	 */
	static GooglePlayBilling instance = null;

	Context mContext;

	/**
	 * Set only after the connection callback confirms v3 in-app support; worker threads bail out
	 * while it is false, and a disconnect resets it.
	 */
	protected boolean mSetupDone = false;

	/**
	 * SKUs whose purchase data reported autoRenewing. A subscription restore rebuilds it
	 * wholesale, processActivityResult patches it, and when it is non-empty purchaseItem sends a
	 * different subscription down the replace path.
	 */
	private Set<String> renewableSubscriptions = new HashSet<String>();
	/**
	 * Subscriptions replaced by the purchase in flight. purchaseItem refills it, and
	 * processActivityResult removes these from the renewable set when the new purchase
	 * auto-renews.
	 */
	private List<String> itemsToRemove = new ArrayList<String>();
	/**
	 * Both flags are set by the connection callback from the isBillingSupported probes and stay
	 * false if setup fails early.
	 */
	public boolean areSubscriptionsEnabled = false;
	public boolean areSubscriptionReplacesEnabled = false;

	IInAppBillingService mService;

	ServiceConnection mServiceConn;
	/**
	 * True only if bindService accepted the request, so dispose unbinds only what was bound.
	 */
	boolean mBound = false;

	/**
	 * Private, so getInstance is the way in; it also reassigns the static requestCodes map, which
	 * drops codes still pending from an earlier instance.
	 */
	private GooglePlayBilling() {
		requestCodes = new SparseArray<String>();
		consumableItems = new ArrayList<String>();
	
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.e("VitoBilling", "Billing service disconnected.");
				// Clearing the binder and the setup flag makes later queries, purchases and
				// restores stop at their not-ready checks until the service connects again.
				mService = null;
				mSetupDone = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				Log.i("VitoBilling", "Billing service connected.");
				try {
					mService = IInAppBillingService.Stub.asInterface(service);

					String packageName = mContext.getPackageName();

					try {

						Log.i("VitoBilling", "Checking for in-app billing 3 support.");

						// check for in-app billing v3 support
						int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
						// Without v3 in-app support, setup stays unfinished and every later
						// operation reports not ready.
						if (response != BILLING_RESPONSE_RESULT_OK) {
							Log.e("VitoBilling", "Error checking for billing v3 support.");
							return;
						}
						Log.i("VitoBilling", "In-app billing version 3 supported.");
						
						// Subscription support is optional. Failure only leaves
						// areSubscriptionsEnabled false, which stops restoreItems() from querying
						// subscriptions.
						int responseSubs = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
						if (responseSubs != BILLING_RESPONSE_RESULT_OK) {
							Log.e("VitoBilling", "Error checking for billing v3 support subscriptions.");
						}
						else {
							areSubscriptionsEnabled = true;
						}
						
						// Version 5 is probed because getBuyIntentToReplaceSkus is called with
						// version 5. Without it, buying a second subscription is refused with
						// UNITY_RESULT_ANOTHER_SUB_ACTIVE.
						int responseSubReplace = mService.isBillingSupported(5, packageName, ITEM_TYPE_SUBS);
						if (responseSubReplace != BILLING_RESPONSE_RESULT_OK) {
							Log.e("VitoBilling", "Error checking for billing v5 support subscription replacement.");
						}
						else {
							areSubscriptionReplacesEnabled = true;
						}



						// Order matters here: restoreItems reads areSubscriptionsEnabled and its
						// threads check mSetupDone, so both must be set before this restore runs.
						mSetupDone = true;
                        restoreItems();


					} catch (RemoteException e) {
						Log.e("VitoBilling", "RemoteException while setting up in-app billing.");
						e.printStackTrace();
						return;
					}

					Log.i("VitoBilling", "Setup successful.");
				} catch (Exception e) {
					Log.e("VitoBilling", "Exception while setting up in-app billing.");
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * Unity game object and method names for the three result senders; each pair is filled by its
	 * Set...Callback method.
	 */
	private String productDetailsCallbackGameObject;
	private String productDetailsCallbackFunction;
	private String productPurchaseCallbackGameObject;
	private String productPurchaseCallbackFunction;
	private String productRestoreCallbackGameObject;
	private String productRestoreCallbackFunction;

	/**
	 * Passed as the key argument to Security.verifyPurchase. Init sets it, and queries, purchases
	 * and restores return early while it is null.
	 */
	String mSignatureBase64;


	/**
	 * Must run before other operations, since until mContext and mSignatureBase64 are set they
	 * return at once. Binding is asynchronous, so readiness is signalled later by the connection
	 * callback, not by this method.
	 */
	public void Init(Context context, String signatureBase64) {
		mContext = context;
		mSignatureBase64 = signatureBase64;
		
		try {
			// First tries the action restricted to the Play Store package, and falls back to the
			// unrestricted action only if nothing resolves.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
				mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
			} else {
				Log.e("VitoBilling", "no service available to handle explicit Intent");
								
				Intent serviceIntentImplicit = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	
				
				// Logs every component that resolves the unrestricted intent, as activity or
				// service, to show why the restricted lookup found nothing.
				List<ResolveInfo> list = mContext.getPackageManager().queryIntentServices(serviceIntentImplicit, 0);
				for (int i = 0; i < list.size(); i++) {
					PackageItemInfo pinfo = list.get(i).activityInfo;
					if (pinfo != null) {
						Log.e("VitoBilling", String.format("activity %d name: %s  packagename: %s", i, pinfo.name, pinfo.packageName));
					}
					
					pinfo = list.get(i).serviceInfo;
					if (pinfo != null) {
						Log.e("VitoBilling", String.format("service %d name: %s  packagename: %s", i, pinfo.name, pinfo.packageName));
					}
				}
				
				
				if (!mContext.getPackageManager().queryIntentServices(serviceIntentImplicit, 0).isEmpty()) {
					mBound = mContext.bindService(serviceIntentImplicit, mServiceConn, Context.BIND_AUTO_CREATE);
				} else {
					Log.e("VitoBilling", "no service available to handle that Intent");				
				}			
			}
		} catch (Exception e) {
			// A failure here leaves mBound and mSetupDone false, so later calls report not ready.
			Log.e("VitoBilling", "billing initialization failed");
		}
	}

	public static GooglePlayBilling getInstance() {
		if (instance == null) {
			instance = new GooglePlayBilling();
		}
		return instance;
	}

	/**
	 * After this, getInstance builds a fresh object that needs Init again.
	 */
	public void dispose() {
		if (mBound) {
			mContext.unbindService(mServiceConn);
		}
		instance = null;
	}

	public boolean getReady() {
		return mSetupDone;
	}

	/**
	 * Returns a new array built from the current set; a subscription restore may swap the set
	 * itself at any time.
	 */
	public Object[] getRenewableItems() {
		return renewableSubscriptions.toArray(new String[renewableSubscriptions.size()]);
	}

	/**
	 * SKUs that purchase and restore consume instead of keeping; filled only by
	 * setItemsConsumable.
	 */
	private ArrayList<String> consumableItems;

	/**
	 * Takes a space-separated list, e.g. "coins_100 coins_500" adds two entries. Repeated calls
	 * append, and lookups use contains, so a duplicate only adds an entry.
	 */
	public void setItemsConsumable(String items) {
		ArrayList<String> itemsList = new ArrayList<String>(Arrays.asList(items.split(" ")));
		consumableItems.addAll(itemsList);
	}

	public void queryDetailsForItem(String items) {
		queryDetailsForItem(items, ITEM_TYPE_INAPP);
	}
	
	public void queryDetailsForSubscription(String items) {
		queryDetailsForItem(items, ITEM_TYPE_SUBS);
	}
	

	/**
	 * Splits the space-separated list and starts one thread per batch of at most 20 SKUs; e.g. 45
	 * SKUs give threads for 20, 20 and 5. Each detail in a response is sent to Unity separately,
	 * so results from different batches arrive in no fixed order.
	 */
	public void queryDetailsForItem(final String items, final String itemType) {
		if (mContext == null || mSignatureBase64 == null) {
			return;
		}

		Log.i("VitoBilling", "queryDetailsForItem " + items);
		final ArrayList<String> itemsList = new ArrayList<String>(Arrays.asList(items.split(" ")));

		// query in batches of at most 20 SKUs
		while (itemsList.size()>0) {
			final ArrayList<String> itemsShortList = new ArrayList<String>();
			// Copies the first min(20, remaining) SKUs, then removes as many from the front, so
			// the outer loop shrinks toward empty.
			for (int i=0; i < Math.min(20, itemsList.size()); i++) {
				itemsShortList.add(itemsList.get(i));
			}
			
			for (int i=0; i< itemsShortList.size(); i++) {
				itemsList.remove(0);
			}		



			// Each thread captures its own bundle and list, so later iterations cannot alter a
			// batch already handed off.
			final Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", itemsShortList);

			Thread queryThread = new Thread("querySKUThread") {
				@Override
				public void run() {

					// Checked inside the thread, so a query issued before the service connects is
					// dropped, not retried.
					if (!mSetupDone) {
						Log.e("VitoBilling", "not ready");
						return;
					}

					try {
						if (mService == null) {
							Log.e("VitoBilling", "mService == null");
						}

						if (mContext == null) {
							Log.e("VitoBilling", "mContext == null");
						}

						Log.i("VitoBilling", "getSkuDetails " + mContext.getPackageName());
						Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);

						if (skuDetails == null) {
							Log.e("VitoBilling", "skuDetails == null");
						}

						// A non-OK response sends nothing to Unity for this batch.
						int response = skuDetails.getInt("RESPONSE_CODE");
						if (response == BILLING_RESPONSE_RESULT_OK) {
							ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

							if (responseList == null) {
								Log.e("VitoBilling", "responseList == null");
							}

							if (responseList.size() == 0) {
								Log.i("VitoBilling", "responseList is empty");
							}

							for (String thisResponse : responseList) {
								if (thisResponse == null) {
									Log.e("VitoBilling", "thisResponse == null");
								}

								String sku = null;
								String price = null;
								String priceValue = null;
								try {
									JSONObject object = new JSONObject(thisResponse);
									sku = object.getString("productId");
									price = object.getString("price");
									String priceMicros = object.getString("price_amount_micros");
									// price_amount_micros holds the price times one million, so
									// "1990000" becomes 1.99 and is sent as the string "1.99".
									double priceValueRaw = Double.parseDouble(priceMicros) / 1000000;
									priceValue = String.valueOf(priceValueRaw);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (sku == null) {
									Log.e("VitoBilling", "sku == null");
								}

								if (price == null) {
									Log.e("VitoBilling", "price == null");
								}

								// A JSON error leaves some of sku, price and priceValue null, and
								// SendSKUDetailsToUnity encodes each null field as a zero-count
								// list.
								UnityPlayer.currentActivity.runOnUiThread(new SendSKUDetailsToUnity(sku, price, priceValue));
							}
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			queryThread.start();
		}
	}

	public void purchaseItem(String item) {
		purchaseItem(item, ITEM_TYPE_INAPP);
	}

	public void purchaseSubscription(String item) {
		purchaseItem(item, ITEM_TYPE_SUBS);
	}

	/**
	 * Requests the buy intent on a worker thread and launches the Play purchase UI. The outcome
	 * arrives later through processActivityResult, except for failures detected here, which go
	 * straight to the purchase callback.
	 */
	public void purchaseItem(final String skuName, final String itemType) {
		if (mContext == null || mSignatureBase64 == null) {
			UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_BILLING_UNAVAILABLE));
			return;
		}

		Thread thread = new Thread("purchaseItemThread") {
			@Override
			public void run() {
				try {
					if (!mSetupDone) {
						Log.e("VitoBilling", "not ready");
						UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_BILLING_UNAVAILABLE));
						return;
					}

					// Reset for each purchase, so processActivityResult removes only the
					// subscriptions replaced by this purchase.
					itemsToRemove = new ArrayList<String>(); 
					Bundle buyIntentBundle;

					// buying a different subscription while others auto-renew replaces them
					if (itemType.equals(ITEM_TYPE_SUBS) && renewableSubscriptions!=null && !renewableSubscriptions.isEmpty() && !renewableSubscriptions.contains(skuName)) {					
						
						// Replacement needs API version 5; without it, the purchase is refused
						// while another subscription renews.
						if (!areSubscriptionReplacesEnabled) {
							UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_ANOTHER_SUB_ACTIVE));
							return;
						}
						
						
						
						
						ArrayList<String> oldskus = new ArrayList<String>();
													
						// Every currently renewing subscription is passed as an old SKU and
						// remembered for removal when the result comes back.
						for (String sub : renewableSubscriptions) {
							oldskus.add(sub);
							itemsToRemove.add(sub);
							
							Log.i("VitoBilling", "itemsToRemove add1 " + sub);
						}
						
						buyIntentBundle = mService.getBuyIntentToReplaceSkus(5, mContext.getPackageName(), oldskus, skuName, itemType, payload());
						
						for (String sub : oldskus) {
							Log.i("VitoBilling", "itemsToRemove add2 " + sub);
						}						
					}
					else {
						// Plain v3 buy intent for in-app items, for a first subscription, or when
						// the requested subscription is already among the renewing ones.
						buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), skuName, itemType, payload());
					}
				
					

					if (buyIntentBundle == null) {
						UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_BILLING_UNAVAILABLE));
						return;
					}
					
					if (buyIntentBundle.keySet().size()==0) {
						Log.e("VitoBilling", "buyIntentBundle is empty ");
					}

					if (!buyIntentBundle.keySet().contains("RESPONSE_CODE")) {
						Log.e("VitoBilling", "buyIntentBundle does not have RESPONSE_CODE key");
					}
					
					if (!buyIntentBundle.keySet().contains("BUY_INTENT")) {
						Log.e("VitoBilling", "buyIntentBundle does not have BUY_INTENT key");
					}
					
					// The -1 default sends a missing RESPONSE_CODE into the default branch, which
					// reports UNITY_RESULT_ERROR.
					int responseCode = buyIntentBundle.getInt("RESPONSE_CODE", -1);
				
					if (responseCode != BILLING_RESPONSE_RESULT_OK) {
						// Play response codes 1, 7 and 8 map to Unity codes of the same value, and
						// any other failure becomes UNITY_RESULT_ERROR (2).
						switch(responseCode) {
						case BILLING_RESPONSE_RESULT_USER_CANCELED:
							UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_USER_CANCELED));
							break;
						case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
							UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_OWNED));
							break;
						case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
							UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_NOT_OWNED));
							break;
						default:
							UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_ERROR));
						}
						// No purchase flow follows, so the pending replacement list is emptied.
						itemsToRemove.clear();
						return;
					}					
							
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (pendingIntent == null) {
						Log.e("VitoBilling", "no BUY_INTENT");
					}

					// The request code links the activity result back to the SKU in case the
					// result data lacks a productId.
					int requestCode = getRequestCode();
					// Registered before launching so processActivityResult can find it. mContext
					// must be an Activity because the buy flow is started from it, with no extra
					// intent flags.
					requestCodes.put(requestCode, skuName);
					((Activity) mContext).startIntentSenderForResult(
							pendingIntent.getIntentSender(),
							requestCode,
							new Intent(),
							Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				} catch (RemoteException e) {
					e.printStackTrace();
					UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_ERROR));
				} catch (IntentSender.SendIntentException e) {
					e.printStackTrace();
					UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(skuName, UNITY_RESULT_ERROR));
				}
			}
		};
		thread.start();
	}

	/**
	 * Restores in-app items and, when supported, subscriptions. Each runs its own thread, so Unity
	 * receives two restore callbacks in that case.
	 */
	public void restoreItems() {
		restoreItems(ITEM_TYPE_INAPP);
		if (areSubscriptionsEnabled) {
			restoreItems(ITEM_TYPE_SUBS);
		}
	}

	public void restoreSubscriptions() {
		restoreItems(ITEM_TYPE_SUBS);
	}

	/**
	 * Pages through getPurchases with the continuation token and keeps entries that verify, name
	 * this package and have purchaseState 0. It consumes consumable ones, reports the rest, then
	 * sends every collected SKU to Unity in one restore callback.
	 */
	public void restoreItems(final String itemType) {
		if (mContext == null || mSignatureBase64 == null) {
			return;
		}

		Thread restoreThread = new Thread("restoreItemsThread") {
			@Override
			public void run() {

				if (!mSetupDone) {
					Log.e("VitoBilling", "not ready");
					return;
				}

				if (mService == null) {
					Log.e("VitoBilling", "Service not ready");
					return;
				}

				// One sender gathers SKUs across all pages. The error paths still post it, so
				// Unity receives whatever was collected before the failure.
				SendRestoreResultToUnity resultSender = new SendRestoreResultToUnity();
				try {
					String continuationToken = null;
					
					
					
										
					
					// Built fresh so that subscriptions no longer renewing drop out when it
					// replaces the shared set.
					Set<String> updatedRenewableSubscriptions = new HashSet<String>();
					do {
						Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, continuationToken);
						if (ownedItems == null) {
							UnityPlayer.currentActivity.runOnUiThread(resultSender);
							return;
						}

						int response = ownedItems.getInt("RESPONSE_CODE");
						if (response == BILLING_RESPONSE_RESULT_OK) {
							ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
							// A null or empty token ends the loop after this page.
							continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

							// The three lists are read in parallel by index, so entry i of each
							// describes the same purchase.
							for (int i = 0; i < purchaseDataList.size(); i++) {
								String purchaseData = purchaseDataList.get(i);
								String signature = signatureList.get(i);
								String sku = ownedSkus.get(i);

								// Only purchases whose data and signature pass
								// Security.verifyPurchase with mSignatureBase64 are considered.
								if (purchaseData != null && signature != null && Security.verifyPurchase(mSignatureBase64, purchaseData, signature)) {
									String token = null;
									String packageName = null;
									int purchaseState = -1;
									boolean autoRenewing = false;
									try {
										JSONObject jo = new JSONObject(purchaseData);
										if (jo.has("purchaseToken")) {
											token = jo.getString("purchaseToken");
										}
										if (jo.has("packageName")) {
											packageName = jo.getString("packageName");
										}
										if (jo.has("purchaseState")) {
											purchaseState = jo.getInt("purchaseState");
										}

										if (jo.has("autoRenewing")) {
											autoRenewing = jo.getBoolean("autoRenewing");
										}										
									} catch (JSONException e) {
										e.printStackTrace();
									}

									// Only purchases recorded for this app's own package with
									// purchaseState 0 count.
									if (packageName.equals(mContext.getPackageName()) && purchaseState == 0) {
										// A consumable is consumed during the restore and reported
										// to Unity only when consumePurchase returns OK.
										if (consumableItems.contains(sku)) {
											if (token != null && !token.equals("")) {
												try {
													int res = mService.consumePurchase(3, mContext.getPackageName(), token);
													if (res == BILLING_RESPONSE_RESULT_OK) {
														resultSender.addSKU(sku);
													}
												} catch (RemoteException e) {
													e.printStackTrace();
												}
											}
										} else {
											// Non-consumables are always reported, and
											// auto-renewing ones are also collected for the
											// renewable set.
											if (autoRenewing) {
												updatedRenewableSubscriptions.add(sku);
												Log.i("VitoBilling", "autoRenewing  " + sku);
											}
											else {
												Log.i("VitoBilling", "NONautoRenewing  " + sku);
											}
											Log.i("VitoBilling", "resultSender addSKU " + sku);

											resultSender.addSKU(sku);
										}
									}
								}
							}
						}
					} while (!TextUtils.isEmpty(continuationToken));

					// Only a subscription restore replaces the renewable set; an in-app restore
					// leaves it untouched.
					if (itemType.equals(ITEM_TYPE_SUBS)) {
						Log.i("VitoBilling", "renewableSubscriptions " + updatedRenewableSubscriptions.size());
						renewableSubscriptions = updatedRenewableSubscriptions;
					}

					UnityPlayer.currentActivity.runOnUiThread(resultSender);
				} catch (RemoteException e) {
					e.printStackTrace();
					UnityPlayer.currentActivity.runOnUiThread(resultSender);
				} catch (Exception e) {
					Log.e("VitoBilling", "Exception while restoring items.");
					e.printStackTrace();
					UnityPlayer.currentActivity.runOnUiThread(resultSender);
				}  

			}
		};
		restoreThread.start();
	}

	/**
	 * The host activity must forward each activity result here, and codes absent from requestCodes
	 * are ignored. The SKU comes from productId or, failing that, the stored request code, and the
	 * Unity result is chosen from resultCode together with the RESPONSE_CODE extra.
	 */
	public void processActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCodes.get(requestCode) == null)
			return;

		if (data == null) {
			// Without data the SKU is not looked up and the request code stays registered, so
			// Unity gets an error with an empty SKU list.
			UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(null, UNITY_RESULT_ERROR));
		} else {
			int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			String sku = null;
			String token = null;
			String packageName = null;
			int purchaseState = -1;
			boolean autoRenewing = false;
			if (json != null) {
				try {
					JSONObject jo = new JSONObject(json);
					if (jo.has("productId")) {
						sku = jo.getString("productId");
					}
					if (jo.has("purchaseToken")) {
						token = jo.getString("purchaseToken");
					}
					if (jo.has("packageName")) {
						packageName = jo.getString("packageName");
					}

					if (jo.has("purchaseState")) {
						purchaseState = jo.getInt("purchaseState");
					}

					if (jo.has("autoRenewing")) {
						autoRenewing = jo.getBoolean("autoRenewing");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Falls back to the requested SKU when the JSON is missing, unparsable or lacks
			// productId.
			if (sku == null) {
				sku = requestCodes.get(requestCode);
			}
			requestCodes.remove(requestCode);

			// A purchased entry naming a different package is turned into an error response, so it
			// takes the error branches below.
			if (purchaseState == 0 && packageName != null && !packageName.equals(mContext.getPackageName())) {
				Log.e("VitoBilling", packageName + " doenst match " + mContext.getPackageName());
				responseCode = BILLING_RESPONSE_RESULT_ERROR;
			}


			// resultCode -1 is Activity.RESULT_OK and 0 is Activity.RESULT_CANCELED. For example,
			// RESULT_OK with RESPONSE_CODE 0 and a verified signature takes this branch.
			if (resultCode == -1 && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (json != null && signature != null) {
					if (Security.verifyPurchase(mSignatureBase64, json, signature)) {
						if (consumableItems.contains(sku)) {
							consumeItem(sku, token);
						} else {							
							
							// A new auto-renewing subscription takes the place of those in
							// itemsToRemove; e.g. replacing "monthly" with "yearly" leaves only
							// "yearly" in the set.
							if (autoRenewing) {
								for (String sub : itemsToRemove) {
									Log.i("VitoBilling", "remove 1 " + sub);
									renewableSubscriptions.remove(sub);									
								}							
								Log.i("VitoBilling", "add 1 " + sku);
								renewableSubscriptions.add(sku);									
							}
							
							
							UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_OK));
						}
					} else {
						UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_ERROR));
					}
				} else {
					UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_ERROR));
				}
			} else if (resultCode == -1 && responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				if (consumableItems.contains(sku)) {
					consumeItem(sku, token);
				} else {
                    if (autoRenewing) {
						for (String sub : itemsToRemove) {
							Log.i("VitoBilling", "remove 2 " + sub);
                            renewableSubscriptions.remove(sub);
                        }
						Log.i("VitoBilling", "add 2 " + sku);
                        renewableSubscriptions.add(sku);
                    }

					UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_OWNED));
				}
			} else if (resultCode == -1) {
				UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_ERROR));
			} else if (resultCode == 0 && responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				if (consumableItems.contains(sku)) {
					consumeItem(sku, token);
				} else {
                    if (autoRenewing) {
						for (String sub : itemsToRemove) {
							Log.i("VitoBilling", "remove 3 " + sub);
                            renewableSubscriptions.remove(sub);
                        }
						Log.i("VitoBilling", "add 3 " + sku);
                        renewableSubscriptions.add(sku);
                    }
					UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_OWNED));
				}
			} else if (resultCode == 0) {
				UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_USER_CANCELED));
			} else {
				UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_ERROR));
			}
		}
	}

	/**
	 * Calls consumePurchase on the calling thread and reports the purchase as OK only if
	 * consumption succeeds; a missing or empty token counts as an error.
	 */
	private void consumeItem(String sku, String token) {
		if (token == null || token.equals("")) {
			UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_ERROR));
			return;
		}
		try {
			int response = mService.consumePurchase(3, mContext.getPackageName(), token);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_OK));
			} else {
				UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_ERROR));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			UnityPlayer.currentActivity.runOnUiThread(new SendPurchaseResultToUnity(sku, UNITY_RESULT_ERROR));
		}
	}

	/**
	 * Supplies the payload argument of both buy-intent calls, which is always null.
	 */
	private String payload() {
		return null;
	}

	/**
	 * Sets the Unity target used by SendSKUDetailsToUnity; details arrive only where this last
	 * pointed.
	 */
	public void SetDetailsCallback(String gameObject, String callback) {
		productDetailsCallbackGameObject = gameObject;
		productDetailsCallbackFunction = callback;
	}

	public void SetPurchaseCallback(String gameObject, String callback) {
		productPurchaseCallbackGameObject = gameObject;
		productPurchaseCallbackFunction = callback;
	}

	public void SetRestoreCallback(String gameObject, String callback) {
		productRestoreCallbackGameObject = gameObject;
		productRestoreCallbackFunction = callback;
	}

	/**
	 * Draws a random non-negative code below Integer.MAX_VALUE and redraws until no pending
	 * purchase uses it; e.g. Math.random() of 0.5 gives 1073741823.
	 */
	private int getRequestCode() {
		int code;
		do {
			code = (int) (Math.random() * Integer.MAX_VALUE);
		}
		while (requestCodes.get(code) != null);
		return code;
	}

	/**
	 * Maps pending request codes to SKUs; static, yet reassigned by each new instance.
	 */
	static SparseArray<String> requestCodes;
	static public final String ITEM_TYPE_INAPP = "inapp";
	static public final String ITEM_TYPE_SUBS = "subs";

	static public final int BILLING_RESPONSE_RESULT_OK = 0;            // success
	static public final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;        // User pressed back or canceled a dialog
	static public final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;        // Billing API version is not supported for the type requested
	static public final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;        // Requested product is not available for purchase
	static public final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;        // Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for in-app billing in Google Play, or does not have the necessary permissions in its manifest
	static public final int BILLING_RESPONSE_RESULT_ERROR = 6;        // Fatal error during the API action
	static public final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;        // Failure to purchase since item is already owned
	static public final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;        // Failure to consume since item is not owned

	/**
	 * Unity result codes 1, 3, 7 and 8 equal the matching billing response codes, while 2 and 10
	 * have no billing counterpart here.
	 */
	static public final int UNITY_RESULT_OK = 0;
	static public final int UNITY_RESULT_USER_CANCELED = 1;
	static public final int UNITY_RESULT_ERROR = 2;
	static public final int UNITY_RESULT_BILLING_UNAVAILABLE = 3;
	static public final int UNITY_RESULT_OWNED = 7;
	static public final int UNITY_RESULT_NOT_OWNED = 8;
	static public final int UNITY_RESULT_ANOTHER_SUB_ACTIVE = 10;

	/**
	 * Formats one purchase result as two counted lists; e.g. SKU "gems" with result 0 sends "1
	 * gems 1 0", and a null SKU with an error sends "0 1 2".
	 */
	class SendPurchaseResultToUnity implements Runnable {
		String mSku;
		int mResultCode;
		SendPurchaseResultToUnity(String sku, int resultCode) {
			mSku = sku;
			mResultCode = resultCode;
		}

		public void run() {
			StringBuilder sb = new StringBuilder();
			if (mSku != null) {
				sb.append(mSku.split(" ").length);
				sb.append(" ");
				sb.append(mSku);
				sb.append(" ");
			} else {
				sb.append("0 ");
			}
			sb.append("1 " + mResultCode);
			UnityPlayer.UnitySendMessage(productPurchaseCallbackGameObject, productPurchaseCallbackFunction, sb.toString());
		}
	}

	/**
	 * Sends SKU, display price and numeric price as three counted lists; e.g. "gems", "$1.99" and
	 * "1.99" give "1 gems 1 $1.99 1 1.99". A price containing a space, such as "1,99 €", counts as
	 * 2 words.
	 */
	class SendSKUDetailsToUnity implements Runnable {
		String mPrice;
		String mSku;
		String mPriceValue;

		SendSKUDetailsToUnity(String sku, String price, String priceValue) {
			mPrice = price;
			mSku = sku;
			mPriceValue = priceValue;
		}

		public void run() {
			StringBuilder sb = new StringBuilder();
			if (mSku != null) {
				sb.append(mSku.split(" ").length);
				sb.append(" ");
				sb.append(mSku);
				sb.append(" ");
			} else {
				sb.append("0 ");
			}

			if (mPrice != null) {
				sb.append(mPrice.split(" ").length);
				sb.append(" ");
				sb.append(mPrice);
				sb.append(" ");
			} else {
				sb.append("0 ");
			}

			if (mPriceValue != null) {
				sb.append(1);
				sb.append(" ");
				sb.append(mPriceValue);
			} else {
				// A null numeric price ends the message with "0 " instead of a value.
				sb.append("0 ");
			}
			UnityPlayer.UnitySendMessage(productDetailsCallbackGameObject, productDetailsCallbackFunction, sb.toString());
		}
	}

	/**
	 * Collects SKUs on the worker thread and sends them in a single message once posted to the UI
	 * thread.
	 */
	class SendRestoreResultToUnity implements Runnable {		
		ArrayList<String> mOwnedSkus;
		SendRestoreResultToUnity() {
			mOwnedSkus = new ArrayList<String>();
		}
		
		public void addSKU(String sku) {
			mOwnedSkus.add(sku);
		}

		public void run() {
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < mOwnedSkus.size(); i++) {
				// Splits on any whitespace character, unlike the other senders, which split on
				// spaces; e.g. SKUs a and b yield "1 a 1 b ", and none yields an empty string.
				String[] partsSku = mOwnedSkus.get(i).split("\\s");
				result.append(partsSku.length);
				result.append(" ");
				result.append(mOwnedSkus.get(i));
				result.append(" ");
			}
			UnityPlayer.UnitySendMessage(productRestoreCallbackGameObject, productRestoreCallbackFunction, result.toString());
		}
	}


}
