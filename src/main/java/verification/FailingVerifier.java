/*
 * Verifier state entered once a condition fails. The constructor builds a VerificationException
 * from the value and tag and trims its stack trace. Later require calls are ignored, and compute
 * throws that exception, logs the message and returns null, or returns null silently, depending on
 * the mode.
 */
package verification;

import android.util.Log;

import base.Verifier;

import checks.NullChecks;

import collections.ArrayCollection;
import collections.Empty;

import embedding.Checks;

import enums.Ordinals;

import errors.UnmatchedBranchException;

import functions.UnaryFunction;

import java.util.ArrayList;
import java.util.Collection;

public final class FailingVerifier extends Verifier {
    public final VerificationException exception;
    public final int verificationMode;
    public final Object value;
    public final String tag;

    public FailingVerifier(Object value2, String str, Fallback fallback, int i) {
        NullChecks.checkParameter(value2, "value");
        Checks.checkEnum("verificationMode", i);
        this.value = value2;
        this.tag = str;
        this.verificationMode = i;
        String message = Verifier.createMessage(value2, str);
        NullChecks.checkParameter(message, "message");
        VerificationException thisException = new VerificationException(message);
        StackTraceElement[] stackTrace = thisException.getStackTrace();
        NullChecks.checkReturnValue(stackTrace, "stackTrace");
        // Keep only the last (length - 2) frames, dropping the two innermost ones.
        int count = stackTrace.length - 2;
        // Example: a one-frame trace gives a count of -1, which is clamped to 0, leaving the trace
        // empty.
        if (count < 0) {
            count = 0;
        }
        if (count < 0) {
            throw new IllegalArgumentException("Requested element count " + count + " is less than zero.");
        }
        Collection stackTrace2 = Empty.INSTANCE;
        // Example: a 10-frame trace gives a count of 8, and the loop copies indexes 2 to 9.
        if (count != 0) {
            int length = stackTrace.length;
            if (count >= length) {
                if (length != 0) {
                    if (length != 1) {
                        stackTrace2 = new ArrayList<>(new ArrayCollection(stackTrace, false));
                    } else {
                        stackTrace2 = android.support.v4.media.session.a_2.G(stackTrace[0]);
                    }
                }
            } else if (count == 1) {
                // With three frames the count is 1, so only the frame at index 2 is kept.
                stackTrace2 = android.support.v4.media.session.a_2.G(stackTrace[length - 1]);
            } else {
                ArrayList list = new ArrayList<>(count);
                stackTrace2 = list;
                for (int index = length - count; index < length; index++) {
                    list.add(stackTrace[index]);
                }
            }
        }
        // The trimmed list replaces the trace; an empty list leaves the exception with no frames.
        thisException.setStackTrace((StackTraceElement[]) stackTrace2.toArray(new StackTraceElement[0]));
        this.exception = thisException;
    }

    @Override
    public final Verifier require(String str, UnaryFunction condition) {
        // Later conditions are not evaluated, so the first failing tag is the one reported.
        return this;
    }

    @Override
    public final Object compute() {
        switch (Ordinals.of(this.verificationMode)) {
            case 0:
                // The outer throw is never reached, because rethrow always throws the stored
                // exception.
                throw rethrow(this.exception);
            case 1:
                String message = Verifier.createMessage(this.value, this.tag);
                NullChecks.checkParameter(message, "message");
                // The message is rebuilt from the value and tag and logged at debug level under
                // tag f.
                Log.d("f", message);
                return null;
            case 2:
                return null;
            default:
                throw new UnmatchedBranchException();
        }
    }

    // Throws the given throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
