/*
 * Id and price pair handed to native code; purchase results leave price empty.
 */
package com.rennoto.plugin.iap;

public class Product {
    public Product(String id, String price){
        _id = id;
        _price = price;
    }

    public String getId() {
        return _id;
    }

    public String getPrice() {
        return _price;
    }

    private String _id;
    private String _price;
}
