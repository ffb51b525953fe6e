package com.vellelia.dee.integration;

import org.springframework.boot.SpringApplication;

/**
 * Starts the integration server: the Spring Boot program that DeeAutoConfiguration makes up.
 */
public class DeeApplication {

    public static void main(String[] args) {
        SpringApplication.run(DeeAutoConfiguration.class, args);
    }
}
