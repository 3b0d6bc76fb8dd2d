/*
 * Registers the starter in a Spring Boot application: the assertion handlers, the encryption
 * properties, a CodecManager and, while auto-active-interceptors is true, an
 * InvokeEncryptionInterceptor on each RestTemplate built with RestTemplateBuilder.
 */
package org.torraro.starter.interfaces;

import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.torraro.starter.interfaces.assertion.HttpAssertHandle;
import org.torraro.starter.interfaces.codec.CodecManager;
import org.torraro.starter.interfaces.config.InvokeEncryptionProperties;
import org.torraro.starter.interfaces.intercept.InvokeEncryptionInterceptor;

@Configuration
@ComponentScan(basePackageClasses = {HttpAssertHandle.class, InvokeEncryptionProperties.class})
public class InvokeInterfacesAutoConfiguration {

    @Bean
    public CodecManager codecManager() {
        return new CodecManager();
    }

    @Bean
    public RestTemplateCustomizer invokeEncryptionRestTemplateCustomizer(InvokeEncryptionProperties invokeEncryptionProperties) {
        return restTemplate -> {
            if (invokeEncryptionProperties.isAutoActiveInterceptors()) {
                restTemplate.getInterceptors().add(new InvokeEncryptionInterceptor());
            }
        };
    }
}
