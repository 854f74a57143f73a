/*
 * Stand-in for the dynamic-config starter's annotation (that library is not served):
 * it imports a listener that turns Spring Cloud's EnvironmentChangeEvent into an ActionConfigEvent.
 */
package com.purgeteam.dynamic.config.starter.annotation;

import com.purgeteam.dynamic.config.starter.event.ActionConfigEvent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(EnableDynamicConfigEvent.Listener.class)
public @interface EnableDynamicConfigEvent {

    class Listener implements ApplicationListener<EnvironmentChangeEvent> {
        private final ApplicationEventPublisher publisher;

        public Listener(ApplicationEventPublisher publisher){
            this.publisher = publisher;
        }

        @Override
        public void onApplicationEvent(EnvironmentChangeEvent event) {
            publisher.publishEvent(new ActionConfigEvent(event.getSource()));
        }
    }
}
