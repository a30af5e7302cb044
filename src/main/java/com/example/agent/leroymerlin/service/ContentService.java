/*
 * Spring service bean with a Lombok logger and no methods.
 */
package com.example.agent.leroymerlin.service;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ContentService {

}
