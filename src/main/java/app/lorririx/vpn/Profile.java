/*
 * Holds one VPN profile as immutable strings: id, display name, config text, endpoint, routing
 * class, server and stealth id. json writes all seven fields under keys named after them.
 */
package app.lorririx.vpn;

import org.json.JSONObject;

public final class Profile {
    public final String id;
    public final String name;
    public final String config;
    public final String endpoint;
    public final String routing;
    public final String server;
    public final String stealthId;

    /**
     * The shorter constructors fill server and stealthId with empty strings rather than null.
     */
    public Profile(String id, String name, String config, String endpoint, String routing) {
        this(id, name, config, endpoint, routing, "", "");
    }

    public Profile(String id, String name, String config,
                   String endpoint, String routing, String server) {
        this(id, name, config, endpoint, routing, server, "");
    }

    public Profile(String id, String name, String config,
                   String endpoint, String routing, String server, String stealthId) {
        this.id = id;
        this.name = name;
        this.config = config;
        this.endpoint = endpoint;
        this.routing = routing;
        this.server = server;
        this.stealthId = stealthId;
    }

    /**
     * The object built here has exactly the seven keys id, name, config, endpoint, routing, server
     * and stealthId.
     */
    public JSONObject json() throws Exception {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("name", name);
        object.put("config", config);
        object.put("endpoint", endpoint);
        object.put("routing", routing);
        object.put("server", server);
        object.put("stealthId", stealthId);
        return object;
    }
}
