// Stand-in for RevenueCat's billing service (not reachable here); answers unpaid, called members only.
// Holds no entitlement: nothing here grants "Pro".
package com.revenuecat.purchases;

import java.util.HashMap;
import java.util.Map;

public class EntitlementInfos {
    final Map<String, EntitlementInfo> all = new HashMap<>();

    public EntitlementInfo get(String identifier) { return all.get(identifier); }

    public Map<String, EntitlementInfo> getActive() {
        Map<String, EntitlementInfo> active = new HashMap<>();
        for (Map.Entry<String, EntitlementInfo> e : all.entrySet())
            if (e.getValue().isActive()) active.put(e.getKey(), e.getValue());
        return active;
    }
}
