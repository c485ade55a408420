// Stand-in for the vendor's com.tencent.liteav.base.util.HttpDnsUtil.
package com.tencent.liteav.base.util;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

public final class HttpDnsUtil {
    private HttpDnsUtil() {}

    /**
     * Resolves host itself and connects to the address, sending the name as Host. A certificate
     * that does not cover the address fails verification, as with the vendor's own lookup.
     */
    public static URLConnection createConnectionUseCustomHttpDNS(String url, String host) throws IOException {
        URL original = new URL(url);
        InetAddress address = InetAddress.getByName(host);
        String ip = address.getHostAddress();
        if (address instanceof Inet6Address) {
            ip = "[" + ip + "]";
        }
        URLConnection connection = new URL(original.getProtocol(), ip, original.getPort(), original.getFile()).openConnection();
        connection.setRequestProperty("Host", original.getPort() == -1 ? host : host + ":" + original.getPort());
        return connection;
    }
}
