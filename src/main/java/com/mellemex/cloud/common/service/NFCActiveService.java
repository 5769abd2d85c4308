/*
 * Runs activation lookups and registrations through NFCHttpUtil when the service is started with a
 * search or register action, and reports each outcome as a broadcast. onCreate sets up
 * NFCHttpUtil, and onStartCommand picks the request from the intent action. The anonymous
 * callbacks route each success or error into one of the private helpers, which build
 * NFC_SEARCH_FINISH or NFC_REGISTER_FINISH intents with a boolean result flag. The service keeps
 * no state of its own between requests.
 */
package com.mellemex.cloud.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellemex.cloud.common.entity.NFCRegister;
import com.mellemex.cloud.common.entity.NFCSearch;
import com.mellemex.cloud.common.util.NFCHttpUtil;

import java.io.IOException;

public class NFCActiveService extends Service {
    public static final String tag = NFCActiveService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Callers interact only by starting the service with an action and listening for the
        // result broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first onStartCommand, so the utility is initialised before any
        // search or register call is made.
        NFCHttpUtil.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky service may be restarted with a null intent
        if (intent == null) {
            return START_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            return START_STICKY;
        }
        // An empty action is handled like a missing one: nothing is requested and the service
        // stays sticky.
        if (action.equals("")) {
            return START_STICKY;
        }

        if ("com.mellemex.cloud.NFC_SEARCH".equals(action)) {
            NFCHttpUtil.search(new NFCHttpUtil.SearchCallback() {
                @Override
                public void onSearchSuccess(NFCSearch.UserType userType, String activeCode, String status, long tst, long tet) {
                    String strUserType = "";
                    // Turns the enum into the USER_TYPE string; any other value leaves strUserType
                    // as the empty string.
                    switch (userType) {
                        case FORMAL_USER:
                            strUserType = "FORMAL_USER";
                            break;
                        case TRAIL_USER:
                            strUserType = "TRAIL_USER";
                            break;
                    }
                    NFCActiveService.this.nfcSearchSuccess(strUserType, status, tst, tet);
                }

                @Override
                public void onSearchError(NFCSearch.ErrorStatus errStatus, String description) {
                    NFCActiveService.this.nfcSearchFailed(description);
                }

                @Override
                public void onNetworkError(IOException e) {
                    // The IOException itself is not forwarded; receivers get a fixed
                    // network-failure message instead.
                    NFCActiveService.this.nfcSearchFailed("验证失败,请确认网络连接是否正常");
                }
            });
        } else if ("com.mellemex.cloud.NFC_REGISTER".equals(action)) {

            String activeCode = intent.getStringExtra("ACTIVE_CODE");
            // Register needs a non-empty ACTIVE_CODE extra; a null or empty value fails with a
            // broadcast before any HTTP call is made.
            if (activeCode == null) {
                this.nfcRegisterFailed("缺少ACTIVE_CODE");
                return START_STICKY;
            }
            if (activeCode.equals("")) {
                this.nfcRegisterFailed("缺少ACTIVE_CODE");
                return START_STICKY;
            }

            NFCHttpUtil.register(activeCode, new NFCHttpUtil.RegisterCallback() {
                @Override
                public void onNetworkError(IOException e) {
                    NFCActiveService.this.nfcRegisterFailed("注册失败,请确认网络连接是否正常");
                }

                @Override
                public void onActiveSuccess(String token, long tst, long tet) {
                    // A successful register always reports FORMAL_USER, and the returned token is
                    // sent in the ACTIVE_CODE extra.
                    NFCActiveService.this.nfcRegisterSuccess("FORMAL_USER", token, tst, tet);
                }

                @Override
                public void onActiveError(NFCRegister.ErrorStatus errStatus, String description) {
                    NFCActiveService.this.nfcRegisterFailed(description);
                }

            });
        }
        // Unrecognised actions also end here. The actual result arrives later through the
        // callbacks, not through this return value.
        return START_STICKY;
    }

    /**
     * 搜索失败
     */
    private void nfcSearchFailed(String errorMessage) {
        Intent intent = new Intent("com.mellemex.cloud.NFC_SEARCH_FINISH");
        // Receivers should read NFC_SEARCH_RESULT first; when it is false, only ERROR_MESSAGE is
        // set, and USER_TYPE and the time extras are absent.
        intent.putExtra("NFC_SEARCH_RESULT", false);
        intent.putExtra("ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * 搜索成功
     */
    private void nfcSearchSuccess(String userType, String activeCode, long tst, long tet) {
        Intent intent = new Intent("com.mellemex.cloud.NFC_SEARCH_FINISH");
        intent.putExtra("NFC_SEARCH_RESULT", true);
        intent.putExtra("USER_TYPE", userType);
        intent.putExtra("ACTIVE_CODE", activeCode);
        // tst and tet are passed on unchanged as longs under START_TIME and END_TIME.
        intent.putExtra("START_TIME", tst);
        intent.putExtra("END_TIME", tet);
        sendBroadcast(intent);
    }

    /**
     * 注册失败
     */
    private void nfcRegisterFailed(String errorMessage) {
        Intent intent = new Intent("com.mellemex.cloud.NFC_REGISTER_FINISH");
        // On failure, only the flag and ERROR_MESSAGE are set, matching the search failure
        // broadcast.
        intent.putExtra("NFC_REGISTER_RESULT", false);
        intent.putExtra("ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    /**
     * 注册成功
     */
    private void nfcRegisterSuccess(String userType, String activeCode, long tst, long tet) {
        Intent intent = new Intent("com.mellemex.cloud.NFC_REGISTER_FINISH");
        intent.putExtra("NFC_REGISTER_RESULT", true);
        intent.putExtra("USER_TYPE", userType);
        intent.putExtra("ACTIVE_CODE", activeCode);
        intent.putExtra("START_TIME", tst);
        intent.putExtra("END_TIME", tet);
        sendBroadcast(intent);
    }

}
