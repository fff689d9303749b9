// Stand-in for the Amazon In-App Purchasing SDK, which no registry here serves: only what AmazonIAPImpl calls.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
    private final String id = UUID.randomUUID().toString();

    @Override
    public String toString() {
        return id;
    }
}
