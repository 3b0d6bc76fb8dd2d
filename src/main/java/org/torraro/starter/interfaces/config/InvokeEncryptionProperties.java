/*
 * Holds the on/off switch, the codec choice and the key material for the request and response
 * interceptors, which call these getters on each call rather than copying the values at
 * construction. The two HttpClient interceptors use encryptKey as it stands. The RestTemplate
 * interceptor instead derives its key from encryptPassword.
 */
package org.torraro.starter.interfaces.config;

import org.torraro.starter.interfaces.codec.CodecAlgorithm;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Configuration;

/**
 * Binds torraro.interface.encryption.*. While enabled stays false, the request interceptors send
 * traffic unchanged.
 */
@RefreshScope
@Configuration
@ConfigurationProperties("torraro.interface.encryption")
public class InvokeEncryptionProperties {

    /**
     * 对接口调用是否加密
     */
    private boolean enabled = false;

    /**
     * 使用的加密算法
     */
    private CodecAlgorithm algorithm = CodecAlgorithm.AES;

    /**
     * 使用的加密秘钥
     */
    private String encryptKey;

    /**
     * 使用的加密因子
     */
    private String encryptPassword = "encrypt-password-placeholder";

    /**
     * 是否使用静态秘钥
     */
    private boolean staticKey = false;

    /**
     * 默认不自动激活拦截器
     */
    private boolean autoActiveInterceptors = false;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns this so calls can be chained; setAlgorithm and the key setters return nothing.
     */
    public InvokeEncryptionProperties setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Every interceptor passes this constant's name() to CodecManager.getCipher as the lookup
     * name.
     */
    public CodecAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(CodecAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Has no default; the HttpClient interceptors pass it to Codec.encrypt and decrypt unchanged.
     */
    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * Only the RestTemplate interceptor reads it, turning it into a key with Codec.genKey before
     * each encrypt or decrypt.
     */
    public String getEncryptPassword() {
        return encryptPassword;
    }

    public void setEncryptPassword(String encryptPassword) {
        this.encryptPassword = encryptPassword;
    }

    public boolean isStaticKey() {
        return staticKey;
    }

    public InvokeEncryptionProperties setStaticKey(boolean staticKey) {
        this.staticKey = staticKey;
        return this;
    }

    public boolean isAutoActiveInterceptors() {
        return autoActiveInterceptors;
    }

    public InvokeEncryptionProperties setAutoActiveInterceptors(boolean autoActiveInterceptors) {
        this.autoActiveInterceptors = autoActiveInterceptors;
        return this;
    }
}
