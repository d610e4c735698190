/*
 * Mutable holder for one feature toggle: its name, whether it is on, an optional variant name and
 * an optional payload string. FeatureToggleParser builds instances from JSON, and ToggleListSource
 * uses an enabled toggle's payload, or failing that its variant, as a setting value. The shorter
 * constructors chain to the four-argument one, leaving enabled false and variant and payload null.
 */
package app.features;

/**
 * 特性开关
 */
public class FeatureToggle {

    /**
     * 开关名称
     */
    public String name;

    /**
     * 开关是否开启
     */
    public boolean enabled;

    /**
     * 开关变体
     */
    public String variant;

    /**
     * 开关变体载荷
     */
    public String payload;


    public String getName() {
        return name;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public String getVariant() {
        return variant;
    }

    public String getPayload() {
        return payload;
    }

    public FeatureToggle(String name) {
        this(name, false);
    }

    public FeatureToggle(String name, boolean enabled) {
        this(name, enabled, null, null);
    }

    public FeatureToggle(String name, boolean enabled, String variant, String payload) {
        this.name = name;
        this.enabled = enabled;
        this.variant = variant;
        this.payload = payload;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "FeatureToggle{" +
                "name='" + name + '\'' +
                ", enabled=" + enabled +
                ", variant='" + variant + '\'' +
                ", payload='" + payload + '\'' +
                '}';
    }
}
