// Stand-in for Play Billing 1.x (not served here): which products to query.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams
{
    private List<String> m_cSkus;

    public List<String> getSkusList()
    {
        return m_cSkus;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private final SkuDetailsParams m_cParams = new SkuDetailsParams();

        public Builder setSkusList(List<String> cSkus)
        {
            m_cParams.m_cSkus = cSkus;
            return this;
        }

        /**
         * The type is ignored here, unlike Play Billing, which keeps it in the params.
         */
        public Builder setType(String strType)
        {
            return this;
        }

        public SkuDetailsParams build()
        {
            return m_cParams;
        }
    }
}
