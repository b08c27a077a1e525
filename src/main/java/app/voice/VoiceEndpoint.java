package app.voice;

import java.util.UUID;

import org.json.JSONObject;

import app.eq.ConfigParser;

/** The UDP voice node that CloudTransport streams to, and the checks on the cloud order that name it. */
public final class VoiceEndpoint {
    public final String address;
    public final int port;
    public final UUID uuid;
    public final UUID deviceId;

    public VoiceEndpoint(String address, int port, UUID uuid, UUID deviceId) {
        this.address = address;
        this.port = port;
        this.uuid = uuid;
        this.deviceId = deviceId;
    }

    /** The cloud that allocate-port hands out in "special_mobile" mode. */
    public static boolean isSpecialEndpoint(JSONObject order) {
        return order != null && "special_mobile".equals(order.optString("cloud_endpoint", ""));
    }

    /** A special cloud whose order names the node's ip and port, so the voice can stream to it. */
    public static boolean isVoiceCloud(JSONObject order) {
        return isSpecialEndpoint(order) && ConfigParser.hasCloud(order);
    }
}
