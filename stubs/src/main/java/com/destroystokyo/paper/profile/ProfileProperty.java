// Stand-in for Paper's com.destroystokyo.paper.profile.ProfileProperty: only what RPP calls (see README).
package com.destroystokyo.paper.profile;

import java.util.Objects;

public final class ProfileProperty {
    private final String name;
    private final String value;
    private final String signature;

    public ProfileProperty(String name, String value) {
        this(name, value, null);
    }

    /**
     * Only nulls are rejected; Paper also rejects names over 64 characters and over-long values or
     * signatures.
     */
    public ProfileProperty(String name, String value, String signature) {
        this.name = Objects.requireNonNull(name, "name");
        this.value = Objects.requireNonNull(value, "value");
        this.signature = signature;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** Null if unsigned. */
    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty p
                && name.equals(p.name) && value.equals(p.value) && Objects.equals(signature, p.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }
}
