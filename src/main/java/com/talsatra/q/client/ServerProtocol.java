package com.talsatra.q.client;

/**
 * Available protocols for communication with the KDB server
 */
public enum ServerProtocol {
    /**
     * <p>The default protocol that sends q functions and directly reads the results it receives back
     * </p>
     */
    RAW,

    /**
     * <p>A protocol that always wraps sent q functions in an error trap, and assumes that any data returned should be
     * interpreted as an exception</p>
     */
    WRAPPED
}
