// Stand-in for the Amazon In-App Purchasing SDK, which no registry here serves: only what AmazonIAPImpl calls.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
