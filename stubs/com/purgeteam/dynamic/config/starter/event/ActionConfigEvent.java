/*
 * Stand-in for the dynamic-config starter's event (that library is not served):
 * published after the environment's settings changed.
 */
package com.purgeteam.dynamic.config.starter.event;

import org.springframework.context.ApplicationEvent;

public class ActionConfigEvent extends ApplicationEvent {
    public ActionConfigEvent(Object source){
        super(source);
    }
}
