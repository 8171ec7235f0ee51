package com.brivovex.lamp.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A service that takes in the audit log library by scanning its package.
 */
@SpringBootApplication(scanBasePackages = "com.brivovex.lamp")
public class ExampleApplication {
    /**
     * Scanning com.brivovex.lamp rather than this class's own package is what picks up the
     * library's audit configuration.
     */
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
