package com.rd.auth;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's licence check and its licence and live servers, which can't be had.
 * It always refuses: every enable* answers "not activated" (neither 0, enabled, nor 1,
 * expired), and the live server refuses every push address request.
 */
public class RdAuth {
    /** Neither 0 (enabled) nor 1 (expired). */
    private static final int NOT_ACTIVATED = -1;
    private static Context context;

    public static void init(Context ctx, String appKey, String id) {
        context = ctx;
    }

    public static int enableEditorBase() {
        return NOT_ACTIVATED;
    }

    public static int enableEditorAdv() {
        return NOT_ACTIVATED;
    }

    public static int enableLiveBase() {
        return NOT_ACTIVATED;
    }

    public static int enableLiveYun() {
        return NOT_ACTIVATED;
    }

    /**
     * Asks the live server for a push address; the answer is broadcast as
     * "thisrdjnirtmp推流地址" with extra "pushrtmpdata". The server refuses the app.
     */
    public static void getUidRtmp(String json) {
        JSONObject res = new JSONObject();
        try {
            res.put("code", 403);
            res.put("message", "直播功能未开通");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.sendBroadcast(new Intent("thisrdjnirtmp推流地址")
                .putExtra("pushrtmpdata", res.toString()));
    }
}
