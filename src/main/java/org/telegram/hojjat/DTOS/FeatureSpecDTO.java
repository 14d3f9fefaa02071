package org.telegram.hojjat.DTOS;

import java.util.List;
import java.util.Map;

/**
 * The enabled feature names (such as "radar" or "trending.video") and their text parameters.
 */
public class FeatureSpecDTO {
    private List<String> features;
    private Map<String, String> params;

    public List<String> getFeatures() {
        return features;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
