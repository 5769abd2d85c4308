/*
 * Posts the phone's device id, plus an active code when registering, to the licence server on the
 * host that Common read from the manifest. The JSON answer is parsed with Gson and reported
 * through a callback. init must run first so Common holds both a context and a host. Each call
 * starts a fresh thread, so callbacks arrive on that worker thread rather than the caller's.
 */
package com.mellemex.cloud.common.util;

import android.content.Context;

import com.Common;
import com.mellemex.cloud.common.JSONHelper;
import com.mellemex.cloud.common.QueryUtil;
import com.mellemex.cloud.common.entity.NFCRegister;
import com.mellemex.cloud.common.entity.NFCSearch;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The NFC licence calls at the cloud host. Each runs on its own thread and answers through its
 * callback.
 */
public class NFCHttpUtil {
    /**
     * The %s is filled with Common's host; port 8001 and the path are fixed.
     */
    private static final String SEARCH_URL = "http://%s:8001/app/nfc_search/";
    private static final String REGISTER_URL = "http://%s:8001/app/nfc_register/";

    public interface SearchCallback {
        void onSearchSuccess(NFCSearch.UserType userType, String activeCode, String status, long tst, long tet);

        void onSearchError(NFCSearch.ErrorStatus errStatus, String description);

        void onNetworkError(IOException e);
    }

    public interface RegisterCallback {
        void onNetworkError(IOException e);

        void onActiveSuccess(String token, long tst, long tet);

        void onActiveError(NFCRegister.ErrorStatus errStatus, String description);
    }

    public static void init(Context context) {
        Common.init(context);
    }

    /**
     * Exactly one callback method runs per call: onNetworkError, onSearchError or onSearchSuccess.
     */
    public static void search(final SearchCallback callback) {
        new Thread() {
            @Override
            public void run() {
                NFCSearch search;
                try {
                    // A search passes no active code, so only device_id is posted.
                    search = post(SEARCH_URL, null, NFCSearch.class);
                } catch (IOException e) {
                    callback.onNetworkError(e);
                    // Returning here keeps the thread from also reporting a result.
                    return;
                }
                // A non-null errStatus alone marks a refusal, whatever the other fields hold.
                if (search.getErrStatus() != null) {
                    callback.onSearchError(search.getErrStatus(), search.getDescription());
                } else {
                    callback.onSearchSuccess(search.getUserType(), search.getActiveCode(), search.getStatus(),
                            search.getTst(), search.getTet());
                }
            }
        }.start();
    }

    public static void register(final String activeCode, final RegisterCallback callback) {
        new Thread() {
            @Override
            public void run() {
                NFCRegister register;
                try {
                    // A null activeCode would leave active_code out of the post, just as for a
                    // search.
                    register = post(REGISTER_URL, activeCode, NFCRegister.class);
                } catch (IOException e) {
                    callback.onNetworkError(e);
                    return;
                }
                if (register.getErrStatus() != null) {
                    callback.onActiveError(register.getErrStatus(), register.getDescription());
                } else {
                    callback.onActiveSuccess(register.getToken(), register.getTst(), register.getTet());
                }
            }
        }.start();
    }

    /**
     * Posts the phone's device id, and the active code when given; no or unreadable answer is an
     * IOException.
     */
    private static <T> T post(String url, String activeCode, Class<T> answerClass) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        // Common.init must have run: generateDeviceId calls getContentResolver on this context.
        params.put("device_id", DeviceIdUtil.generateDeviceId(Common.getContext()));
        if (activeCode != null) {
            params.put("active_code", activeCode);
        }
        String answer = QueryUtil.postRequest(String.format(url, Common.getHost()), params);
        // A null answer from QueryUtil counts as no reply and reaches callers as onNetworkError.
        if (answer == null) {
            throw new IOException("授权服务器没有应答");
        }
        try {
            T result = JSONHelper.parseObject(answer, answerClass);
            // Gson returns null for an empty body, so an empty reply is reported as an IOException
            // rather than as a null result.
            if (result == null) {
                throw new IOException("授权服务器的应答为空");
            }
            return result;
        } catch (org.json.JSONException e) {
            // Wrapping the parse error routes an unreadable answer to onNetworkError in both
            // callbacks.
            throw new IOException(e);
        }
    }
}
