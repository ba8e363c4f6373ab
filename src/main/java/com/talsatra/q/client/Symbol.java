/*
 * Wraps a string so that toQipc sends it as a Java String rather than a char array.
 */
package com.talsatra.q.client;

public class Symbol {
    private String value;

    private Symbol(String value) {
        this.value = value;
    }

    public static Symbol toSym(String value) {
        return new Symbol(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
