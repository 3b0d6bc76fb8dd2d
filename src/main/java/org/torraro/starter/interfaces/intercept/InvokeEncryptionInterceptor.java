/*
 * Encrypts and decrypts RestTemplate traffic in one call: when enabled it flags the request with
 * the encryption header, encrypts each query value and any non-blank body, and executes the
 * request. It then decrypts the response body if the peer answers with the same header set to
 * true. Unlike in the HttpClient interceptors, the key comes from Codec.genKey(encryptPassword)
 * and is recomputed for each value encrypted or decrypted. The codec manager and properties sit in
 * static fields filled by asyncStaticSetter or the static setters, and while either is missing,
 * requests pass through untouched.
 */
package org.torraro.starter.interfaces.intercept;

import io.choerodon.core.convertor.ApplicationContextHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.torraro.starter.interfaces.codec.CodecManager;
import org.torraro.starter.interfaces.codec.support.Codec;
import org.torraro.starter.interfaces.config.InvokeEncryptionProperties;
import org.torraro.starter.interfaces.constant.InvokeConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.lang.NonNull;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * <p>
 * rest template 场景下的接口加解密改造
 * </p>
 */
public class InvokeEncryptionInterceptor implements ClientHttpRequestInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(InvokeEncryptionInterceptor.class);

    /**
     * Shared by all instances; set asynchronously after construction or through the static
     * setters.
     */
    private static CodecManager codecManager;
    private static InvokeEncryptionProperties invokeEncryptionProperties;

    public InvokeEncryptionInterceptor() {
        ApplicationContextHelper.asyncStaticSetter(CodecManager.class, InvokeEncryptionInterceptor.class, "codecManager");
        ApplicationContextHelper.asyncStaticSetter(InvokeEncryptionProperties.class, InvokeEncryptionInterceptor.class, "invokeEncryptionProperties");
    }


    /**
     * 1. 对 query param 和 request body 加密
     * 2. 对带加密标识的响应报文解密
     */
    @NonNull
    @Override
    public ClientHttpResponse intercept(@NonNull HttpRequest httpRequest, @NonNull byte[] body,
                                        @NonNull ClientHttpRequestExecution execution) throws IOException {
        // 如果没有激活或没有获取到, 直接跳过
        if (Objects.isNull(codecManager) || Objects.isNull(invokeEncryptionProperties)) {
            logger.warn("Not found fully valid libs for encrypt interceptor, skip process");
            // Forwards the original request and body, and the response comes back undecrypted.
            return execution.execute(httpRequest, body);
        }

        URI requestURI = httpRequest.getURI();
        HttpMethod requestMethod = httpRequest.getMethod();
        if (logger.isDebugEnabled()) {
            logger.debug("Request cipher condition match, send {} \"{}\"", requestMethod, requestURI);
        }

        // 只有开启加解密的才进行
        if (!invokeEncryptionProperties.isEnabled()) {
            // When disabled, nothing is flagged and even a flagged response is returned as
            // received; when enabled, the header set below is sent even with no query and an empty
            // body.
            return execution.execute(httpRequest, body);
        }

        // 请求头传递加密标识
        httpRequest.getHeaders().set(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY, Boolean.TRUE.toString());

        // 从 http query uri中获取到参数
        MultiValueMap<String, String> queryParams = UriComponentsBuilder.fromUri(requestURI).build().getQueryParams();
        // Only the first value of a repeated key is kept and keys are sorted, so ?b=2&a=1&a=3
        // becomes a=enc(1)&b=enc(2); null values are skipped and drop out of the query.
        TreeMap<String, Object> queryParamsMap = new TreeMap<>(queryParams.toSingleValueMap());
        TreeMap<String, Object> mergeParamsMap = new TreeMap<>();
        queryParamsMap.forEach((key, val) -> {
            if (key != null && val != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("origin  request param | {}={}", key, val);
                }
                // 默认使用 codecManager 来获取到加密内容
                String encryptPassword = invokeEncryptionProperties.getEncryptPassword();
                Codec codec = codecManager.getCipher(invokeEncryptionProperties.getAlgorithm().name());
                // A key is derived from the password for each parameter; with no query this loop
                // never touches the codec.
                String data = codec.encrypt(Objects.toString(val), codec.genKey(encryptPassword));
                if (logger.isDebugEnabled()) {
                    logger.debug("encrypt request param | {}={}", key, data);
                }
                mergeParamsMap.put(key, data);
            }
        });
        String queryUrl = mergeParamsMap.entrySet().stream()
                .map(e -> String.format("%s=%s", e.getKey(), e.getValue()))
                .collect(Collectors.joining("&"));
        // With no query, or only null values, the request keeps its original URI.
        if (StringUtils.isNotEmpty(queryUrl)) {
            // 使用加密后的参数替换请求 uri
            URI encryptedUri = UriComponentsBuilder.fromHttpRequest(httpRequest)
                    .replaceQuery(queryUrl)
                    .build().toUri();
            // The wrapper delegates headers and method to the original, so the header set above
            // still travels; only getURI returns the rewritten address.
            httpRequest = new HttpRequestWrapper(httpRequest) {
                @NonNull
                @Override
                public URI getURI() {
                    return encryptedUri;
                }
            };
        }

        // An empty byte array becomes the empty string and is forwarded as is.
        String strBody = (body.length > 0 ? new String(body, StandardCharsets.UTF_8): "");
        ClientHttpResponse response;
        // A blank body, such as whitespace only, is forwarded with its original bytes,
        // unencrypted.
        if (StringUtils.isNotBlank(strBody)) {
            if (logger.isDebugEnabled()) {
                logger.debug("origin  request body | {}", strBody);
            }
            String encryptPassword = invokeEncryptionProperties.getEncryptPassword();

            Codec codec = codecManager.getCipher(invokeEncryptionProperties.getAlgorithm().name());
            String data = codec.encrypt(strBody, codec.genKey(encryptPassword));

            if (logger.isDebugEnabled()) {
                logger.debug("encrypt request body | {}", data);
            }
            // The ciphertext is sent as UTF-8 bytes in place of the original body.
            response = execution.execute(httpRequest, data.getBytes(StandardCharsets.UTF_8));
        } else {
            response = execution.execute(httpRequest, body);
        }

        // 对方响应未带加密标识时, 直接返回
        List<String> encryptionHeaders = response.getHeaders().getOrEmpty(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY);
        // Only the first header value is checked, case-insensitively, so "True" triggers
        // decryption while a missing or other value returns the response unchanged.
        if (CollectionUtils.isEmpty(encryptionHeaders) || !Boolean.TRUE.equals(Boolean.parseBoolean(encryptionHeaders.get(0)))) {
            return response;
        }

        // The whole response body is read into memory as UTF-8 before decryption.
        String responseBody = IOUtils.toString(response.getBody(), StandardCharsets.UTF_8);
        if (StringUtils.isNotBlank(responseBody)) {
            if (logger.isDebugEnabled()) {
                logger.debug("origin  response body | {}", responseBody);
            }
            String encryptPassword = invokeEncryptionProperties.getEncryptPassword();

            Codec codec = codecManager.getCipher(invokeEncryptionProperties.getAlgorithm().name());
            // Decrypts with a key derived from the same password as the request side.
            String data = codec.decrypt(responseBody, codec.genKey(encryptPassword));

            if (logger.isDebugEnabled()) {
                logger.debug("decrypt response body | {}", data);
            }
            // 返回解密后的响应
            return new ClientHttpResponse() {
                // Status, headers and close delegate to the received response; only the body is
                // replaced with the plaintext.
                @NonNull
                @Override
                public HttpHeaders getHeaders() {
                    return response.getHeaders();
                }

                @NonNull
                @Override
                public InputStream getBody() {
                    // 每次返回新的流, 可重复读取
                    return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
                }

                @NonNull
                @Override
                public HttpStatus getStatusCode() throws IOException {
                    return response.getStatusCode();
                }

                @Override
                public int getRawStatusCode() throws IOException {
                    return response.getRawStatusCode();
                }

                @NonNull
                @Override
                public String getStatusText() throws IOException {
                    return response.getStatusText();
                }

                @Override
                public void close() {
                    // Closing the wrapper closes the underlying response.
                    response.close();
                }
            };
        }
        // Reached when a flagged response body is blank; the received response is returned rather
        // than a decrypted wrapper.
        return response;
    }


    /**
     * Replace the shared static reference for all instances.
     */
    public static void setCodecManager(CodecManager codecManager) {
        InvokeEncryptionInterceptor.codecManager = codecManager;
    }

    public static void setInvokeEncryptionProperties(InvokeEncryptionProperties invokeEncryptionProperties) {
        InvokeEncryptionInterceptor.invokeEncryptionProperties = invokeEncryptionProperties;
    }
}
