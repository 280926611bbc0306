/*
 * Runs PodRuntimeContext.initializeDefaults once, when Spring has constructed this component.
 */
package com.tordetro.logger;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class PodRuntimeContextInitializer {
    @PostConstruct
    public void initialize() {
        PodRuntimeContext.initializeDefaults();
    }
}
