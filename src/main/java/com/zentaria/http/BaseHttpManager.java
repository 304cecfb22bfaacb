package com.zentaria.http;

/**
 * Common base of the http managers and clients.
 */
public class BaseHttpManager {
}
