/*
 * Notified of an earned reward, with its amount, label and network.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPEarnedRewardListener {
    void onUserEarnedReward(int amount, String label, String adNetwork);
}
