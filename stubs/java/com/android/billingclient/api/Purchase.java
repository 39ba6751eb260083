// Stand-in for Google Play Billing's Purchase (see BillingClient): reads the purchase's JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.parsed = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        // Reads only purchaseToken, while Play Billing first tries a token key.
        return parsed.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return parsed.optBoolean("acknowledged", true);
    }
}
