/* Stand-in for the Xsolla subscriptions SDK entity, which is not served here. */
package com.xsolla.android.subscriptions.entity.response;

public class Plan {
    private Period period;
    private Integer trialPeriod;
    private PlanCharge charge;
    private String planExternalId;

    public Period getPeriod() {
        return period;
    }

    public Integer getTrialPeriod() {
        return trialPeriod;
    }

    public PlanCharge getCharge() {
        return charge;
    }

    public String getPlanExternalId() {
        return planExternalId;
    }
}
