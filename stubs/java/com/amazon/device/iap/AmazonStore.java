// Stand-in for the Amazon In-App Purchasing SDK, which no registry here serves: only what AmazonIAPImpl calls.
// AmazonStore is the store behind it: a signed-in user (none until a call sets one), a catalog of
// products and the user's receipts. It answers unpaid: a purchase fails unless a test's own call to
// payNextPurchase() says that the next one is paid; then a receipt is made and owned.
package com.amazon.device.iap;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AmazonStore {
    public static UserData user;
    public static boolean failing;
    public static final Map<String, Product> catalog = new LinkedHashMap<>();
    public static final List<Receipt> receipts = new ArrayList<>();
    public static final Set<String> fulfilled = new HashSet<>();
    private static boolean nextPurchasePaid;
    private static int receiptCount;

    private AmazonStore() {}

    public static void reset() {
        user = null;
        failing = false;
        catalog.clear();
        receipts.clear();
        fulfilled.clear();
        nextPurchasePaid = false;
    }

    public static void signIn(String userId, String marketplace) {
        user = new UserData(userId, marketplace);
    }

    public static void addProduct(String sku, String price, ProductType type) {
        catalog.put(sku, new Product(sku, price, type));
    }

    public static void payNextPurchase() {
        nextPurchasePaid = true;
    }

    static boolean takePayment() {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        return paid;
    }

    /** A request fails while no user is signed in, or after a call has made the store fail. */
    static boolean refuses() {
        return user == null || failing;
    }

    static UserData currentUser() {
        return user != null ? user : new UserData(null, null);
    }

    static boolean owned(String sku) {
        for (Receipt receipt : receipts) {
            if (receipt.getSku().equals(sku)) return true;
        }
        return false;
    }

    /** Makes a receipt of the SKU for the user and keeps it as owned. */
    public static Receipt buy(String sku) {
        Receipt receipt = new Receipt("receipt-" + (++receiptCount), sku, catalog.get(sku).getProductType());
        receipts.add(receipt);
        return receipt;
    }
}
