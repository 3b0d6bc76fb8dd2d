/*
 * Checks each assertion handler on its own. A fixed HttpResponseData built from plain values feeds
 * one handler per test, and each assertion pairs a subject and condition with an optional field
 * and expectation. Some tests also read the value the handler extracted, to pin down its type. The
 * last test builds HttpResponseData from a real Apache HttpClient response served by a JDK
 * HttpServer, so status, reason phrase and headers come from the wire.
 */
package org.torraro.starter.interfaces.assertion;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;
import org.torraro.starter.interfaces.assertion.enums.AssertionCondition;
import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.impl.BodyContentAssertHandleImpl;
import org.torraro.starter.interfaces.assertion.impl.BodyLengthAssertHandleImpl;
import org.torraro.starter.interfaces.assertion.impl.DurationAssertHandleImpl;
import org.torraro.starter.interfaces.assertion.impl.HeaderAssertHandleImpl;
import org.torraro.starter.interfaces.assertion.impl.JsonBodyAssertHandleImpl;
import org.torraro.starter.interfaces.assertion.impl.StatusCodeAssertHandleImpl;
import org.torraro.starter.interfaces.assertion.impl.StatusMessageAssertHandleImpl;
import org.torraro.starter.interfaces.assertion.impl.XmlBodyAssertHandleImpl;
import org.torraro.starter.interfaces.assertion.model.HttpAssertion;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;

class HttpAssertHandleTest {

    /**
     * Every fixture answers with status "200", reason "OK", one header X-Trace=abc and a duration
     * of 35 ms, and the tests below rely on these values; only the body changes.
     */
    private static HttpResponseData<String> response(String body) {
        return new HttpResponseData<>("200", "OK", body, Collections.singletonMap("X-Trace", "abc"), 35L);
    }

    /**
     * field stays null for subjects that read no part by name, and expectation may be null for
     * existence checks that ignore it.
     */
    private static HttpAssertion assertion(AssertionSubject subject, AssertionCondition condition, String field, String expectation) {
        HttpAssertion assertion = new HttpAssertion();
        assertion.setSubject(subject);
        assertion.setCondition(condition);
        assertion.setField(field);
        assertion.setExpectation(expectation);
        return assertion;
    }

    @Test
    void statusCodeIsReadAsText() {
        // The extracted status is the String "200", so EQUALS compares text with text.
        HttpAssertion assertion = assertion(AssertionSubject.STATUS_CODE, AssertionCondition.EQUALS, null, "200");
        assertThat(new StatusCodeAssertHandleImpl().doAssert(response(""), assertion)).isTrue();
        assertThat(assertion.getExtractValue()).isEqualTo("200");
    }

    @Test
    void statusMessageIsTheReasonPhrase() {
        assertThat(new StatusMessageAssertHandleImpl().doAssert(response(""),
                assertion(AssertionSubject.STATUS_MESSAGE, AssertionCondition.EQUALS, null, "OK"))).isTrue();
    }

    @Test
    void headerIsReadByFieldAndMissingHeaderIsNull() {
        HeaderAssertHandleImpl handle = new HeaderAssertHandleImpl();
        assertThat(handle.doAssert(response(""), assertion(AssertionSubject.HEADER, AssertionCondition.EQUALS, "X-Trace", "abc"))).isTrue();
        // An absent header extracts null, and DOES_NOT_EXISTS passes only on null.
        assertThat(handle.doAssert(response(""), assertion(AssertionSubject.HEADER, AssertionCondition.DOES_NOT_EXISTS, "X-Other", null))).isTrue();
    }

    @Test
    void jsonBodyIsReadByJsonPath() {
        JsonBodyAssertHandleImpl handle = new JsonBodyAssertHandleImpl();
        String body = "{\"code\":0,\"items\":[\"a\",\"b\"]}";
        // "$.items" extracts the JSON array as a List, so CONTAINS looks for a whole element equal
        // to "b" rather than a substring.
        HttpAssertion items = assertion(AssertionSubject.JSON_BODY, AssertionCondition.CONTAINS, "$.items", "b");
        assertThat(handle.doAssert(response(body), items)).isTrue();
        assertThat(items.getExtractValue()).isInstanceOf(List.class);
        // The value at $.code is compared by its text form, so 0 matches "0".
        assertThat(handle.doAssert(response(body), assertion(AssertionSubject.JSON_BODY, AssertionCondition.EQUALS, "$.code", "0"))).isTrue();
        // A path that finds nothing yields null rather than an exception, and DOES_NOT_EXISTS
        // accepts that null.
        assertThat(handle.doAssert(response(body), assertion(AssertionSubject.JSON_BODY, AssertionCondition.DOES_NOT_EXISTS, "$.missing", null))).isTrue();
    }

    @Test
    void xmlBodyIsReadByXPathAndNonXmlFails() {
        XmlBodyAssertHandleImpl handle = new XmlBodyAssertHandleImpl();
        // The XPath selects the element, whose text "0" equals the expectation.
        assertThat(handle.doAssert(response("<root><code>0</code></root>"),
                assertion(AssertionSubject.XML_BODY, AssertionCondition.EQUALS, "/root/code", "0"))).isTrue();
        // A body that does not parse as XML is expected to raise IllegalStateException with a
        // message naming XML_BODY, instead of returning false.
        assertThatThrownBy(() -> handle.doAssert(response("not xml"),
                assertion(AssertionSubject.XML_BODY, AssertionCondition.EQUALS, "/root/code", "0")))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("XML_BODY");
    }

    @Test
    void bodyContentIsTheBodyText() {
        // LEGACY_CONTAINS is a plain substring test on the whole body: "lo wo" sits inside "hello
        // world".
        assertThat(new BodyContentAssertHandleImpl().doAssert(response("hello world"),
                assertion(AssertionSubject.BODY_CONTENT, AssertionCondition.LEGACY_CONTAINS, null, "lo wo"))).isTrue();
    }

    @Test
    void bodyLengthIsCountedInBytes() {
        HttpAssertion assertion = assertion(AssertionSubject.BODY_LENGTH_BYTES, AssertionCondition.EQUALS, null, "5");
        assertThat(new BodyLengthAssertHandleImpl().doAssert(response("hello"), assertion)).isTrue();
        // The extracted value is the Integer 5, not text; EQUALS still passes because it compares
        // toString() with "5".
        assertThat(assertion.getExtractValue()).isEqualTo(5);
    }

    @Test
    void durationIsComparedAsNumberAndNonNumericExpectationFails() {
        DurationAssertHandleImpl handle = new DurationAssertHandleImpl();
        // 35 ms against "100": the numeric comparison gives 35 < 100, so true.
        assertThat(handle.doAssert(response(""), assertion(AssertionSubject.DURATION_MS, AssertionCondition.LESS_THAN, null, "100"))).isTrue();
        // "fast" is no decimal number, and the failure is expected as an IllegalStateException
        // whose message names the condition.
        assertThatThrownBy(() -> handle.doAssert(response(""), assertion(AssertionSubject.DURATION_MS, AssertionCondition.LESS_THAN, null, "fast")))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("LESS_THAN");
    }

    @Test
    void responseDataCapturesRealHttpClientResponse() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress() below;
        // a backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Trace", "abc");
            // The headers, with the exact body length, must be sent before the body is written;
            // close() then ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Resources close in reverse order, response before client, and the finally block stops
        // the server even when an assertion fails.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse httpResponse = client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/"))) {
            // This constructor takes the live response, its body already read as text and a fixed
            // duration of 12 ms.
            HttpResponseData<String> data = new HttpResponseData<>(httpResponse, EntityUtils.toString(httpResponse.getEntity()), 12L);
            assertThat(new StatusCodeAssertHandleImpl().doAssert(data, assertion(AssertionSubject.STATUS_CODE, AssertionCondition.EQUALS, null, "200"))).isTrue();
            assertThat(new StatusMessageAssertHandleImpl().doAssert(data, assertion(AssertionSubject.STATUS_MESSAGE, AssertionCondition.EQUALS, null, "OK"))).isTrue();
            // the JDK server sends the header name as "X-trace"
            assertThat(new HeaderAssertHandleImpl().doAssert(data, assertion(AssertionSubject.HEADER, AssertionCondition.EQUALS, "X-trace", "abc"))).isTrue();
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
