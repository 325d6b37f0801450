/*
 * Holds the bundled messaging client library's version string as a compile-time constant.
 */
package com.rabbitmq.client.impl;

public class ClientVersion {
    public static final String VERSION = "3.6.2";
}
