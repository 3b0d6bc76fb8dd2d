/*
 * Boots a non-web Spring Boot context with auto-configuration and checks what the starter puts
 * into it: one assertion handler per AssertionSubject, the bound encryption properties and a
 * CodecManager. It also checks that the interceptors' static codecManager and
 * invokeEncryptionProperties fields point at those same beans. A second run with no properties
 * checks that a RestTemplate built from RestTemplateBuilder then carries no interceptor.
 */
package org.torraro.starter.interfaces;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.util.ReflectionTestUtils;
import org.torraro.starter.interfaces.assertion.HttpAssertHandle;
import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.codec.CodecManager;
import org.torraro.starter.interfaces.config.InvokeEncryptionProperties;
import org.torraro.starter.interfaces.intercept.InvokeEncryptionHttpClientResponseInterceptor;
import org.torraro.starter.interfaces.intercept.InvokeEncryptionInterceptor;

class InvokeInterfacesAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {

        /**
         * Made before the context is refreshed.
         */
        @Bean
        InvokeEncryptionHttpClientResponseInterceptor responseInterceptor() {
            return new InvokeEncryptionHttpClientResponseInterceptor();
        }
    }

    /**
     * Each call starts a fresh context from the given key=value properties.
     * WebApplicationType.NONE keeps it from starting a web server, and callers close it through
     * try-with-resources.
     */
    private static ConfigurableApplicationContext run(String... properties) {
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE).properties(properties).run();
    }

    @Test
    void startsWithHandlersPropertiesAndCodecHandedToInterceptors() {
        // Static fields survive from one context to the next in the same JVM, so clearing them
        // first makes the isSameAs checks below prove that this context set them.
        InvokeEncryptionHttpClientResponseInterceptor.setCodecManager(null);
        InvokeEncryptionHttpClientResponseInterceptor.setInvokeEncryptionProperties(null);
        InvokeEncryptionInterceptor.setCodecManager(null);
        try (ConfigurableApplicationContext context = run("torraro.interface.encryption.enabled=true",
                "torraro.interface.encryption.encrypt-key=a2V5", "torraro.interface.encryption.auto-active-interceptors=true")) {
            // Each AssertionSubject name must appear exactly once among the handler beans, with no
            // extra subject; the method reference turns the stream into an Iterable that is read
            // once.
            assertThat(context.getBeansOfType(HttpAssertHandle.class).values()).extracting(HttpAssertHandle::assertionSubject)
                    .containsExactlyInAnyOrderElementsOf(Arrays.stream(AssertionSubject.values()).map(Enum::name)::iterator);
            InvokeEncryptionProperties properties = context.getBean(InvokeEncryptionProperties.class);
            assertThat(properties.isEnabled()).isTrue();
            assertThat(properties.getEncryptKey()).isEqualTo("a2V5");
            CodecManager codecManager = context.getBean(CodecManager.class);
            // The fields are static, so they are read by reflection on the class; isSameAs demands
            // the very bean instances, not equal copies.
            assertThat(ReflectionTestUtils.getField(InvokeEncryptionHttpClientResponseInterceptor.class, "codecManager")).isSameAs(codecManager);
            assertThat(ReflectionTestUtils.getField(InvokeEncryptionHttpClientResponseInterceptor.class, "invokeEncryptionProperties")).isSameAs(properties);

            // The customizer makes this interceptor after the refresh.
            assertThat(context.getBean(RestTemplateBuilder.class).build().getInterceptors())
                    .hasOnlyElementsOfType(InvokeEncryptionInterceptor.class).hasSize(1);
            // This field was cleared at the start, so this reference was set while this context
            // ran.
            assertThat(ReflectionTestUtils.getField(InvokeEncryptionInterceptor.class, "codecManager")).isSameAs(codecManager);
        }
    }

    @Test
    void addsNoInterceptorToRestTemplatesByDefault() {
        try (ConfigurableApplicationContext context = run()) {
            // Without auto-active-interceptors the customizer still runs for the builder but adds
            // nothing, so the list stays empty.
            assertThat(context.getBean(RestTemplateBuilder.class).build().getInterceptors()).isEmpty();
        }
    }
}
