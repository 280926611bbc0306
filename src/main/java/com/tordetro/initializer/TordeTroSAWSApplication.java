/*
 * Starts the Spring Boot gateway and keeps its context so that shutdown() can close it later. When
 * Spring creates this bean, the constructor overwrites the static keystore settings with any
 * values set in TordeTroProperties. Every ten seconds a scheduled poll checks SCHEDULE_REBOOT and
 * hands off to GatewayRestartService.
 */
package com.tordetro.initializer;

import com.tordetro.logger.CustomLogger;
import com.tordetro.properties.TordeTroProperties;
import com.tordetro.services.GatewayRestartService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisRepositoriesAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * The gateway's start. Redis beans come from config/RedisConfig only when tordetro.redis-url is
 * set, so Boot's own Redis auto-configuration is left out.
 */
@SpringBootApplication(scanBasePackages = "com.tordetro",
        exclude = {RedisAutoConfiguration.class, RedisRepositoriesAutoConfiguration.class})
@EnableScheduling
@EnableAsync
@EnableConfigurationProperties(TordeTroProperties.class)
public class TordeTroSAWSApplication {

    private static final CustomLogger logger = CustomLogger.getLogger(TordeTroSAWSApplication.class);

    // This is mutable static state: code that reads it before this bean is constructed sees the
    // default path.
    public static String KEYSTORE_PATH = "./keystore.p12";

    public static String KEYSTORE_PASS = "";

    public static final String CONFIGURATION_PATH = "./configuration.properties";

    public static final String ACTIVEMQ_CONFIGURATION_PATH = "./activemq.properties";

    public static int HTTPS_PORT = 8443;

    public static int HTTP_PORT = 8080;

    // It is volatile so that a value set on another thread is seen by the scheduler thread that
    // polls it.
    public static volatile boolean SCHEDULE_REBOOT = false;

    // This is null until SpringApplication.run returns, and in that case shutdown() exits with
    // code 0 without closing anything.
    private static volatile ConfigurableApplicationContext context;

    @Autowired
    private GatewayRestartService gatewayRestartService;

    public TordeTroSAWSApplication(TordeTroProperties properties) {
        // A null property leaves the static default in place.
        if (properties.getKeystorePath() != null) {
            KEYSTORE_PATH = properties.getKeystorePath();
        }
        if (properties.getKeystorePass() != null) {
            KEYSTORE_PASS = properties.getKeystorePass();
        }
    }

    public static void main(String[] args) {
        context = SpringApplication.run(TordeTroSAWSApplication.class, args);
    }

    /** Restarts the gateway once RebootScheduler has set SCHEDULE_REBOOT at tordetro.rebootTime. */
    @Scheduled(fixedDelay = 10000)
    public void rebootWhenScheduled() {
        // Because the delay is fixed, a poll starts 10 seconds after the last one ended, so a set
        // flag is acted on within roughly that time.
        if (SCHEDULE_REBOOT) {
            // The flag is cleared before the restart, so the next poll does not restart again,
            // even if restartGateway throws.
            SCHEDULE_REBOOT = false;
            gatewayRestartService.restartGateway();
        }
    }

    /**
     * Closes the Spring context so that @PreDestroy methods run, then ends the process.
     */
    public static void shutdown() {
        logger.info("Shutting down the gateway.");
        int code = 0;
        if (context != null) {
            // This runs the context's ExitCodeGenerators and closes it, so destroy methods such as
            // the executors' shutdownNow run. The given generator returns 0, so the code stays 0
            // unless another ExitCodeGenerator bean reports otherwise.
            code = SpringApplication.exit(context, () -> 0);
        }
        System.exit(code);
    }
}
