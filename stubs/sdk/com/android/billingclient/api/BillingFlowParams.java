// Stand-in for Play Billing 1.x (not served here): what to buy.
package com.android.billingclient.api;

public class BillingFlowParams
{
    private String m_strSku;

    public String getSku()
    {
        return m_strSku;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final BillingFlowParams m_cParams = new BillingFlowParams();

        public Builder setSku(String strSku)
        {
            m_cParams.m_strSku = strSku;
            return this;
        }

        /**
         * The type is ignored here, unlike Play Billing, which keeps it in the params.
         */
        public Builder setType(String strType)
        {
            return this;
        }

        public BillingFlowParams build()
        {
            return m_cParams;
        }
    }
}
