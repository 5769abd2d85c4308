package com.mellemex.cloud.common.util;

import com.Common;
import com.mellemex.cloud.common.QueryUtil;
import com.mellemex.cloud.common.entity.Response;
import com.mellemex.cloud.common.entity.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * The device login at the cloud host, which allots the decode servers.
 */
public class AuthenticaitonUtil {
    private static List<Server> allocatedServers = new ArrayList<Server>();

    /**
     * The client ("new_android", "new_nfc") goes as the app version; the device gives no
     * version of its own.
     */
    public static void authenticate(String client, String deviceId) throws Exception {
        Response response = QueryUtil.GetDecoderIP(new String[] { Common.getHost() }, deviceId, null, client);
        if (response == null) {
            throw new Exception("设备认证失败,请确认网络连接是否正常");
        }
        if (response.getStatus() != 0) {
            throw new Exception("设备认证失败,状态码:" + response.getStatus());
        }
        allocatedServers = response.getServers();
    }

    public static List<Server> getAllocatedServer() {
        return allocatedServers;
    }
}
