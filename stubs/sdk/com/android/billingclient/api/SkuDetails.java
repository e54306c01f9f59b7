// Stand-in for Play Billing 1.x (not served here): a product, read from its JSON as the store gives it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    private final JSONObject m_cJson;

    public SkuDetails(String strJson) throws JSONException
    {
        m_cJson = new JSONObject(strJson);
    }

    public String getSku()
    {
        return m_cJson.optString("productId");
    }

    public String getPrice()
    {
        return m_cJson.optString("price");
    }

    public long getPriceAmountMicros()
    {
        return m_cJson.optLong("price_amount_micros");
    }
}
