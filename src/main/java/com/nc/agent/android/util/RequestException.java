package com.nc.agent.android.util;

/**
 * Unchecked failure of a request; the senders catch it beside IOException.
 */
public class RequestException extends RuntimeException {
}
