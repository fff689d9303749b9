// Stand-in for the Amazon In-App Purchasing SDK, which no registry here serves: only what AmazonIAPImpl calls.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no purchase date, cancel date or canceled flag, unlike the SDK's Receipt.
 */
public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;

    public Receipt(String receiptId, String sku, ProductType productType) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject().put("receiptId", receiptId).put("sku", sku).put("itemType", productType);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
