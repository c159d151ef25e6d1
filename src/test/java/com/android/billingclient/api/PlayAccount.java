package com.android.billingclient.api;

import java.util.ArrayList;

/** The tests' hand on the Play Billing stand-in: what the account owns, and whether the store is there. */
public class PlayAccount
{
    public static void own(String type, String sku, String token, int state, int quantity) throws Exception
    {
        String json = String.format("{'productIds':['%s'],'purchaseToken':'%s','purchaseState':%d,'quantity':%d}",
                sku, token, state, quantity).replace('\'', '"');
        BillingClient.owned.computeIfAbsent(type, t -> new ArrayList<>()).add(new Purchase(json, "c2lnbmVk"));
    }

    public static void storeAvailable(boolean available)
    {
        BillingClient.storeAvailable = available;
    }

    public static void reset()
    {
        BillingClient.owned.clear();
        BillingClient.storeAvailable = true;
    }
}
