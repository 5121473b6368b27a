/*
 * Verifier state while every condition so far has held. require tests the value and either returns
 * this object or switches to a FailingVerifier carrying the value, tag, fallback and mode; compute
 * returns the value.
 */
package verification;

import base.Verifier;

import checks.NullChecks;

import embedding.Checks;

import functions.UnaryFunction;

public final class PassingVerifier extends Verifier {
    public final Fallback fallback;
    public final int verificationMode;
    public final Object value;

    @Override
    public final Verifier require(String str, UnaryFunction condition) {
        Object value2 = this.value;
        return ((Boolean) condition.invoke(value2)).booleanValue()?this:new FailingVerifier(value2, str, this.fallback, this.verificationMode);
    }

    public PassingVerifier(Object value2, int i, Fallback fallback2) {
        NullChecks.checkParameter(value2, "value");
        Checks.checkEnum("verificationMode", i);
        this.value = value2;
        this.verificationMode = i;
        this.fallback = fallback2;
    }

    @Override
    public final Object compute() {
        return this.value;
    }
}
