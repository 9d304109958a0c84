// Part of the in-app billing stand-in (Google Play billing can't be had here): the purchases the
// user owns.
package com.brivitor.tw.utils.pay_util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases;

    Inventory(List<Purchase> purchases) {
        this.purchases = new ArrayList<>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}
