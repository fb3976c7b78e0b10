// Part of the stand-in for AppLovin MAX, an ad service that is not rebuilt (see StandInUnits.java).
package com.applovin.mediation.ads;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one rewarded ad per unit id; unlike MAX, where the reward follows the user watching the
 * ad, onShown grants the configured reward on every show.
 */
public class MaxRewardedAd extends FullscreenAd {

    private static final Map<String, MaxRewardedAd> sInstances = new HashMap<String, MaxRewardedAd>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    // One instance an ad unit.
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Context context) {
        MaxRewardedAd ad = sInstances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            sInstances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onShown(final MaxAd ad) {
        JSONObject reward = StandInUnits.unit(getAdUnitId()).optJSONObject("reward");
        final int amount = reward != null ? reward.optInt("amount", 0) : 0;
        final String label = reward != null ? reward.optString("label", "") : "";
        StandInUnits.post(() -> {
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
                    public int getAmount() {
                        return amount;
                    }

                    public String getLabel() {
                        return label;
                    }
                });
            }
        });
    }
}
