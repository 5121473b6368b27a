/*
 * Immutable value describing one notification to schedule: a numeric id, title, body, an
 * epochMillis time, an optional payload and a preferAlarmClock flag, compared on all six fields.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

public final class ScheduledNotification {
    public final int id;
    public final String title;
    public final String body;
    public final long epochMillis;
    /**
     * May be null: equals and hashCode both handle it, and a null payload hashes as 0.
     */
    public final String payload;
    public final boolean preferAlarmClock;

    public ScheduledNotification(int id, String title, String body, long epochMillis, String payload, boolean preferAlarmClock) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.epochMillis = epochMillis;
        this.payload = payload;
        this.preferAlarmClock = preferAlarmClock;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScheduledNotification)) {
            return false;
        }
        ScheduledNotification other2 = (ScheduledNotification) other;
        // epochMillis is compared exactly, so two notifications one millisecond apart are not
        // equal.
        return this.id == other2.id && Intrinsics.areEqual(this.title, other2.title) && Intrinsics.areEqual(this.body, other2.body) && this.epochMillis == other2.epochMillis && Intrinsics.areEqual(this.payload, other2.payload) && this.preferAlarmClock == other2.preferAlarmClock;
    }

    public final int hashCode() {
        int result = Integer.hashCode(this.id) * 31;
        // title and body are hashed directly, so both must be non-null for hashCode to work; each
        // step multiplies by 31 before the next field is added.
        result = (this.title.hashCode() + result) * 31;
        result = (this.body.hashCode() + result) * 31;
        result = (Long.hashCode(this.epochMillis) + result) * 31;
        result = (result + (this.payload == null ? 0 : this.payload.hashCode())) * 31;
        return Boolean.hashCode(this.preferAlarmClock) + result;
    }

    public final String toString() {
        return "SyvavoScheduledNotification(id=" + this.id + ", title=" + this.title + ", body=" + this.body + ", epochMillis=" + this.epochMillis + ", payload=" + this.payload + ", preferAlarmClock=" + this.preferAlarmClock + ")";
    }
}
