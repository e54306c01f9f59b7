// Stand-in for Play Billing 1.x (not served here). No store is reached and nothing is paid: the store
// has no products and the player owns nothing, and the billing screen answers USER_CANCELED, unless
// a test's own call says otherwise (addProduct, own, setSetupResponse, setQueryResponse,
// setFlowResponse). A bought product is owned until it is consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient
{
    public interface SkuType
    {
        String INAPP = "inapp";
    }

    public interface BillingResponse
    {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, SkuDetails> s_cProducts = new LinkedHashMap<>();
    private static final List<Purchase> s_cOwned = new ArrayList<>();
    private static int s_nSetupResponse = BillingResponse.OK;
    private static int s_nQueryResponse = BillingResponse.OK;
    private static int s_nFlowResponse = BillingResponse.USER_CANCELED;
    private static int s_nOrders = 0;

    /** Back to an empty store that answers unpaid. */
    public static void reset()
    {
        s_cProducts.clear();
        s_cOwned.clear();
        s_nSetupResponse = BillingResponse.OK;
        s_nQueryResponse = BillingResponse.OK;
        s_nFlowResponse = BillingResponse.USER_CANCELED;
    }

    public static void addProduct(String strSku, String strPrice, long lPriceMicros) throws Exception
    {
        JSONObject cJson = new JSONObject().put("productId", strSku).put("type", SkuType.INAPP)
                .put("price", strPrice).put("price_amount_micros", lPriceMicros);
        s_cProducts.put(strSku, new SkuDetails(cJson.toString()));
    }

    /** Gives the player a purchase of strSku, as a completed order would. */
    public static Purchase own(String strSku) throws Exception
    {
        ++s_nOrders;
        JSONObject cJson = new JSONObject().put("orderId", "order." + s_nOrders).put("productId", strSku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", "token." + s_nOrders);
        Purchase cPurchase = new Purchase(cJson.toString(), "");
        s_cOwned.add(cPurchase);
        return cPurchase;
    }

    public static void setSetupResponse(int nResponse) { s_nSetupResponse = nResponse; }
    public static void setQueryResponse(int nResponse) { s_nQueryResponse = nResponse; }
    public static void setFlowResponse(int nResponse) { s_nFlowResponse = nResponse; }

    private final PurchasesUpdatedListener m_cListener;
    private boolean m_bConnected = false;

    private BillingClient(PurchasesUpdatedListener cListener)
    {
        m_cListener = cListener;
    }

    /**
     * The context is ignored here, whereas Play Billing uses it to bind the store service.
     */
    public static Builder newBuilder(Context cContext)
    {
        return new Builder();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener m_cListener;

        public Builder setListener(PurchasesUpdatedListener cListener)
        {
            m_cListener = cListener;
            return this;
        }

        /**
         * This builds even when no listener was set, while Play Billing's build throws for a
         * missing listener.
         */
        public BillingClient build()
        {
            return new BillingClient(m_cListener);
        }
    }

    /**
     * The listener is called at once on the calling thread, and onBillingServiceDisconnected is
     * never called, unlike Play Billing, which reports setup later.
     */
    public void startConnection(BillingClientStateListener cListener)
    {
        m_bConnected = s_nSetupResponse == BillingResponse.OK;
        cListener.onBillingSetupFinished(s_nSetupResponse);
    }

    public void endConnection()
    {
        m_bConnected = false;
    }

    public Purchase.PurchasesResult queryPurchases(String strSkuType)
    {
        if (!m_bConnected)
        {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(s_cOwned));
    }

    public void querySkuDetailsAsync(SkuDetailsParams cParams, SkuDetailsResponseListener cListener)
    {
        int nResponse = m_bConnected ? s_nQueryResponse : BillingResponse.SERVICE_DISCONNECTED;
        if (nResponse != BillingResponse.OK)
        {
            cListener.onSkuDetailsResponse(nResponse, null);
            return;
        }
        List<SkuDetails> cDetails = new ArrayList<>();
        for (String strSku : cParams.getSkusList())
        {
            if (s_cProducts.containsKey(strSku))
            {
                cDetails.add(s_cProducts.get(strSku));
            }
        }
        cListener.onSkuDetailsResponse(BillingResponse.OK, cDetails);
    }

    /**
     * No purchase screen is shown: the listener gets the outcome before this returns, whereas in
     * Play Billing OK only means the screen opened and onPurchasesUpdated comes later.
     */
    public int launchBillingFlow(Activity cActivity, BillingFlowParams cParams)
    {
        int nResponse = !m_bConnected ? BillingResponse.SERVICE_DISCONNECTED
                : !s_cProducts.containsKey(cParams.getSku()) ? BillingResponse.ITEM_UNAVAILABLE
                : s_nFlowResponse;
        List<Purchase> cPurchases = null;
        if (nResponse == BillingResponse.OK)
        {
            try
            {
                cPurchases = Collections.singletonList(own(cParams.getSku()));
            }
            catch (Exception e)
            {
                nResponse = BillingResponse.ERROR;
            }
        }
        m_cListener.onPurchasesUpdated(nResponse, cPurchases);
        return nResponse;
    }

    /**
     * This answers synchronously and does not check the connection, unlike Play Billing.
     */
    public void consumeAsync(String strPurchaseToken, ConsumeResponseListener cListener)
    {
        int nResponse = BillingResponse.ITEM_NOT_OWNED;
        for (Purchase cPurchase : s_cOwned)
        {
            if (cPurchase.getPurchaseToken().equals(strPurchaseToken))
            {
                s_cOwned.remove(cPurchase);
                nResponse = BillingResponse.OK;
                break;
            }
        }
        cListener.onConsumeResponse(nResponse, strPurchaseToken);
    }
}
