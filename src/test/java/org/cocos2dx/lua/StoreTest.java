/*
 * Drives the store part of AppActivity's JSON bridge against IabHelper from stubs, whose catalogue
 * file and owned set play the store. Each test resets AppActivity's static store fields, launches
 * and runs storeInit. Item queries go storeRequestItemInfo, then storeQueryInventry, then
 * storeIsQueryInventryDone. A purchase is finished by handing a result to the activity, as the
 * store's screen would.
 */
package org.cocos2dx.lua;

import static org.cocos2dx.lua.AppActivityTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	/**
	 * productId coin100 is the key the owned set uses, and orderId GPA.1 reappears in the
	 * transaction id.
	 */
	private static final String PURCHASE_JSON = "{\"orderId\":\"GPA.1\",\"packageName\":\"org.cocos2dx.lua\","
			+ "\"productId\":\"coin100\",\"purchaseTime\":1700000000000,\"developerPayload\":\"\"}";

	private AppActivity activity;

	@Before
	public void launchWithAFreshStore() {
		// The store's state is static in AppActivity, as the game keeps it for its whole process.
		AppActivity.init_store_ = false;
		AppActivity.inventory_ = null;
		AppActivity.iab_error_ = false;
		AppActivity.purchase_done_ = false;
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		assertEquals("{\"result\":true}", api("{\"api\":\"storeInit\",\"appkey\":\"k\"}"));
	}

	/**
	 * The skus go as one comma-separated string. The helper calls back before returning, so the
	 * query reports done without error immediately.
	 */
	private void query(String items) {
		api("{\"api\":\"storeRequestItemInfo\",\"items\":\"" + items + "\"}");
		assertEquals("{\"result\":true}", api("{\"api\":\"storeQueryInventry\"}"));
		assertEquals("{\"result\":true,\"error\":false}", api("{\"api\":\"storeIsQueryInventryDone\"}"));
	}

	/**
	 * Returns the screen the activity started for result; its intent and request code are what the
	 * test answers with.
	 */
	private ShadowActivity.IntentForResult purchase(String sku) {
		assertEquals("{\"result\":true}", api("{\"api\":\"storePurchase\",\"item\":\"" + sku + "\"}"));
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private static Intent paid() {
		// The signature "sig" is only carried through, never checked.
		return new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE_JSON).putExtra("INAPP_DATA_SIGNATURE", "sig");
	}

	@Test
	public void initReportsDoneAndAvailableAndRefusesASecondInit() {
		assertEquals("{\"result\":true,\"error\":false}", api("{\"api\":\"storeIsInitDone\"}"));
		assertEquals("{\"result\":true,\"error\":false}", api("{\"api\":\"storeIsAvailable\"}"));
		assertEquals("{\"result\":false}", api("{\"api\":\"storeInit\",\"appkey\":\"k\"}"));
	}

	@Test
	public void itemInfoListsTheCatalogueSkusAskedForWithPrices() throws Exception {
		// nope is not in the catalogue and is dropped, leaving two entries keyed by sku. price is
		// a number, for example 4.99, while price_locale keeps the string $4.99.
		query("coin100,coin550,nope");
		JSONObject items = new JSONObject(api("{\"api\":\"storeGetItemInfo\"}"));
		assertEquals(2, items.length());
		JSONObject coins = items.getJSONObject("coin550");
		assertEquals(4.99, coins.getDouble("price"), 1e-9);
		assertEquals("$4.99", coins.getString("price_locale"));
		assertEquals("USD", coins.getString("currency_code"));
		assertEquals("550 Coins", coins.getString("title"));
		assertEquals("A chest of 550 coins", coins.getString("description"));
		assertEquals(0.99, items.getJSONObject("coin100").getDouble("price"), 1e-9);
	}

	@Test
	public void purchaseIsDoneWhenPaidAndFailsWhenCancelledOrAlreadyOpen() {
		ShadowActivity.IntentForResult screen = purchase("coin100");
		// AppActivity opens the screen with request code 10001. While it is open, a second
		// purchase answers with an error, and the first is not done until its result arrives.
		assertEquals(10001, screen.requestCode);
		assertEquals("{\"result\":false,\"error\":true}", api("{\"api\":\"storePurchase\",\"item\":\"coin550\"}"));
		assertEquals("{\"result\":false,\"error\":false}", api("{\"api\":\"storeIsPurchaseDone\"}"));
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, paid());
		assertEquals("{\"result\":true,\"error\":false}", api("{\"api\":\"storeIsPurchaseDone\"}"));

		// A cancelled result with no data also ends the purchase as done, but with error set.
		shadowOf(activity).receiveResult(purchase("coin550").intent, Activity.RESULT_CANCELED, null);
		assertEquals("{\"result\":true,\"error\":true}", api("{\"api\":\"storeIsPurchaseDone\"}"));
	}

	@Test
	public void transactionShowsTheOwnedSkuUntilItIsConsumed() throws Exception {
		query("coin550,coin100");
		// Nothing is owned before a paid result arrives. After one, the inventory must be queried
		// again before the transaction shows.
		assertEquals("{\"result\":false}", api("{\"api\":\"storeGetTransaction\"}"));
		shadowOf(activity).receiveResult(purchase("coin100").intent, Activity.RESULT_OK, paid());
		query("coin550,coin100");

		JSONObject transaction = new JSONObject(api("{\"api\":\"storeGetTransaction\"}"));
		// The transaction id joins sku and order id with a comma: coin100,GPA.1.
		assertEquals("coin100,GPA.1", transaction.getString("transaction_id"));
		assertEquals("GPA.1", transaction.getString("order_id"));
		assertEquals("sig", transaction.getString("signature"));
		assertEquals(PURCHASE_JSON, transaction.getString("json_data"));
		assertEquals(0.99, transaction.getJSONObject("iteminfo").getDouble("price"), 1e-9);

		// Finishing answers {} with or without an id and reports done at once. Afterwards the sku
		// is no longer owned, so the next query finds no transaction.
		assertEquals("{}", api("{\"api\":\"storeFinishTransaction\"}"));
		assertEquals("{\"result\":true}", api("{\"api\":\"storeIsFinishTransactionDone\"}"));
		assertEquals("{}", api("{\"api\":\"storeFinishTransaction\",\"transaction_id\":\"coin100,GPA.1\"}"));
		assertEquals("{\"result\":true}", api("{\"api\":\"storeIsFinishTransactionDone\"}"));
		query("coin550,coin100");
		assertEquals("{\"result\":false}", api("{\"api\":\"storeGetTransaction\"}"));
	}
}
