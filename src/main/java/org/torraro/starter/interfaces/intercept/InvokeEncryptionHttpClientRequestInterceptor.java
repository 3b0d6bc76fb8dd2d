/*
 * Encrypts outgoing Apache HttpClient requests when enabled: each query value and any StringEntity
 * body is replaced by the codec's ciphertext under encryptKey as it stands, and the encryption
 * header is set to true. The codec manager and properties live in static fields shared by all
 * instances. The constructor argument, ApplicationContextHelper.asyncStaticSetter after
 * construction, or the static setters fill them, and until both are present process only logs a
 * warning. The URI is rewritten on the wrapper, while the body is read from the wrapped original
 * request.
 */
package org.torraro.starter.interfaces.intercept;

import io.choerodon.core.convertor.ApplicationContextHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.torraro.starter.interfaces.codec.CodecManager;
import org.torraro.starter.interfaces.codec.support.Codec;
import org.torraro.starter.interfaces.config.InvokeEncryptionProperties;
import org.torraro.starter.interfaces.constant.InvokeConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class InvokeEncryptionHttpClientRequestInterceptor implements HttpRequestInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(InvokeEncryptionHttpClientRequestInterceptor.class);

    /**
     * Static, so every instance shares them and the latest constructor or setter call replaces
     * them for all instances.
     */
    private static CodecManager codecManager;
    private static InvokeEncryptionProperties invokeEncryptionProperties;

    /**
     * A non-null argument is stored at once; otherwise the properties, and in every case the codec
     * manager, are filled later by asyncStaticSetter, whose last argument names the static field
     * to set.
     */
    public InvokeEncryptionHttpClientRequestInterceptor(InvokeEncryptionProperties invokeEncryptionProperties) {
        if (Objects.nonNull(invokeEncryptionProperties)) {
            InvokeEncryptionHttpClientRequestInterceptor.invokeEncryptionProperties = invokeEncryptionProperties;
        } else {
            ApplicationContextHelper.asyncStaticSetter(InvokeEncryptionProperties.class, InvokeEncryptionHttpClientRequestInterceptor.class, "invokeEncryptionProperties");
        }
        ApplicationContextHelper.asyncStaticSetter(CodecManager.class, InvokeEncryptionHttpClientRequestInterceptor.class, "codecManager");
    }

    /**
     * Leaves both dependencies to asyncStaticSetter, so requests processed before it fills them
     * pass through unencrypted.
     */
    public InvokeEncryptionHttpClientRequestInterceptor() {
        ApplicationContextHelper.asyncStaticSetter(CodecManager.class, InvokeEncryptionHttpClientRequestInterceptor.class, "codecManager");
        ApplicationContextHelper.asyncStaticSetter(InvokeEncryptionProperties.class, InvokeEncryptionHttpClientRequestInterceptor.class, "invokeEncryptionProperties");
    }


    @Override
    public void process(HttpRequest httpReq, HttpContext httpContext) throws IOException {
        // 如果没有激活或没有获取到, 直接跳过
        if (Objects.isNull(codecManager) || Objects.isNull(invokeEncryptionProperties)) {
            logger.warn("Not found fully valid libs for encrypt interceptor, skip process for now");
            return;
        }

        // 只有开启加解密的才进行
        if (!invokeEncryptionProperties.isEnabled()) {
            return ;
        }

        // 获取请求参数
        HttpRequestWrapper httpRequest = (HttpRequestWrapper) httpReq;
        // The cast above throws ClassCastException for a request that is not an
        // HttpRequestWrapper; the wrapper is needed both for setURI and for getOriginal.
        URI uri = httpRequest.getURI();
        // 请求体只能从原始的业务请求中获取
        HttpRequest originalHttpRequest = httpRequest.getOriginal();
        String method = httpRequest.getMethod();

        if (logger.isDebugEnabled()) {
            logger.debug("Request cipher condition match, send {} \"{}\"", method, uri);
        }

        // 主要对 raw param 参数加密
        MultiValueMap<String, String> queryParams = UriComponentsBuilder.fromUri(uri).build().getQueryParams();
        // toSingleValueMap keeps only the first value of a repeated key and the TreeMap sorts
        // keys, so ?b=2&a=1&a=3 is rebuilt as a=enc(1)&b=enc(2); parameters with a null value are
        // skipped and disappear from the new query.
        TreeMap<String, Object> queryParamsMap = new TreeMap<>(queryParams.toSingleValueMap());
        TreeMap<String, Object> mergeParamsMap = new TreeMap<>();
        queryParamsMap.forEach((key, val) -> {
            if (key != null && val != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("origin  request param | {}={}", key, val);
                }
                String encryptKey = invokeEncryptionProperties.getEncryptKey();
                Codec codec = codecManager.getCipher(invokeEncryptionProperties.getAlgorithm().name());
                // The configured encryptKey goes to the codec unchanged, the same key the response
                // interceptor decrypts with.
                String data = codec.encrypt(Objects.toString(val), encryptKey);
                if (logger.isDebugEnabled()) {
                    logger.debug("encrypt request param | {}={}", key, data);
                }
                mergeParamsMap.put(key, data);
            }
        });
        String queryUrl = mergeParamsMap.entrySet().stream()
                .map(e -> String.format("%s=%s", e.getKey(), e.getValue()))
                .collect(Collectors.joining("&"));
        // When there is no query, or every value was null, the URI is left alone and the header is
        // not set here.
        if (StringUtils.isNotEmpty(queryUrl)) {
            // 替换为加密后的参数, 并在请求头传递加密标识
            URI encryptedUri = UriComponentsBuilder.fromUri(uri)
                    .replaceQuery(queryUrl)
                    .build().toUri();
            httpRequest.setURI(encryptedUri);
            httpReq.setHeader(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY, Boolean.TRUE.toString());
        }

        // --- 对 body 参数加密 ---
        // get、delete方法没有body
        HttpEntity httpEntity = null;
        // HttpPost and HttpPut are checked first, and the last branch catches any other
        // entity-enclosing request such as HttpPatch.
        if (originalHttpRequest instanceof HttpPost) {
            httpEntity = ((HttpPost) originalHttpRequest).getEntity();
        } else if (originalHttpRequest instanceof HttpPut) {
            httpEntity = ((HttpPut) originalHttpRequest).getEntity();
        } else if (originalHttpRequest instanceof HttpEntityEnclosingRequest) {
            httpEntity = ((HttpEntityEnclosingRequest)originalHttpRequest).getEntity();
        }

        // No entity, or a non-string entity, skips encryption but still sets the header, so every
        // enabled request leaves here flagged unless a string body's ciphertext comes back blank
        // and no query was encrypted.
        if (httpEntity instanceof StringEntity) {
            // JSON body
            InputStream inputStream = httpEntity.getContent();
            // StringEntity content is repeatable, so reading it does not consume the original; it
            // is decoded as UTF-8 whatever charset the entity declares.
            String body = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            if (logger.isDebugEnabled()) {
                logger.debug("origin  request body | {}", body);
            }

            String encryptKey = invokeEncryptionProperties.getEncryptKey();
            Codec codec = codecManager.getCipher(invokeEncryptionProperties.getAlgorithm().name());
            String encryptContent = codec.encrypt(body, encryptKey);

            if (logger.isDebugEnabled()) {
                logger.debug("encrypt request body | {}", encryptContent);
            }

            if (StringUtils.isNotBlank(encryptContent)) {
                // The one-argument StringEntity constructor writes text/plain in ISO-8859-1, so
                // the ciphertext passes intact only if its characters fit that charset;
                // HttpRequestWrapper.wrap yields an HttpEntityEnclosingRequest for an
                // entity-enclosing original, and the original entity is not changed.
                StringEntity se = new StringEntity(new String(encryptContent.getBytes(StandardCharsets.UTF_8)));
                ((HttpEntityEnclosingRequest) httpReq).setEntity(se);
                // 请求头传递加密标识
                httpReq.setHeader(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY, Boolean.TRUE.toString());
            }
        } else {
            // 非字符串请求体不加密, 仍传递加密标识
            httpReq.setHeader(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY, Boolean.TRUE.toString());
        }
    }


    /**
     * Replace the shared static reference for all instances of this class at once.
     */
    public static void setCodecManager(CodecManager codecManager) {
        InvokeEncryptionHttpClientRequestInterceptor.codecManager = codecManager;
    }

    public static void setInvokeEncryptionProperties(InvokeEncryptionProperties invokeEncryptionProperties) {
        InvokeEncryptionHttpClientRequestInterceptor.invokeEncryptionProperties = invokeEncryptionProperties;
    }
}
