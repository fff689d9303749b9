// Stand-in for Google Play Billing 1.x, which no registry here serves: only what AndroidIAPImpl calls.
// PlayStore is the store behind it: a catalog of SKUs with prices, the user's purchases, and an RSA
// key that signs each purchase's JSON. It answers unpaid: a billing flow ends without a purchase
// unless a test's own call to payNextPurchase() says that the next one is paid.
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayStore {
    public static final Map<String, String> catalog = new LinkedHashMap<>();
    public static final List<Purchase> purchases = new ArrayList<>();
    public static boolean serviceAvailable = true;
    private static boolean nextPurchasePaid;
    private static int orders;
    private static final KeyPair keys = generateKeys();

    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The base64 X.509 public half of the key that signs every purchase. */
    public static String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    public static void reset() {
        catalog.clear();
        purchases.clear();
        serviceAvailable = true;
        nextPurchasePaid = false;
    }

    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    static boolean takePayment() {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        return paid;
    }

    static Purchase owned(String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.getSku().equals(sku)) return purchase;
        }
        return null;
    }

    /** Records a purchase of the SKU for the user, signed by the store. */
    public static Purchase buy(String sku) {
        try {
            // Unlike a Play purchase's JSON, this carries no packageName or purchaseToken.
            String json = new JSONObject().put("orderId", "GPA." + (++orders)).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(json.getBytes());
            Purchase purchase = new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
            purchases.add(purchase);
            return purchase;
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
