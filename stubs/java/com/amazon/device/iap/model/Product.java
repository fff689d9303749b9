// Stand-in for the Amazon In-App Purchasing SDK, which no registry here serves: only what AmazonIAPImpl calls.
package com.amazon.device.iap.model;

/**
 * Carries no title, description or icon URL, unlike the SDK's Product.
 */
public final class Product {
    private final String sku;
    private final String price;
    private final ProductType productType;

    public Product(String sku, String price, ProductType productType) {
        this.sku = sku;
        this.price = price;
        this.productType = productType;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public ProductType getProductType() {
        return productType;
    }

    @Override
    public String toString() {
        return sku + " " + price + " " + productType;
    }
}
