/*
 * Decrypts Apache HttpClient response bodies that arrive with the encryption header set to true,
 * replacing the entity with a UTF-8 StringEntity that holds the plaintext. It never consults
 * isEnabled, so decryption depends only on that header and on both static dependencies being
 * present. The dependencies are shared statically and filled the same three ways as in the request
 * interceptor. The key is encryptKey as it stands.
 */
package org.torraro.starter.interfaces.intercept;

import io.choerodon.core.convertor.ApplicationContextHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.torraro.starter.interfaces.codec.CodecManager;
import org.torraro.starter.interfaces.codec.support.Codec;
import org.torraro.starter.interfaces.config.InvokeEncryptionProperties;
import org.torraro.starter.interfaces.constant.InvokeConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvokeEncryptionHttpClientResponseInterceptor implements HttpResponseInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(InvokeEncryptionHttpClientResponseInterceptor.class);

    /**
     * Static and shared by all instances; the latest constructor or setter call wins.
     */
    private static CodecManager codecManager;
    private static InvokeEncryptionProperties invokeEncryptionProperties;

    /**
     * A non-null argument is used at once; otherwise asyncStaticSetter fills the properties later,
     * and it always fills the codec manager.
     */
    public InvokeEncryptionHttpClientResponseInterceptor(InvokeEncryptionProperties invokeEncryptionProperties) {
        if (Objects.nonNull(invokeEncryptionProperties)) {
            InvokeEncryptionHttpClientResponseInterceptor.invokeEncryptionProperties = invokeEncryptionProperties;
        } else {
            ApplicationContextHelper.asyncStaticSetter(InvokeEncryptionProperties.class, InvokeEncryptionHttpClientResponseInterceptor.class, "invokeEncryptionProperties");
        }
        ApplicationContextHelper.asyncStaticSetter(CodecManager.class, InvokeEncryptionHttpClientResponseInterceptor.class, "codecManager");
    }

    public InvokeEncryptionHttpClientResponseInterceptor() {
        ApplicationContextHelper.asyncStaticSetter(CodecManager.class, InvokeEncryptionHttpClientResponseInterceptor.class, "codecManager");
        ApplicationContextHelper.asyncStaticSetter(InvokeEncryptionProperties.class, InvokeEncryptionHttpClientResponseInterceptor.class, "invokeEncryptionProperties");
    }

    @Override
    public void process(HttpResponse httpResp, HttpContext httpContext) throws IOException {
        // 如果没有激活或没有获取到, 直接跳过
        if (Objects.isNull(codecManager) || Objects.isNull(invokeEncryptionProperties)) {
            logger.warn("Not found fully valid libs for encrypt interceptor, skip process for now");
            return;
        }
        // 主要判断是否加密过
        Header encryption = httpResp.getFirstHeader(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY);
        // Only the first header counts, and parseBoolean ignores case, so "TRUE" triggers
        // decryption while "yes", "1" or a missing header leaves the response untouched.
        if (Objects.isNull(encryption) || !Boolean.TRUE.equals(Boolean.parseBoolean(encryption.getValue()))) {
            return;
        }

        // 获取响应报文
        HttpEntity entity = httpResp.getEntity();
        if (Objects.nonNull(entity)) {
            // EntityUtils.toString 只能读取小于2G的字符串
            String originResponseBody = null;
            // An unknown length is reported as -1, which passes this check, so chunked bodies are
            // still read; a declared length above the limit leaves the body null and the entity
            // untouched.
            if (entity.getContentLength() <= Integer.MAX_VALUE) {
                // Consumes the entity, decoding with its declared charset or with ISO-8859-1 when
                // none is given.
                originResponseBody = EntityUtils.toString(entity);
            }

            // Blank or unread bodies skip decryption; the header and entity stay as received.
            if (StringUtils.isNotBlank(originResponseBody)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("origin  response body | {}", originResponseBody);
                }

                // The same encryptKey the request interceptor encrypts with, passed to the codec
                // without derivation.
                String encryptKey = invokeEncryptionProperties.getEncryptKey();

                Codec codec = codecManager.getCipher(invokeEncryptionProperties.getAlgorithm().name());
                String data = codec.decrypt(originResponseBody, encryptKey);

                if (logger.isDebugEnabled()) {
                    logger.debug("decrypt response body | {}", data);
                }

                // The new entity declares text/plain with UTF-8 as its own content type; response
                // headers other than the flag are not touched.
                StringEntity decryptedEntity = new StringEntity(data, StandardCharsets.UTF_8);
                // respond an header
                httpResp.setHeader(InvokeConstants.INVOKE_ENCRYPTION_HEADER_KEY, Boolean.TRUE.toString());
                httpResp.setEntity(decryptedEntity);
            }
        }
    }

    public static void setCodecManager(CodecManager codecManager) {
        InvokeEncryptionHttpClientResponseInterceptor.codecManager = codecManager;
    }

    public static void setInvokeEncryptionProperties(InvokeEncryptionProperties invokeEncryptionProperties) {
        InvokeEncryptionHttpClientResponseInterceptor.invokeEncryptionProperties = invokeEncryptionProperties;
    }
}
