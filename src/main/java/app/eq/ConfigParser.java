/*
 * Static helpers that turn server JSON into app values: model slots, DSP settings, conversion
 * options, display labels, packet loss and cleaned error text. Every method taking a JSONObject or
 * String accepts null and returns an empty or default result. parseDsp and mergeConfig layer new
 * server data over earlier data. findModelSlot uses the ModelInfo records that parseModelSlots
 * builds, and parseConvertOptions falls back on a model's defaults.
 */
package app.eq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ConfigParser {
    /**
     * Matches endpoint-like text: a dotted four-number address, "::", three hex groups ending in
     * colons, a host name with a port, or a port keyword followed by a digit.
     */
    public static final Pattern endpointPattern = Pattern.compile("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}|::|(?:[0-9a-fA-F]{1,4}:){3}|[a-zA-Z0-9.-]{1,253}\\.[a-zA-Z]{1,63}:[0-9]{1,5}|(?i:\\bport\\b|端口)[\\s:=：]*[0-9]");

    /**
     * NaN maps to min because Math.min and Math.max would pass NaN through; otherwise clamp(0.7,
     * 0, 0.5) is 0.5.
     */
    public static float clamp(float value, float min, float max) {
        if (Float.isNaN(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Only the last three decimal digits of modelSlotIndex name the slot, so 2005 means slot 5. A
     * negative or missing value gives null, and the first slot in list order with that index wins.
     */
    public static ModelInfo findModelSlot(JSONObject serverInfo) {
        if (serverInfo == null || !serverInfo.has("modelSlotIndex")) {
            return null;
        }
        long slotCode = serverInfo.optLong("modelSlotIndex", -1L);
        if (slotCode < 0) {
            return null;
        }
        int slotIndex = (int) (slotCode % 1000L);
        for (ModelInfo model : (ArrayList<ModelInfo>) parseModelSlots(serverInfo)) {
            if (model.slotIndex == slotIndex) {
                return model;
            }
        }
        return null;
    }

    /**
     * Maps known cloud_endpoint values to fixed labels; null info, an empty value or an unknown
     * value gives the generic label.
     */
    public static String cloudLabel(JSONObject serverInfo) {
        if (serverInfo == null) {
            return "云端";
        }
        String cloudEndpoint = serverInfo.optString("cloud_endpoint", "");
        return "special_mobile".equals(cloudEndpoint) ? "星澜云端"
                : "test".equals(cloudEndpoint) ? "测试云端"
                : "computer".equals(cloudEndpoint) ? "电脑云端"
                : "mobile".equals(cloudEndpoint) ? "普通手机云端"
                : "云端";
    }

    /** A cloud of any kind is assigned when the info names the node's ip and a port. */
    public static boolean hasCloud(JSONObject serverInfo) {
        return serverInfo != null && !serverInfo.optString("ip", "").isEmpty() && serverInfo.optInt("port", 0) > 0;
    }

    /**
     * Clamps to 50..300 percent and shows it as a multiplier and a percentage: 150 gives "1.5x
     * (150%)" and 20 gives "0.5x (50%)".
     */
    public static String formatRatio(int ratio) {
        int percent = Math.max(50, Math.min(300, ratio));
        return String.format(Locale.US, "%.1fx (%d%%)", percent / 100.0f, percent);
    }

    /**
     * Only positive values get an explicit sign: 3 gives "+3 半音" and 0 gives "0 半音".
     */
    public static String formatSemitones(int semitones) {
        return (semitones > 0 ? "+" + semitones : String.valueOf(semitones)) + " 半音";
    }

    public static boolean isServiceRunning(JSONObject serviceState) {
        return serviceState != null && "running".equals(serviceState.optString("service_status"));
    }

    public static boolean isErrorText(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Lowercasing makes the checks case-insensitive, so "Model Mismatch" matches.
        String normalized = value.toLowerCase(Locale.ROOT);
        return normalized.contains("404") || normalized.contains("mismatch") || normalized.contains("is empty");
    }

    /**
     * Returns NaN when recv is missing or negative, or when recv is 0 with no losses. A reported
     * loss_rate within 0..1 wins. Otherwise the rate is lost / (recv + lost): recv 95 and lost 5
     * give 0.05. A missing lost count gives NaN.
     */
    public static double packetLossRate(JSONObject serviceStatus) {
        if (serviceStatus == null) {
            return Double.NaN;
        }
        long received = serviceStatus.optLong("recv", -1L);
        long lost = serviceStatus.optLong("lost", -1L);
        if (received < 0 || (received == 0 && lost <= 0)) {
            return Double.NaN;
        }
        double reportedRate = serviceStatus.optDouble("loss_rate", Double.NaN);
        if (reportedRate >= 0.0 && reportedRate <= 1.0) {
            return reportedRate;
        }
        if (lost < 0) {
            return Double.NaN;
        }
        return (double) lost / (received + (double) lost);
    }

    /**
     * Returns a copy of incoming made by a JSON round trip. A non-empty modelSlots array in
     * current replaces whatever incoming holds. If copying throws, incoming itself is returned.
     */
    public static JSONObject mergeConfig(JSONObject current, JSONObject incoming) {
        if (incoming == null) {
            return current == null ? new JSONObject() : current;
        }
        try {
            JSONObject merged = new JSONObject(incoming.toString());
            if (current != null && current.has("modelSlots") && !current.isNull("modelSlots")) {
                JSONArray slots = current.optJSONArray("modelSlots");
                if (slots != null && slots.length() > 0) {
                    merged.put("modelSlots", new JSONArray(slots.toString()));
                }
            }
            return merged;
        } catch (Exception ignored) {
            return incoming;
        }
    }

    /**
     * Starts from the previous flags, presets and preset name, then overlays only fields present
     * with the expected type, so absent fields keep their earlier values.
     */
    public static DspConfig parseDsp(JSONObject serverInfo, DspConfig previous) {
        HashMap flags = new HashMap();
        ArrayList availablePresets = new ArrayList();
        String preset = "";
        if (previous != null) {
            flags.putAll(previous.flags);
            availablePresets.addAll(previous.availablePresets);
            preset = previous.preset;
        }
        if (serverInfo != null) {
            JSONObject dsp = serverInfo.optJSONObject("dsp");
            if (dsp != null) {
                // Only real Boolean values are taken, so a string such as "true" leaves the old
                // flag in place.
                String[] booleanFlags = {"denoise", "environment", "eq", "hpf", "agc", "yaozi", "dynamic_pitch"};
                for (String key : booleanFlags) {
                    Object value = dsp.opt(key);
                    if (value instanceof Boolean) {
                        flags.put(key, (Boolean) value);
                    }
                }
                Object environmentGain = dsp.opt("environment_gain");
                if (environmentGain instanceof Number && Double.isFinite(((Number) environmentGain).doubleValue())) {
                    flags.put("environment_gain", environmentGain);
                }
                for (String key : new String[]{"dynamic_pitch_mode", "denoise_backend"}) {
                    Object value = dsp.opt(key);
                    if (value instanceof String) {
                        flags.put(key, (String) value);
                    }
                }
                // Environment is forced off when denoise is explicitly false, but only if an
                // environment entry already exists.
                if (Boolean.FALSE.equals(flags.get("denoise")) && flags.containsKey("environment")) {
                    flags.put("environment", Boolean.FALSE);
                }
            }
            // A top-level eq_on overrides any dsp.eq read above; "enabled" is used only when eq_on
            // is not a Boolean.
            Object eqValue = serverInfo.opt("eq_on");
            if (eqValue instanceof Boolean) {
                flags.put("eq", (Boolean) eqValue);
            } else {
                eqValue = serverInfo.opt("enabled");
                if (eqValue instanceof Boolean) {
                    flags.put("eq", (Boolean) eqValue);
                }
            }
            // Uses "preset", then "name", then the previous value, trimmed.
            preset = serverInfo.optString("preset", serverInfo.optString("name", preset)).trim();
            // "available" takes precedence over "presets". When either array is present, it
            // replaces the old list with its trimmed, non-empty strings, keeping first occurrences
            // only.
            JSONArray presets = serverInfo.optJSONArray("available");
            if (presets == null) {
                presets = serverInfo.optJSONArray("presets");
            }
            if (presets != null) {
                availablePresets.clear();
                for (int i = 0; i < presets.length(); ++i) {
                    Object item = presets.opt(i);
                    if (item instanceof String) {
                        String name = ((String) item).trim();
                        if (!name.isEmpty() && !availablePresets.contains(name)) {
                            availablePresets.add(name);
                        }
                    }
                }
            }
        }
        return new DspConfig(flags, preset, availablePresets);
    }

    /**
     * Skips entries that are not objects, have a blank name, or lack a non-negative slotIndex.
     * Names split on hyphens as speaker-voice-model-tags, so "spk-soft-v2-f-calm" gives speaker
     * spk, voice soft, model v2 and tags f and calm. Fewer than four non-blank parts marks a
     * legacy slot, with voice, model and the only tag set to 私有.
     */
    public static ArrayList parseModelSlots(JSONObject serverInfo) {
        ArrayList models = new ArrayList();
        if (serverInfo == null) {
            return models;
        }
        JSONArray array = serverInfo.optJSONArray("modelSlots");
        if (array == null) {
            return models;
        }
        for (int i = 0; i < array.length(); ++i) {
            JSONObject slot = array.optJSONObject(i);
            if (slot == null) {
                continue;
            }
            String fullName = slot.optString("name", "").trim();
            if (fullName.isEmpty()) {
                continue;
            }
            int slotIndex = slot.optInt("slotIndex", -1);
            if (slotIndex < 0) {
                continue;
            }
            ArrayList parts = new ArrayList();
            for (String part : fullName.split("-")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    parts.add(trimmed);
                }
            }
            boolean legacy = parts.size() < 4;
            // parts is empty only when the name is all hyphens and spaces; the full name then
            // serves as speaker.
            String speaker = parts.isEmpty() ? fullName : (String) parts.get(0);
            String voice = legacy ? "私有" : (String) parts.get(1);
            String model = legacy ? "私有" : (String) parts.get(2);
            ArrayList tags = new ArrayList();
            if (legacy) {
                tags.add("私有");
            } else {
                for (int j = 3; j < parts.size(); ++j) {
                    tags.add((String) parts.get(j));
                }
            }
            String voiceChangerType = slot.optString("voiceChangerType", "RVC");
            // Tune is clamped to ±24, index ratio to 0..1 and protect to 0..0.5, with NaN going to
            // the lower bound. An empty voiceChangerType becomes RVC.
            int defaultTune = Math.max(-24, Math.min(24, slot.optInt("defaultTune", 0)));
            float defaultIndexRatio = clamp((float) slot.optDouble("defaultIndexRatio", 0.0), 0.0f, 1.0f);
            float defaultProtect = clamp((float) slot.optDouble("defaultProtect", 0.5), 0.0f, 0.5f);
            models.add(new ModelInfo(slotIndex, fullName, speaker, voice, model, tags, legacy, voiceChangerType.isEmpty() ? "RVC" : voiceChangerType, slot.optString("iconFile", ""), defaultTune, defaultIndexRatio, defaultProtect));
        }
        return models;
    }

    /**
     * tran comes from a present, non-null "tran" entry, else the model's defaultTune, else 0, and
     * is then clamped to ±24, so 30 becomes 24. passThrough is false unless extraParams sets it
     * true.
     */
    public static ConvertOptions parseConvertOptions(JSONObject extraParams, ModelInfo model) {
        int tranDefault = model != null ? model.defaultTune : 0;
        int tran = extraParams != null && extraParams.has("tran") && !extraParams.isNull("tran") ? extraParams.optInt("tran", 0) : tranDefault;
        tran = Math.max(-24, Math.min(24, tran));
        float indexRatioDefault = model != null ? model.defaultIndexRatio : 0.0f;
        if (extraParams != null && extraParams.has("indexRatio") && !extraParams.isNull("indexRatio")) {
            clamp((float) extraParams.optDouble("indexRatio", indexRatioDefault), 0.0f, 1.0f);
        }
        float protectDefault = model != null ? model.defaultProtect : 0.5f;
        if (extraParams != null && extraParams.has("protect") && !extraParams.isNull("protect")) {
            clamp((float) extraParams.optDouble("protect", protectDefault), 0.0f, 0.5f);
        }
        if (extraParams != null && extraParams.has("silentThreshold") && !extraParams.isNull("silentThreshold")) {
            clamp((float) extraParams.optDouble("silentThreshold", 0.00001), 0.00001f, 0.05f);
        }
        String f0Detector = extraParams != null ? extraParams.optString("f0Detector", "rmvpe_onnx") : "rmvpe_onnx";
        if (extraParams != null) {
            extraParams.optInt("extraConvertSize", 16384);
        }
        if (extraParams != null) {
            extraParams.optInt("crossFadeOverlapSize", 4096);
        }
        if (extraParams != null) {
            extraParams.optInt("rvcQuality", 0);
        }
        if (extraParams != null) {
            extraParams.optInt("silenceFront", 1);
        }
        boolean passThrough = extraParams != null && extraParams.optBoolean("passThrough", false);
        return new ConvertOptions(tran, passThrough);
    }

    /**
     * Null gives "". The cheap character checks are exact prerequisites for a regex match, since
     * each alternative needs '.', ':', a 'p' or 'P', or 端口. A match replaces the whole message
     * with a fixed notice; otherwise only one label substring is swapped.
     */
    public static String sanitizeError(String value) {
        if (value == null) {
            return "";
        }
        boolean hasEndpointHint = value.indexOf('.') >= 0 || value.indexOf(':') >= 0 || value.contains("端口") || value.indexOf('p') >= 0 || value.indexOf('P') >= 0;
        if (hasEndpointHint && endpointPattern.matcher(value).find()) {
            return "云端连接异常，请检查网络后重试";
        }
        return value.replace("特殊云端", "手机云端");
    }
}
