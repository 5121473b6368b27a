/*
 * Version made of major, minor and patch numbers plus a pre-release label. Ordering compares a
 * BigInteger built lazily for each version, while equality and hashing use only the three numbers.
 */
package verification;

import checks.NullChecks;

import core.LazyValue;

import java.math.BigInteger;

import lambdas.IndexedLambda;

import text.StringChecks;

public final class SemanticVersion implements Comparable {
    public static final SemanticVersion VERSION_0_1_0;
    /**
     * Holds a value built by an IndexedLambda bound to this instance; compareTo reads it on both
     * sides.
     */
    public final LazyValue bigInteger;
    public final int major;
    public final int minor;
    public final int patch;
    public final String preRelease;

    static {
        new SemanticVersion(0, 0, 0, "");
        VERSION_0_1_0 = new SemanticVersion(0, 1, 0, "");
        new SemanticVersion(1, 0, 0, "");
    }

    @Override
    public final int compareTo(Object o) {
        SemanticVersion other = (SemanticVersion) o;
        NullChecks.checkParameter(other, "other");
        Object ownValue = this.bigInteger.getValue();
        NullChecks.checkReturnValue(ownValue, "<get-bigInteger>(...)");
        BigInteger bigInteger2 = (BigInteger) ownValue;
        Object otherValue = other.bigInteger.getValue();
        NullChecks.checkReturnValue(otherValue, "<get-bigInteger>(...)");
        return bigInteger2.compareTo((BigInteger) otherValue);
    }

    public SemanticVersion(int i, int i2, int i3, String preRelease2) {
        this.major = i;
        this.minor = i2;
        this.patch = i3;
        this.preRelease = preRelease2;
        this.bigInteger = new LazyValue(new IndexedLambda(3, this));
    }

    @Override
    public final String toString() {
        String preRelease2 = this.preRelease;
        // Example: version 1.4.2 with label rc1 prints as 1.4.2-rc1; a blank label adds no dash.
        if (StringChecks.isBlank(preRelease2)) {
            preRelease2 = "";
        } else {
            preRelease2 = '-' + preRelease2;
        }
        return this.major + "." + this.minor + "." + this.patch + preRelease2;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z;
        if (!(obj instanceof SemanticVersion)) {
            z = false;
        } else if (this.major != ((SemanticVersion) obj).major || this.minor != ((SemanticVersion) obj).minor || this.patch != ((SemanticVersion) obj).patch) {
            z = false;
        } else {
            z = true;
        }
        return z;
    }

    @Override
    public final int hashCode() {
        // Example: 1.2.3 gives ((1 + 527) * 31 + 2) * 31 + 3 = 507473.
        return (((this.major + 527) * 31) + this.minor) * 31 + this.patch;
    }
}
