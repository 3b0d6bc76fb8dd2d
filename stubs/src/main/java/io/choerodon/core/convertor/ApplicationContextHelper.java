/*
 * Stand-in for io.choerodon.core.convertor.ApplicationContextHelper, which no package registry
 * serves. It holds only what the starter calls, asyncStaticSetter, and registers itself as a bean
 * through this jar's META-INF/spring.factories.
 */
package io.choerodon.core.convertor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

public class ApplicationContextHelper implements ApplicationContextAware, ApplicationListener<ApplicationContextEvent> {

    /**
     * Setters asked for while no context was refreshed; they run at the next refresh.
     */
    private static final List<Consumer<ApplicationContext>> PENDING = new ArrayList<>();

    /**
     * The refreshed context, or null before the refresh and after the close.
     */
    private static ApplicationContext refreshedContext;

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        if (event.getApplicationContext() != applicationContext) {
            return;
        }
        List<Consumer<ApplicationContext>> ready = new ArrayList<>();
        synchronized (PENDING) {
            if (event instanceof ContextRefreshedEvent) {
                refreshedContext = applicationContext;
                ready.addAll(PENDING);
                PENDING.clear();
            } else if (event instanceof ContextClosedEvent && refreshedContext == applicationContext) {
                refreshedContext = null;
            }
        }
        ready.forEach(setter -> setter.accept(applicationContext));
    }

    /**
     * Hands the context's bean of the given type to the static field of the target class through
     * its static setter: at once if the context is refreshed, else once it is. Where the context
     * has no such bean, the field is left alone.
     */
    public static void asyncStaticSetter(Class<?> type, Class<?> target, String fieldName) {
        Consumer<ApplicationContext> setter = context -> {
            Object bean = context.getBeanProvider(type).getIfAvailable();
            if (bean != null) {
                Method method = ReflectionUtils.findMethod(target, "set" + StringUtils.capitalize(fieldName), type);
                ReflectionUtils.invokeMethod(method, null, bean);
            }
        };
        ApplicationContext context;
        synchronized (PENDING) {
            context = refreshedContext;
            if (context == null) {
                PENDING.add(setter);
                return;
            }
        }
        setter.accept(context);
    }
}
