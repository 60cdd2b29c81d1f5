/*
 * Outcome callback for a coin spend started by CoinManager.consume.
 */
package com.my.texttomp3.bl.charge;

public interface ConsumeCallback {
    void onSuccess();
    void onFailure();
}
