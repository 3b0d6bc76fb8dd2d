/*
 * Tests an interceptor on RestTemplate that, when enabled, AES-encrypts the outgoing query
 * parameters and body with a key derived from a shared password, marks the request with a header,
 * and decrypts a response that carries the same header. When disabled, it should leave the call
 * untouched. The restTemplate helper wires the interceptor and sets its static codec manager and
 * properties. MockRestServiceServer then checks the outgoing request and supplies a scripted
 * response.
 */
package org.torraro.starter.interfaces.intercept;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.http.client.MockClientHttpRequest;
import org.springframework.mock.http.client.MockClientHttpResponse;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.torraro.starter.interfaces.codec.CodecAlgorithm;
import org.torraro.starter.interfaces.codec.CodecManager;
import org.torraro.starter.interfaces.codec.support.Codec;
import org.torraro.starter.interfaces.config.InvokeEncryptionProperties;
import org.torraro.starter.interfaces.constant.InvokeConstants;

class InvokeEncryptionInterceptorTest {

    private final CodecManager codecManager = new CodecManager();
    /**
     * The test uses the same manager it hands to the interceptor, so it can decrypt and encrypt
     * exactly as the interceptor does.
     */
    private final Codec codec = codecManager.getCipher(CodecAlgorithm.AES.name());

    private RestTemplate restTemplate(boolean enabled) {
        InvokeEncryptionProperties properties = new InvokeEncryptionProperties().setEnabled(enabled);
        properties.setEncryptPassword("shared-password");
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getInterceptors().add(new InvokeEncryptionInterceptor());
        // These setters are static, so they configure every interceptor instance; each test calls
        // this helper to reset that shared state before its call.
        InvokeEncryptionInterceptor.setCodecManager(codecManager);
        InvokeEncryptionInterceptor.setInvokeEncryptionProperties(properties);
        return restTemplate;
    }

    @Test
    void encryptsQueryAndBodyAndDecryptsFlaggedResponse() {
        RestTemplate restTemplate = restTemplate(true);
        // The key comes from the same password the properties carry, which lets the test read what
        // the interceptor encrypted.
        String key = codec.genKey("shared-password");
        HttpHeaders flag = new HttpHeaders();
        flag.set(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY, "true");
        AtomicBoolean closed = new AtomicBoolean();
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        server.expect(request -> {
            URI uri = request.getURI();
            assertThat(uri.getPath()).isEqualTo("/api");
            // The template variable "v1" must arrive as ciphertext in q, not as plain text.
            String q = UriComponentsBuilder.fromUri(uri).build().getQueryParams().getFirst("q");
            assertThat(codec.decrypt(q, key)).isEqualTo("v1");
            assertThat(codec.decrypt(((MockClientHttpRequest) request).getBodyAsString(), key)).isEqualTo("ping");
            assertThat(request.getHeaders().getFirst(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY)).isEqualTo("true");
        }).andRespond(request -> {
            // The body is ciphertext of "pong", and close is overridden to record whether the
            // response gets closed.
            MockClientHttpResponse response = new MockClientHttpResponse(codec.encrypt("pong", key).getBytes(), HttpStatus.OK) {
                @Override
                public void close() {
                    closed.set(true);
                }
            };
            // Without this header the interceptor would leave the ciphertext undecrypted and the
            // call would not return "pong".
            response.getHeaders().putAll(flag);
            return response;
        });

        assertThat(restTemplate.postForObject("http://localhost/api?q={q}", "ping", String.class, "v1")).isEqualTo("pong");
        server.verify();
        // The scripted response must have been closed by the time the call returns.
        assertThat(closed).isTrue();
    }

    @Test
    void passesCallsUnchangedWhenDisabled() {
        RestTemplate restTemplate = restTemplate(false);
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        server.expect(request -> {
            // The query stays "q=v", and no encryption header is added.
            assertThat(request.getURI().getQuery()).isEqualTo("q=v");
            assertThat(((MockClientHttpRequest) request).getBodyAsString()).isEqualTo("ping");
            assertThat(request.getHeaders()).doesNotContainKey(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY);
        }).andRespond(withSuccess("pong", MediaType.TEXT_PLAIN));

        assertThat(restTemplate.postForObject("http://localhost/api?q=v", "ping", String.class)).isEqualTo("pong");
        server.verify();
    }
}
