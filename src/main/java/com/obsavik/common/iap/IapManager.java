/*
 * Connects Google Play Billing in-app purchases to native code through one shared instance that
 * owns the BillingClient. Every billing call is wrapped in a Runnable that executeServiceRequest
 * runs at once when the service is connected, or after startServiceConnection's setup succeeds,
 * with an optional failure Runnable run instead. Product queries turn SKU details into JSON;
 * purchases first ping the payment server, then launch the billing flow. Purchase updates from the
 * billing library are each verified through the payment server, and once every answer is in they
 * are consumed and reported. Results reach native code as JSON strings with a "code" field, posted
 * to the GL thread, and Init must run first because the other calls need mBillingClient.
 */
package com.obsavik.common.iap;

import android.support.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obsavik.common.aws.AmazonManager;
import com.obsavik.common.util.HLLog;
import com.obsavik.common.util.Native;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the BillingClient's purchase listener in Init, so every launched flow ends in
 * onPurchasesUpdated.
 */
public class IapManager implements PurchasesUpdatedListener
{
    /**
     * Created eagerly; the static entry points and callbacks all reach the billing state through
     * this one instance.
     */
    private static IapManager s_cIapManager = new IapManager();

    public static IapManager GetInstance()
    {
        return s_cIapManager;
    }

    /**
     * Set true only when setup answers OK, and cleared on disconnect, failed setup or
     * OnAppDestroy; executeServiceRequest reads it to choose between running a request directly
     * and reconnecting first.
     */
    private boolean         mIsServiceConnected = false;
    /**
     * Holds the code from the most recent setup answer, -1 until any setup has finished.
     */
    private int             mBillingClientResponseCode = -1;
    private BillingClient   mBillingClient;

    public void Init()
    {
        // Building the client does not connect it; the first executeServiceRequest below starts
        // the connection.
        mBillingClient = BillingClient.newBuilder(Native.GetMainActivity()).setListener(this).build();

        // Deliver purchases that are still owned from earlier sessions
        Runnable emptyRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (mBillingClient == null) { return; }
                // Owned INAPP purchases are fed into onPurchasesUpdated so ones left unconsumed by
                // an earlier session take the same verify, consume and report path as new
                // purchases.
                Purchase.PurchasesResult  result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result != null && result.getResponseCode() == BillingClient.BillingResponse.OK)
                {
                    List<Purchase>  listPurchase = result.getPurchasesList();
                    if (listPurchase != null && listPurchase.size() > 0)
                    {
                        onPurchasesUpdated(result.getResponseCode(), listPurchase);
                    }
                }
            }
        };
        // No failure Runnable is given because nothing is waiting on this request;
        // startServiceConnection checks for null before running it after setup.
        executeServiceRequest(emptyRunnable, null);
    }

    public void OnAppResume()
    {
    }

    /**
     * After this the client is null, so queued Runnables return early and TryPurchaseProduct
     * reports code 300 until Init runs again.
     */
    public void OnAppDestroy()
    {
        if(s_cIapManager != null && s_cIapManager.mBillingClient != null)
        {
            s_cIapManager.mBillingClient.endConnection();
            s_cIapManager.mBillingClient = null;
            // The next Init's client starts unconnected.
            s_cIapManager.mIsServiceConnected = false;
        }
    }

    //--------------------------------------------------------------------------------------------
    // Query products API
    //--------------------------------------------------------------------------------------------
    public static native void   OnQueryProductsCallbackNative(String jstrResult);

    /**
     * Posting to the GL thread makes the native callback run there whatever thread the billing
     * answer arrived on.
     */
    public static void          OnQueryProductsCallback(final String jstrResult)
    {
        Native.TryRunOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                IapManager.OnQueryProductsCallbackNative(jstrResult);
            }
        });
    }

    /**
     * Query Products build a sku list and call the sku list version
     * @param arrProductID
     */
    public static void TryQueryProducts (final String[] arrProductID)
    {
        // A null array is answered at once with code 312 and no data, without touching the billing
        // client.
        if (arrProductID == null)
        {
            OnQueryProductsCallback( MakeResultJson(312, (List<String>)null, "null product ids"));
            return;
        }

        // An empty array passes through as an empty SKU list and is still sent to the billing
        // library.
        List<String> skuList = Arrays.asList(arrProductID);

        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        // Runs only when connecting fails, reporting code 2021 so the native side is not left
        // waiting.
        Runnable runnableFailRequest = new Runnable()
        {
            @Override
            public void run()
            {
                OnQueryProductsCallback( MakeResultJson(2021, (List<String>)null, "billing setup fails"));
            }
        };
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The client may have been cleared by OnAppDestroy between queuing and running;
                // then no callback is sent.
                if (s_cIapManager.mBillingClient == null) { return; }

                s_cIapManager.mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener()
                {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList)
                    {
                        try
                        {
                            JSONObject jsonResult = new JSONObject();
                            if (responseCode == BillingClient.BillingResponse.OK)
                            {
                                // Success gives code 200 with a "data" array of id, price_display
                                // and price entries; a null details list gives an empty array.
                                jsonResult.put("code", 200);
                                JSONArray arrayProducts = new JSONArray();
                                if (skuDetailsList != null)
                                {
                                    for (SkuDetails skuDetails : skuDetailsList)
                                    {
                                        JSONObject detailJson = new JSONObject();
                                        String skuID = skuDetails.getSku();
                                        String priceDisplay = skuDetails.getPrice();
                                        // Converts micro-units to whole units as a float, e.g.
                                        // 1990000 micros becomes 1.99.
                                        float priceFloat = ((float)skuDetails.getPriceAmountMicros());
                                        priceFloat /= 1000000.0f;

                                        detailJson.put("id", skuID);
                                        detailJson.put("price_display", priceDisplay);
                                        detailJson.put("price", priceFloat);
                                        HLLog.d(skuID + ":" + priceDisplay + ":" + priceFloat);
                                        arrayProducts.put(detailJson);
                                    }
                                }

                                jsonResult.put("data", arrayProducts);
                            } else
                            {
                                // Every non-OK billing response maps to 2001; the billing code
                                // itself is only logged.
                                jsonResult.put("code", 2001);
                                jsonResult.put("description", "error return from google billing");
                                HLLog.e("TryQueryProduct ErrorCode: " + responseCode);
                            }

                            IapManager.OnQueryProductsCallback(jsonResult.toString(2));

                        } catch (Exception e)
                        {
                            HLLog.e(e.getLocalizedMessage());
                            // A JSON failure is still reported, as code 311, so each query gets
                            // exactly one callback.
                            IapManager.OnQueryProductsCallback(MakeResultJson(311, (List<String>)null, "fail to generate json"));
                        }
                    }
                });
            }
        };
        s_cIapManager.executeServiceRequest(runnable, runnableFailRequest);
    }

    /**
     * Make a result JSON string with a code, an optional description and an optional list of product ids
     * @param errorCode
     * @param listProductID
     * @param description
     */
    private static String MakeResultJson(int errorCode, List<String> listProductID, String description)
    {
        // Each listed id becomes an entry with the fixed code 2024 whatever errorCode is, e.g.
        // (2004, ["a","b"], "User cancelled") gives {"code":2004,"description":"User
        // cancelled","data":[{"code":2024,"sku_id":"a"},{"code":2024,"sku_id":"b"}]}.
        try
        {
            JSONObject jsonFailed = new JSONObject();
            jsonFailed.put("code", errorCode);
            if (description != null) { jsonFailed.put("description", description); }
            
            if (listProductID != null)
            {
                JSONArray jsonArrayFailedProducts = new JSONArray();
                for (String id : listProductID)
                {
                    JSONObject jsonFailProduct = new JSONObject();
                    jsonFailProduct.put("code", 2024);
                    jsonFailProduct.put("sku_id", id);
                    jsonArrayFailedProducts.put(jsonFailProduct);
                }
                jsonFailed.put("data", jsonArrayFailedProducts);
            }

            return jsonFailed.toString(2);
        }catch(Exception e)
        {
            // The fallback is a literal string so building it cannot throw again.
            return "{ \"code\":311, \"description\":\"Unable to generate json error\" }";
        }
    }

    /**
     * Callers cast null to List<String> to reach the list overload; this one wraps a single id,
     * and a null id means no "data" array at all.
     */
    private static String MakeResultJson(int errorCode, String singleProductID, String description)
    {
        if (singleProductID == null)
        {
            return MakeResultJson(errorCode, (List<String>)null, description);
        }else
        {
            ArrayList<String> list = new ArrayList<String>(1);
            list.add(singleProductID);
            return MakeResultJson(errorCode, list, description);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Purchase product API
    //--------------------------------------------------------------------------------------------
    public static native void   OnPurchaseProductCallbackNative(String jstrResult);

    /**
     * Same GL-thread hop as OnQueryProductsCallback, for purchase results.
     */
    public static void          OnPurchaseProductCallback(final String strResult)
    {
        Native.TryRunOnGLThread(new Runnable()
        {
            @Override
            public void run()
            {
                IapManager.OnPurchaseProductCallbackNative(strResult);
            }
        });
    }

    /**
     * Main function to call purchase a product
     * Here we won't use query product API to get product detail.
     * @param productID
     */
    public static void TryPurchaseProduct(final String productID)
    {
        // A purchase runs in three steps: check that Init ran, ping the payment server, then
        // onPingServerOK connects and launches the flow.
        HLLog.d("[TryPurchaseProduct] " + productID);

        if (s_cIapManager == null || s_cIapManager.mBillingClient == null)
        {
            OnPurchaseProductCallback(MakeResultJson(300, productID, "System not initialised"));
            return;
        }

        // A failed ping reports the server's own errorCode as the result code, with the given
        // product id in "data".
        AmazonManager.IPaymentVerifierListener callbackPingBack = new AmazonManager.IPaymentVerifierListener()
        {
            @Override
            public void OnResponse(int errorCode, String strResult)
            {
                if (errorCode == 200)
                {
                    s_cIapManager.onPingServerOK(productID);
                }else
                {
                    IapManager.OnPurchaseProductCallback(MakeResultJson(errorCode, productID, "Server is offline"));
                }
            }
        };
        AmazonManager.TryPingPaymentServer(callbackPingBack);
    }

    /**
     * Queues the flow launch behind a connection; a failed setup reports 2021 for this product.
     */
    public void onPingServerOK(final String productID)
    {
        Runnable runnableFailRequest = new Runnable()
        {
            @Override
            public void run()
            {
                IapManager.OnPurchaseProductCallback(MakeResultJson(2021, productID, "billing system setup fail"));
            }
        };
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (mBillingClient == null) { return; }
                HLLog.d("Launching in-app purchase flow.");
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(productID).setType(BillingClient.SkuType.INAPP).build();
                // The flow's outcome is not read here; it arrives later in onPurchasesUpdated.
                mBillingClient.launchBillingFlow(Native.GetMainActivity(), purchaseParams);
            }
        };
        executeServiceRequest(runnable, runnableFailRequest);
    }

    /**
     * Callback from Google Play Billing (also called from Init with purchases still owned)
     * Successful purchases are verified by the payment server before being reported
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases)
    {
        if (responseCode == BillingClient.BillingResponse.OK)
        {
            if (purchases != null)
            {
                // waitingSet holds purchases still awaiting a verification answer, and
                // verificationMap keeps only those answered with 200 and a result. The report
                // fires when the set empties, after the last answer in whatever order: with A
                // answered 200 and B failing, the report covers only A. An empty list starts no
                // verification, so nothing is reported.
                final HashSet<Purchase> waitingSet = new HashSet<>(purchases);
                final HashMap<Purchase, String> verificationMap = new HashMap<>();

                for (final Purchase purchase : purchases)
                {
                    AmazonManager.IPaymentVerifierListener  listener = new AmazonManager.IPaymentVerifierListener()
                    {
                        @Override
                        public void OnResponse(int errorCode, String strResult)
                        {
                            waitingSet.remove(purchase);

                            if (errorCode == 200 && strResult != null)
                            {
                                verificationMap.put(purchase, strResult);
                            }else
                            {
                                HLLog.e("error occurred when doing payment verification");
                            }
                            // Report once every purchase has been answered
                            if (waitingSet.isEmpty())
                            {
                                OnVerifyAllPurchases(verificationMap);
                            }
                        }
                    };

                    // Each purchase is verified from its original JSON and signature; the listener
                    // above counts its answer.
                    AmazonManager.TryVerifyPayment(purchase.getOriginalJson(), purchase.getSignature(), false, listener);
                }
            }
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED)
        {
            // Handle an error caused by a user cancelling the purchase flow.
            if (purchases != null)
            {
                // Each cancelled purchase's SKU is listed, giving code 2004 with one 2024 entry
                // per SKU.
                LinkedList<String> orders = new LinkedList<String>();
                for (Purchase p : purchases)
                {
                    orders.add(p.getSku());
                }
                OnPurchaseProductCallback(MakeResultJson(2004, orders, "User cancelled"));
            } else
            {
                OnPurchaseProductCallback(MakeResultJson(2004, (List<String>) null, "User cancelled"));
            }
        } else
        {
            // Handle any other error codes.
            if (purchases != null)
            {
                // Any other billing code gives 2005, with the numeric billing code placed in the
                // description.
                LinkedList<String> orders = new LinkedList<String>();
                for (Purchase p : purchases)
                {
                    orders.add(p.getSku());
                }
                OnPurchaseProductCallback(MakeResultJson(2005, orders, "Other errors (code:" + responseCode + ")"));
            } else
            {
                OnPurchaseProductCallback(MakeResultJson(2005, (List<String>) null, "Other errors (code:" + responseCode + ")"));
            }
        }
    }

    /**
     * Builds a single report for every purchase that passed verification, consuming each reported
     * purchase.
     */
    private void OnVerifyAllPurchases(HashMap<Purchase, String> purchaseResultMap)
    {
        Runnable runnableFailRequest = new Runnable()
        {
            @Override
            public void run()
            {
                // Used if reconnecting for a consume fails; it sends a separate 2021 report
                // besides the main one.
                IapManager.OnPurchaseProductCallback(MakeResultJson(2021, (List<String>)null, "Setup billing fail"));
            }
        };
        try
        {
            JSONArray jsonArrayTransactionID = new JSONArray();
            // HashMap key order is unspecified, so "data" entries may not follow the order in
            // which purchases arrived.
            Set<Purchase>   listPurchase = purchaseResultMap.keySet();
            for (final Purchase purchase : listPurchase)
            {
                String resultJson = purchaseResultMap.get(purchase);
                if (resultJson == null)
                {
                    HLLog.e("unable to find transaction id");
                    continue;
                }

                // A server result that is not valid JSON throws to the catch below, and the whole
                // batch is then reported as 311.
                JSONObject resultJsonObject = new JSONObject(resultJson);
                JSONObject jsonTransactionID = new JSONObject();
                jsonTransactionID.put("sku_id", purchase.getSku());
                jsonTransactionID.put("code", 200);

                // An answer without a "code" is skipped entirely: no consume and no entry in the
                // report.
                if (!resultJsonObject.has("code") || resultJsonObject.isNull("code"))
                {
                    HLLog.d("verification result does not have code");
                    continue;
                }

                // NOTE: Consume the purchase so that it can be bought again
                Runnable runnableConsume = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mBillingClient == null) { return; }
                        mBillingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener()
                        {
                            @Override
                            public void onConsumeResponse(int responseCode, String purchaseToken)
                            {
                                // Do nothing
                            }
                        });
                    }
                };

                String      result_code = resultJsonObject.getString("code");
                // "o" keeps the entry's 200; "t" and any unlisted value set 2024; "c" sets 2022
                // and is consumed but left out of the report.
                switch (result_code)
                {
                    case "o":
                    {
                        break;
                    }
                    case "t":
                    {
                        jsonTransactionID.put("code", 2024);
                        break;
                    }
                    case "c":
                    {
                        jsonTransactionID.put("code", 2022);
                        HLLog.d("failed verification! Might be hacker\n");
                        executeServiceRequest(runnableConsume, runnableFailRequest);
                        // continue skips the shared consume and report steps below, since this
                        // case already queued its consume.
                        continue;
                    }
                    default:
                    {
                        HLLog.d("Unknown code from verification: \"" + result_code+"\"");
                        jsonTransactionID.put("code", 2024);
                        break;
                    }
                }
                // Every purchase that reaches here is consumed and listed, whatever code its entry
                // carries.
                executeServiceRequest(runnableConsume, runnableFailRequest);
                jsonArrayTransactionID.put(jsonTransactionID);
            }

            JSONObject resultRoot = new JSONObject();
            // The top-level code is 200 even when entries carry other codes or "data" is empty.
            resultRoot.put("code", 200);
            resultRoot.put("data", jsonArrayTransactionID);

            String strResult = resultRoot.toString(2);

            OnPurchaseProductCallback(strResult);
        } catch (Exception e)
        {
            OnPurchaseProductCallback(MakeResultJson(311, (List<String>)null, "fail to generate json"));
        }
    }

    //--------------------------------------------------------------------------------------------
    // Helper function
    //--------------------------------------------------------------------------------------------
    private void startServiceConnection(final Runnable executeOnSuccess, final Runnable executeOnFailed)
    {
        // With no client, the failure Runnable runs at once on the caller's thread.
        if (mBillingClient == null)
        {
            executeOnFailed.run();
            return;
        }

        // Connection is asynchronous; the setup listener decides which of the two Runnables to
        // run.
        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int billingResponseCode)
            {
                HLLog.d("Setup finished. Response code: " + billingResponseCode);

                if (billingResponseCode == BillingClient.BillingResponse.OK)
                {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) { executeOnSuccess.run(); }
                } else
                {
                    mIsServiceConnected = false;
                    if (executeOnFailed != null) { executeOnFailed.run(); }
                }

                // Recorded after the chosen Runnable has run, whether setup succeeded or not.
                mBillingClientResponseCode = billingResponseCode;
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // A disconnect only clears the flag; the next executeServiceRequest starts a new
                // connection.
                mIsServiceConnected = false;
            }
        });
    }

    // Runs the request right away if the service is connected, otherwise connects first.
    public void executeServiceRequest(Runnable request, final Runnable executeOnFailed)
    {
        HLLog.d("executeServiceRequest: mIsServiceConnected:" + mIsServiceConnected);

        if (mIsServiceConnected)
        {
            // When connected, the request runs synchronously on the caller's thread and the
            // failure Runnable is not used.
            request.run();
        } else
        {
            // If we're not connected, we need to start the connection flow
            startServiceConnection(request, executeOnFailed);
        }
    }
}
