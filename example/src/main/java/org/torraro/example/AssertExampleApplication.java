/*
 * Sends a GET to a URL through an HttpClient that carries both encryption interceptors, then runs
 * one assertion on the response with the handler bean for its subject and prints the result.
 * Arguments: URL SUBJECT CONDITION FIELD EXPECTATION, with "-" for a field the subject ignores.
 */
package org.torraro.example;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.torraro.starter.interfaces.assertion.HttpAssertHandle;
import org.torraro.starter.interfaces.assertion.enums.AssertionCondition;
import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.model.HttpAssertion;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.torraro.starter.interfaces.intercept.InvokeEncryptionHttpClientRequestInterceptor;
import org.torraro.starter.interfaces.intercept.InvokeEncryptionHttpClientResponseInterceptor;

/**
 * Spring passes every HttpAssertHandle bean in the context into the constructor, and run() fires
 * once the context is up.
 */
@SpringBootApplication
public class AssertExampleApplication implements CommandLineRunner {

    private final List<HttpAssertHandle> handles;

    public AssertExampleApplication(List<HttpAssertHandle> handles) {
        this.handles = handles;
    }

    public static void main(String[] args) {
        SpringApplication.run(AssertExampleApplication.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        // Reads five positional arguments. Fewer throw ArrayIndexOutOfBoundsException, and a
        // subject or condition that names no enum constant makes valueOf throw
        // IllegalArgumentException before any request is sent.
        HttpAssertion assertion = new HttpAssertion();
        assertion.setSubject(AssertionSubject.valueOf(args[1]));
        assertion.setCondition(AssertionCondition.valueOf(args[2]));
        // "-" becomes a null field, which subjects such as STATUS_CODE take; a header name, JSON
        // path or XPath would go here otherwise.
        assertion.setField("-".equals(args[3]) ? null : args[3]);
        assertion.setExpectation(args[4]);
        HttpAssertHandle handle = handles.stream().filter(h -> h.assertionSubject().equals(args[1])).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No handler for subject " + args[1]));

        // The request interceptor goes first, so that the Content-Length set after it fits the
        // encrypted body.
        try (CloseableHttpClient client = HttpClients.custom()
                .addInterceptorFirst(new InvokeEncryptionHttpClientRequestInterceptor())
                .addInterceptorLast(new InvokeEncryptionHttpClientResponseInterceptor())
                .build()) {
            // The clock starts before execute and stops after the body has been read, so the
            // duration covers the interceptors, the round trip and reading the entity.
            long start = System.currentTimeMillis();
            try (CloseableHttpResponse response = client.execute(new HttpGet(args[0]))) {
                // A response without an entity gives a null body; EntityUtils falls back to UTF-8
                // only when the Content-Type names no charset.
                String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                HttpResponseData<String> data = new HttpResponseData<>(response, body, System.currentTimeMillis() - start);
                // doAssert also stores the value it extracted on the assertion, which the print
                // below reads.
                boolean result = handle.doAssert(data, assertion);
                // The raw arguments are echoed, so an unused field shows as "-". For example, URL
                // STATUS_CODE EQUALS - 200 against a 200 response prints "Assertion STATUS_CODE
                // EQUALS - 200: true (extracted value: 200)".
                System.out.printf("Assertion %s %s %s %s: %s (extracted value: %s)%n", args[1], args[2], args[3], args[4],
                        result, assertion.getExtractValue());
            }
        }
    }
}
