/*
 * Carries signed, encrypted requests to the cloud file service over one shared HttpClient. A
 * caller encrypts parameter values with encodeData, signs the pairs as sent with getSignature,
 * builds the cookie with getCookies and the URL with appendUrl, and then uses a request method.
 * The decode variants decrypt the answer with the same security string.
 */
package com.miui.backup.cloud;

import android.accounts.Account;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import miui.net.ExtendedAuthToken;
import miui.net.exception.MiCloudServerException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Requests to the cloud file service. Parameter values and answers are AES encrypted with the
 * token's security key, requests are signed with it, and the account goes in a cookie. An HTTP
 * status other than 200 is thrown as MiCloudServerException.
 */
class NetworkUtils {

    enum HttpMethod {
        GET, POST
    }

    private static final int TIMEOUT_MS = 30000;

    private static HttpClient sHttpClient;

    static synchronized HttpClient getHttpClient() {
        // Created once, on first use, under the class lock; every request shares its pool.
        if (sHttpClient == null) {
            RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
                    .setSocketTimeout(TIMEOUT_MS).build();
            // The service is reached over plain http; an http-only pool keeps the framework's own
            // older org.apache.http SSL classes out of the way.
            PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
            // At most 8 connections are open to one host and 16 in all; further requests wait for
            // a free one.
            pool.setDefaultMaxPerRoute(8);
            pool.setMaxTotal(16);
            // Automatic retries are off, so the client never sends a failed request, POST
            // included, a second time.
            sHttpClient = HttpClients.custom().setDefaultRequestConfig(config).setConnectionManager(pool)
                    .disableAutomaticRetries().build();
        }
        return sHttpClient;
    }

    /**
     * AES/CBC of the UTF-8 text, as Base64. Key and IV are the two halves of the SHA-256 of the
     * security string.
     */
    static String encodeData(String security, String data)
            throws IllegalBlockSizeException, BadPaddingException {
        // PKCS5 padding rounds up to whole 16-byte blocks: "hello" is 5 bytes, which becomes 16
        // bytes of cipher text and 24 Base64 characters.
        byte[] out = cipher(Cipher.ENCRYPT_MODE, security).doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    private static String decodeData(String security, String data)
            throws IllegalBlockSizeException, BadPaddingException {
        // trim drops whitespace around the body, such as a trailing newline, which the basic
        // Base64 decoder would reject.
        byte[] in = Base64.getDecoder().decode(data.trim());
        return new String(cipher(Cipher.DECRYPT_MODE, security).doFinal(in), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String security) {
        try {
            // SHA-256 gives 32 bytes: bytes 0 to 15 are the AES-128 key and bytes 16 to 31 the IV,
            // so encodeData and decodeData agree only when given the same security string.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(security.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(hash, 0, 16, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Base64 HMAC-SHA1, keyed by the security string, of "METHOD&path&k1=v1&k2=v2..." with the
     * pairs sorted. The values are the ones sent, so encrypted values are signed as they are.
     */
    static String getSignature(HttpMethod method, String url, List<NameValuePair> params, String security) {
        List<String> pairs = new ArrayList<String>();
        if (params != null) {
            for (NameValuePair pair : params) {
                pairs.add(pair.getName() + "=" + pair.getValue());
            }
        }
        // The whole "name=value" string is sorted, so pairs with the same name are ordered by
        // value.
        Collections.sort(pairs);
        // The host and query of the URL are not signed: GET on a URL with path /api/file and pairs
        // b=2 and a=1 signs "GET&/api/file&a=1&b=2", and null params sign just "GET&/api/file".
        StringBuilder sb = new StringBuilder(method.name()).append('&').append(URI.create(url).getPath());
        for (String pair : pairs) {
            sb.append('&').append(pair);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The security string is the HMAC key as UTF-8 bytes, unhashed, unlike the AES key.
            mac.init(new SecretKeySpec(security.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static Header getCookies(Account account, ExtendedAuthToken token) {
        // Values are inserted as they are, with no cookie escaping.
        return new BasicHeader("Cookie", "userId=" + account.name + "; serviceToken=" + token.authToken);
    }

    static String appendUrl(String url, List<NameValuePair> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        // Adds "?", or "&" when the URL already has a query: path /p with a=1 and b="x y" becomes
        // /p?a=1&b=x+y.
        return url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, StandardCharsets.UTF_8);
    }

    static String httpPostRequestForString(String url, HttpEntity entity, Header cookie)
            throws IOException, MiCloudServerException {
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        return execute(post, cookie);
    }

    static String httpPostRequestWithDecodeData(String url, HttpEntity entity, Header cookie, String security)
            throws IOException, MiCloudServerException, IllegalBlockSizeException, BadPaddingException {
        // The whole response body is decrypted; httpPostRequestForString is the variant for a
        // plain answer.
        return decodeData(security, httpPostRequestForString(url, entity, cookie));
    }

    static String httpGetRequestWithDecodeData(String url, Header cookie, String security)
            throws IOException, MiCloudServerException, IllegalBlockSizeException, BadPaddingException {
        return decodeData(security, execute(new HttpGet(url), cookie));
    }

    private static String execute(HttpRequestBase request, Header cookie)
            throws IOException, MiCloudServerException {
        if (cookie != null) {
            request.setHeader(cookie);
        }
        try {
            HttpResponse response = getHttpClient().execute(request);
            // The body is read before the status is checked, which consumes the entity; a missing
            // entity reads as an empty string.
            String body = response.getEntity() != null
                    ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
            int status = response.getStatusLine().getStatusCode();
            if (status != 200) {
                // Any status but 200, other 2xx codes included, is thrown with its code, and the
                // body is dropped.
                throw new MiCloudServerException(status);
            }
            return body;
        } finally {
            // Returns the connection to the pool on every path, including the exception above.
            request.releaseConnection();
        }
    }
}
