package net.fenrirel.android.cip;

import androidx.annotation.NonNull;

import net.fenrirel.android.cip.location.DeviceInfo;

/**
 * Simple class for storing a timestamp and the corresponding value
 */
public class TimedValue implements Comparable<TimedValue> {
    private String value;
    private long timestampMillis;

    /**
     * Constructor for TimedValue
     * @param value value to store
     * @param timestampMillis corresponding timestamp
     */
    public TimedValue(String value, long timestampMillis) {
        this.value = value;
        this.timestampMillis = timestampMillis;
    }

    /**
     * Ordering is reversed: a later timestamp sorts first. With a at 2000 and b at 1000,
     * a.compareTo(b) returns -1, so sorting yields newest first. The value takes no part in
     * ordering.
     */
    @Override
    public int compareTo(@NonNull TimedValue o) {
        return timestampMillis < o.getTimestamp() ? 1 : timestampMillis == o.getTimestamp() ? 0 : -1;
    }

    /**
     * @return the stored value
     */
    public String getValue() {
        return value;
    }

    /**
     * Set the stored value
     * @param value value to store
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the stored timestamp
     */
    public long getTimestamp() {
        return timestampMillis;
    }

    /**
     * Format the stored timestamp to text
     * @return the formatted timestamp as a human-readable String
     */
    public String formatTimestamp() {
        return DeviceInfo.formatTimestamp(timestampMillis);
    }

    /**
     * Two instances are equal only when both the timestamp and the value match, whereas compareTo
     * looks at the timestamp alone.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof TimedValue) {
            TimedValue tv = (TimedValue) o;
            return tv.getTimestamp() == timestampMillis && tv.getValue().equals(value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = (int) (timestampMillis ^ (timestampMillis >>> 32));
        return 31 * result + (value == null ? 0 : value.hashCode());
    }
}
