// Stand-in for the AppLovin MAX SDK's MaxReward (ad service, not reachable here): the reward of a rewarded ad,
// as set for the ad unit on the dashboard (none here: empty label, amount 0, as the SDK's default reward).
package com.applovin.mediation;

/**
 * Unlike the SDK's, this has no getLabel or getAmount.
 */
public class MaxReward {
    private final String m_Label;
    private final int m_Amount;

    public MaxReward(String label, int amount) {
        m_Label = label;
        m_Amount = amount;
    }

    @Override
    public String toString() {
        return "MaxReward{label=" + m_Label + ", amount=" + m_Amount + "}";
    }
}
