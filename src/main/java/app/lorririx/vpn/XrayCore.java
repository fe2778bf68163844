package app.lorririx.vpn;

import libXray.LibXray;

import org.json.JSONObject;

/** Thin wrapper over the LibXray JSON API. */
final class XrayCore {
    private XrayCore() { }

    /** Starts Xray with the given JSON config; throws if the core reports failure. */
    static synchronized void run(String xrayJson) throws Exception {
        // All core calls are synchronized on the class, so start, stop and state queries never
        // interleave.
        call(new JSONObject().put("method", "runXray")
                .put("payload", new JSONObject().put("xrayJson", xrayJson)));
    }

    /** Stops the core, ignoring any failure. */
    static synchronized void stop() {
        try { call(new JSONObject().put("method", "stopXray")); } catch (Exception ignored) { }
    }

    static synchronized boolean running() {
        try {
            // A reply without a data object ends in the catch and reads as not running.
            return call(new JSONObject().put("method", "getXrayState"))
                    .optJSONObject("data").optBoolean("running");
        } catch (Exception e) {
            return false;
        }
    }

    private static JSONObject call(JSONObject request) throws Exception {
        // Every request carries the API version.
        request.put("apiVersion", 3);
        JSONObject result = new JSONObject(LibXray.invoke(request.toString()));
        // A missing success flag counts as failure.
        if (!result.optBoolean("success"))
            throw new IllegalStateException("xray: " + result.optString("error"));
        return result;
    }
}
