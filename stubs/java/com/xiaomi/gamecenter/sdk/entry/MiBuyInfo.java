package com.xiaomi.gamecenter.sdk.entry;

/**
 * Stand-in for the Xiaomi game-center SDK: one order.
 */
public class MiBuyInfo {
    String cpOrderId;
    String productCode;
    int amount;
    int count;

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
