/*
 * A raw Consumer whose mode fixes both the wrapper type and the message type. Mode 0 passes a
 * JSONObject to MainActivity.updateExpiry, mode 1 shows a String as a banner, and any other mode
 * reports a String failure to VoiceService. A mismatched type throws ClassCastException.
 */
package app.callback;

import android.content.ContextWrapper;

import cn.lanvinor.android.MainActivity;
import cn.lanvinor.android.audio.VoiceService;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Shared Consumer callbacks for JSON and message results.
 */
public final class ResultConsumer implements Consumer {
    public final int mode;
    public final ContextWrapper wrapper;

    public ResultConsumer(ContextWrapper wrapper, int mode) {
        this.mode = mode;
        this.wrapper = wrapper;
    }

    @Override
    public void accept(Object msg) {
        switch (mode) {
            case 0:
                ((MainActivity) wrapper).updateExpiry((JSONObject) msg);
                break;
            case 1:
                ((MainActivity) wrapper).showBanner((String) msg);
                break;
            default:
                ((VoiceService) wrapper).fail((String) msg);
                break;
        }
    }
}
