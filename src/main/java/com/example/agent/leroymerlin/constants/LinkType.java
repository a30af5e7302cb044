/*
 * Kinds of link, stored by constant name in AgentLog and accepted as report path variables.
 */
package com.example.agent.leroymerlin.constants;

public enum LinkType {
    VENDOR_CODE,
    PRODUCT,
    CATALOG
}
