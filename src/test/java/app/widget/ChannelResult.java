package app.widget;

import io.flutter.plugin.common.MethodChannel;

/** What the Dart side receives for one method call. */
public class ChannelResult implements MethodChannel.Result {
    public Object value; public String error; public boolean missing;
    public void success(Object r) { value = r; }
    /**
     * Keeps only the error code; the message and details are dropped.
     */
    public void error(String code, String m, Object d) { error = code; }
    public void notImplemented() { missing = true; }
}
