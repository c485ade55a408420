/*
 * Builds a TLS SSLContext once per process. Its single trust manager accepts a certificate chain
 * that passes either a key store holding the one certificate bundled as R.raw.ip_crt or the
 * platform's default trust store. init is synchronized and returns early once the context exists,
 * so repeated calls do nothing. Any failure during setup is rethrown as IllegalStateException.
 * getSSLContext throws until init has run, so init must come first, as SpxApplication arranges at
 * start-up.
 */
package com.belralix.chat;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 内置 ip.crt（自签名证书） 的 SSL 上下文与信任管理器.<br>
 * 使用一个同时信任内置 ip.crt 和系统默认 CA 的组合 TrustManager，
 * 这样既能连接自签名服务器，也能连接使用公网 CA 证书的 HTTPS 服务。
 */
public final class SSLHelper {
    /**
     * Shared static state; a null context means init has not yet assigned it.
     */
    private static SSLContext sslContext;
    private static X509TrustManager trustManager;

    private SSLHelper() {}

    /** 必须在 Application 启动期调用一次 */
    public static synchronized void init(Context context) {
        if (sslContext != null) return;
        try {
            // ---------- 1. 加载内置 ip.crt ----------
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate trustedCert;
            try (InputStream in = context.getResources().openRawResource(R.raw.ip_crt)) {
                trustedCert = cf.generateCertificate(in);
            }

            // 创建内置证书的 KeyStore
            KeyStore customKs = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty key store, which is required before any entry
            // can be set.
            customKs.load(null, null);
            customKs.setCertificateEntry("spx-server", trustedCert);

            TrustManagerFactory customTrustFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            customTrustFactory.init(customKs);
            // Takes the factory's first trust manager and casts it to the X.509 type.
            X509TrustManager customTrustManager = (X509TrustManager) customTrustFactory.getTrustManagers()[0];

            // ---------- 2. 获取系统默认 TrustManager（信任公网 CA） ----------
            TrustManagerFactory defaultTrustFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default CA set.
            defaultTrustFactory.init((KeyStore) null);   // 系统默认 KeyStore
            X509TrustManager defaultTrustManager = (X509TrustManager) defaultTrustFactory.getTrustManagers()[0];

            // ---------- 3. 组合两个 TrustManager（先检查内置，再检查系统） ----------
            trustManager = new CombinedTrustManager(customTrustManager, defaultTrustManager);

            sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and null randomness selects
            // the default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (Exception e) {
            // Any checked or runtime failure is wrapped, so init throws instead of returning
            // normally.
            throw new IllegalStateException("加载自签名证书失败", e);
        }
    }

    public static SSLContext getSSLContext() {
        if (sslContext == null) throw new IllegalStateException("SSLHelper 未初始化");
        return sslContext;
    }

    /**
     * 同时信任内置自签名证书和系统默认 CA 的 TrustManager。
     * 对服务器证书验证：尝试两个 TrustManager，任一通过即可。
     */
    private static final class CombinedTrustManager implements X509TrustManager {
        private final X509TrustManager custom;
        private final X509TrustManager system;

        CombinedTrustManager(X509TrustManager custom, X509TrustManager system) {
            this.custom = custom;
            this.system = system;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            try {
                // Client chains use the same fallback order as server chains.
                custom.checkClientTrusted(chain, authType);
            } catch (CertificateException e) {
                system.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // The bundled certificate is checked first. If it rejects the chain with a
            // CertificateException, the system check decides, and its exception, if any, is what
            // the caller sees.
            try {
                custom.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                system.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] customIssuers = custom.getAcceptedIssuers();
            X509Certificate[] systemIssuers = system.getAcceptedIssuers();
            // Custom issuers come first, followed by the system ones; for example, 1 custom and
            // 150 system issuers give a 151-element array.
            X509Certificate[] combined = Arrays.copyOf(customIssuers, customIssuers.length + systemIssuers.length);
            System.arraycopy(systemIssuers, 0, combined, customIssuers.length, systemIssuers.length);
            return combined;
        }
    }
}
