// Stand-in for Play Billing 1.x (not served here): a purchase, read from its JSON as the store gives it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Only productId and purchaseToken are read from the JSON; Play Billing's getters for order id,
 * purchase time and the like are absent.
 */
public class Purchase
{
    private final String m_strJson;
    private final String m_strSignature;
    private final JSONObject m_cJson;

    public Purchase(String strJson, String strSignature) throws JSONException
    {
        m_strJson = strJson;
        m_strSignature = strSignature;
        m_cJson = new JSONObject(strJson);
    }

    public String getOriginalJson()
    {
        return m_strJson;
    }

    public String getSignature()
    {
        return m_strSignature;
    }

    public String getSku()
    {
        return m_cJson.optString("productId");
    }

    public String getPurchaseToken()
    {
        return m_cJson.optString("purchaseToken");
    }

    public static class PurchasesResult
    {
        private final int m_nResponseCode;
        private final List<Purchase> m_cPurchases;

        PurchasesResult(int nResponseCode, List<Purchase> cPurchases)
        {
            m_nResponseCode = nResponseCode;
            m_cPurchases = cPurchases;
        }

        public int getResponseCode()
        {
            return m_nResponseCode;
        }

        public List<Purchase> getPurchasesList()
        {
            return m_cPurchases;
        }
    }
}
