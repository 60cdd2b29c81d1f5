/*
 * Holds one purchasable product as strings. The fields are public and are also read through
 * getters; productId has no getter.
 */
package com.my.texttomp3.bl.bizinterface.model;

/** One product of queryProductInfo (1041). productType "1" = VIP (quantity = months), else coins. */
public class ChargeInfo {
    public String productId;
    public String productType;
    public String price;
    public String promotionPrice;
    public String quantity;

    public String getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    public String getPromotionPrice() {
        return promotionPrice;
    }

    public String getQuantity() {
        return quantity;
    }
}
