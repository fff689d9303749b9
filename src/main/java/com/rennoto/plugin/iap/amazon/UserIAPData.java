/*
 * An immutable pair of an Amazon user id and marketplace, both set once in the constructor; only
 * the user id has a getter.
 */
package com.rennoto.plugin.iap.amazon;

public class UserIAPData {
    private final String _amazonUserId;
    private final String _amazonMarketplace;

    public UserIAPData(String amazonUserId, String amazonMarketplace) {
        _amazonUserId = amazonUserId;
        _amazonMarketplace = amazonMarketplace;
    }

    public String getAmazonUserId() {
        return _amazonUserId;
    }
}
