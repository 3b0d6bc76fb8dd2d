/*
 * Runs a real Apache HttpClient through both encryption interceptors against a JDK HttpServer that
 * plays the other side. The server decrypts the query parameter and body it receives with the
 * shared key and records them together with the encryption header. It then answers with an
 * encrypted body flagged by that header. One POST shows the request leaving encrypted and the
 * response arriving as plain text.
 */
package org.torraro.starter.interfaces.intercept;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;

import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.util.UriComponentsBuilder;
import org.torraro.starter.interfaces.codec.CodecAlgorithm;
import org.torraro.starter.interfaces.codec.CodecManager;
import org.torraro.starter.interfaces.codec.support.Codec;
import org.torraro.starter.interfaces.config.InvokeEncryptionProperties;
import org.torraro.starter.interfaces.constant.InvokeConstants;

class InvokeEncryptionHttpClientInterceptorTest {

    /**
     * 16 bytes, so an AES-128 key in the Base64 form the codec takes; client and server share it.
     */
    private static final String KEY = Base64.getEncoder().encodeToString("0123456789abcdef".getBytes(StandardCharsets.UTF_8));

    private final CodecManager codecManager = new CodecManager();
    private final Codec codec = codecManager.getCipher(CodecAlgorithm.AES.name());
    /**
     * The handler runs on a server thread and the test reads the result on its own thread, so the
     * value passes through an AtomicReference.
     */
    private final AtomicReference<String> received = new AtomicReference<>();
    private HttpServer server;
    private CloseableHttpClient client;

    @BeforeEach
    void start() throws IOException {
        // Decrypts what it receives and answers with an encrypted, flagged body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The cipher text is URL-safe Base64, so it comes back from the query unescaped and
            // decrypts as it is.
            String q = UriComponentsBuilder.fromUri(exchange.getRequestURI()).build().getQueryParams().getFirst("q");
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // The header value, the plain query value and the plain body are joined with spaces.
            received.set(exchange.getRequestHeaders().getFirst(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY)
                    + " " + codec.decrypt(q, KEY) + " " + codec.decrypt(body, KEY));
            byte[] response = codec.encrypt("pong", KEY).getBytes(StandardCharsets.UTF_8);
            // The header value "true" marks the body as encrypted for the response interceptor.
            exchange.getResponseHeaders().add(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY, "true");
            exchange.sendResponseHeaders(200, response.length);
            exchange.getResponseBody().write(response);
            exchange.close();
        });
        server.start();

        // setEnabled returns the properties, so the call chains.
        InvokeEncryptionProperties properties = new InvokeEncryptionProperties().setEnabled(true);
        properties.setEncryptKey(KEY);
        client = HttpClients.custom()
                .addInterceptorFirst(new InvokeEncryptionHttpClientRequestInterceptor(properties))
                .addInterceptorLast(new InvokeEncryptionHttpClientResponseInterceptor(properties))
                .build();
        // The codec managers are static and set here, after the client is built but before any
        // request runs.
        InvokeEncryptionHttpClientRequestInterceptor.setCodecManager(codecManager);
        InvokeEncryptionHttpClientResponseInterceptor.setCodecManager(codecManager);
    }

    @AfterEach
    void stop() throws IOException {
        // Closing the client releases its pooled connections before the server stops.
        client.close();
        server.stop(0);
    }

    @Test
    void requestIsEncryptedAndFlaggedResponseDecrypted() throws IOException {
        // The query value v1 and the JSON body are both plain here; the request interceptor
        // encrypts them on the way out.
        HttpPost post = new HttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/api?q=v1");
        post.setEntity(new StringEntity("{\"ping\":1}", StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = client.execute(post)) {
            // "true v1 {"ping":1}" shows that the header was set to "true" and that both the query
            // value and the body decrypt to the originals.
            assertThat(received.get()).isEqualTo("true v1 {\"ping\":1}");
            // The server sent cipher text flagged with the header, so getting plain "pong" shows
            // that the response interceptor decrypted the entity.
            assertThat(EntityUtils.toString(response.getEntity())).isEqualTo("pong");
        }
    }
}
