/*
 * Declares shared beans: a Random, two named fixed thread pools with 2 and 1 threads, and a
 * pretty-printing Gson that reads LocalDateTime values through a custom deserializer.
 */
package com.example.agent.config;

import com.example.agent.config.desirializer.LocalDateTimeDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDateTime;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GeneralConfig {
    @Bean
    public Random initRandom() {
        return new Random();
    }

    @Bean(name = "catalogLinksThreadPoolTaskExecutor")
    public Executor catalogLinksThreadPoolTaskExecutor() {
        // Fixed pool of 2 threads whose extra tasks wait in an unbounded queue.
        return Executors.newFixedThreadPool(2);
    }

    @Bean(name = "productLinksThreadPoolTaskExecutor")
    public Executor productLinksThreadPoolTaskExecutor() {
        return Executors.newFixedThreadPool(1);
    }

    @Bean
    public Gson initGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Without this adapter Gson could not map JSON date strings onto LocalDateTime fields.
        gsonBuilder.registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer());
        return gsonBuilder.setPrettyPrinting().create();
    }
}
