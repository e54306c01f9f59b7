package com.obsavik.magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.obsavik.common.iap.IapManager;

import host.Engine;
import host.PaymentServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IapTest
{
    /**
     * Null until launch runs; a test that destroys the activity itself sets this back to null so
     * teardown does not destroy it again.
     */
    private ActivityController<MainActivity> m_cController;

    @Before
    public void startServer() throws Exception
    {
        // Recorded calls, billing setup and server state are reset here, before launch, so what
        // one test set does not carry into the next.
        Engine.clear();
        BillingClient.reset();
        // The tests expect this 990000 to come back as price 0.99, that is divided by 1,000,000,
        // with "$0.99" passed through as the display price.
        BillingClient.addProduct("gem_pack", "$0.99", 990000);
        // start also resets the verdict to "c" and clears the recorded verify bodies; the address
        // comes from the app's own payment_server_url resource.
        PaymentServer.start(RuntimeEnvironment.getApplication().getString(R.string.payment_server_url));
    }

    /**
     * Kept out of setup so a test can configure the billing stub first, since billing init runs
     * during launch.
     */
    private void launch()
    {
        m_cController = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop()
    {
        if (m_cController != null)
        {
            m_cController.destroy();
        }
        // Runs even when a test already stopped the server; stop does nothing when none is
        // running.
        PaymentServer.stop();
    }

    /**
     * Waits for the purchase callback while running the main looper and parses its first argument
     * as JSON; if no call comes within five seconds, await returns null and this throws.
     */
    private static JSONObject purchaseReply() throws Exception
    {
        return new JSONObject((String) Engine.await("OnPurchaseProductCallbackNative").arg(0));
    }

    private static JSONObject purchase(String strSku) throws Exception
    {
        IapManager.TryPurchaseProduct(strSku);
        return purchaseReply();
    }

    @Test
    public void acceptedPurchaseIsVerifiedConsumedAndReported() throws Exception
    {
        launch();
        // With verdict "o" the item is reported with code 200 inside a reply that is itself 200.
        PaymentServer.setVerdict("o");
        BillingClient.setFlowResponse(BillingClient.BillingResponse.OK);
        JSONObject cReply = purchase("gem_pack");
        assertEquals(200, cReply.getInt("code"));
        JSONObject cItem = cReply.getJSONArray("data").getJSONObject(0);
        assertEquals("gem_pack", cItem.getString("sku_id"));
        assertEquals(200, cItem.getInt("code"));
        // The first verify body is JSON whose receipt string carries the product id, showing the
        // billing purchase reached the server.
        assertTrue(new JSONObject(PaymentServer.verified.get(0)).getString("receipt").contains("\"productId\":\"gem_pack\""));
    }

    @Test
    public void verdictsDecideTheReportedCode() throws Exception
    {
        launch();
        BillingClient.setFlowResponse(BillingClient.BillingResponse.OK);
        PaymentServer.setVerdict("t");
        // Under verdict "t" the item is still listed, but with code 2024.
        assertEquals(2024, purchase("gem_pack").getJSONArray("data").getJSONObject(0).getInt("code"));
        // Without this clear, the first purchase's callback would satisfy the next await before
        // the second reply arrives.
        Engine.clear();
        PaymentServer.setVerdict("c");
        // Under verdict "c" the data array is empty, yet both purchases were still sent to the
        // server for verification.
        assertEquals(0, purchase("gem_pack").getJSONArray("data").length());
        assertEquals(2, PaymentServer.verified.size());
    }

    @Test
    public void ownedPurchasesAreDeliveredOnInit() throws Exception
    {
        // Owned before launch so billing init finds the purchase and delivers it without any
        // TryPurchaseProduct call.
        BillingClient.own("gem_pack");
        PaymentServer.setVerdict("o");
        launch();
        JSONObject cReply = purchaseReply();
        assertEquals("gem_pack", cReply.getJSONArray("data").getJSONObject(0).getString("sku_id"));
        // Destroyed here and nulled so teardown does not destroy it a second time.
        m_cController.destroy();
        m_cController = null;

        // Consumed: the next launch has nothing to deliver.
        Engine.clear();
        launch();
        // The query reply is awaited first so the relaunched app has finished a billing round trip
        // before checking that no purchase callback came.
        IapManager.TryQueryProducts(new String[] {"gem_pack"});
        assertEquals(200, new JSONObject((String) Engine.await("OnQueryProductsCallbackNative").arg(0)).getInt("code"));
        assertTrue(Engine.calls("OnPurchaseProductCallbackNative").isEmpty());
    }

    @Test
    public void purchaseErrorsCarryTheirCodes() throws Exception
    {
        launch();
        // No flow response is set in this test, so the reset stub's own flow outcome is what
        // yields 2004.
        assertEquals(2004, purchase("gem_pack").getInt("code"));
        Engine.clear();
        // An id the billing stub does not hold answers 2005.
        JSONObject cUnknown = purchase("no_such_item");
        assertEquals(2005, cUnknown.getInt("code"));

        Engine.clear();
        PaymentServer.stop();
        // With the server stopped the reply is 503 with a description, not a billing code.
        JSONObject cOffline = purchase("gem_pack");
        assertEquals(503, cOffline.getInt("code"));
        assertEquals("Server is offline", cOffline.getString("description"));

        // The billing system is closed, as on the way out: not initialised.
        Engine.clear();
        IapManager.GetInstance().OnAppDestroy();
        assertEquals(300, purchase("gem_pack").getInt("code"));
    }

    @Test
    public void billingSetupFailureAnswers2021() throws Exception
    {
        // Set before launch because billing setup runs during launch; afterwards purchase and
        // query both answer 2021.
        BillingClient.setSetupResponse(BillingClient.BillingResponse.BILLING_UNAVAILABLE);
        launch();
        assertEquals(2021, purchase("gem_pack").getInt("code"));
        IapManager.TryQueryProducts(new String[] {"gem_pack"});
        assertEquals(2021, new JSONObject((String) Engine.await("OnQueryProductsCallbackNative").arg(0)).getInt("code"));
    }

    @Test
    public void queryAnswersWithTheStoreProducts() throws Exception
    {
        launch();
        // Only ids the billing stub holds come back, so the unknown id is left out and data has a
        // single entry.
        IapManager.TryQueryProducts(new String[] {"gem_pack", "no_such_item"});
        JSONObject cReply = new JSONObject((String) Engine.await("OnQueryProductsCallbackNative").arg(0));
        assertEquals(200, cReply.getInt("code"));
        JSONArray cData = cReply.getJSONArray("data");
        assertEquals(1, cData.length());
        assertEquals("gem_pack", cData.getJSONObject(0).getString("id"));
        assertEquals("$0.99", cData.getJSONObject(0).getString("price_display"));
        assertEquals(0.99, cData.getJSONObject(0).getDouble("price"), 1e-6);

        Engine.clear();
        // A failing query response is reported as 2001.
        BillingClient.setQueryResponse(BillingClient.BillingResponse.SERVICE_UNAVAILABLE);
        IapManager.TryQueryProducts(new String[] {"gem_pack"});
        assertEquals(2001, new JSONObject((String) Engine.await("OnQueryProductsCallbackNative").arg(0)).getInt("code"));

        Engine.clear();
        // A null id array gets an answer, 312, rather than an exception.
        IapManager.TryQueryProducts(null);
        assertEquals(312, new JSONObject((String) Engine.await("OnQueryProductsCallbackNative").arg(0)).getInt("code"));
    }
}
