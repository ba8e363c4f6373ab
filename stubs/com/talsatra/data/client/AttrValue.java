// Replacement for the larger program's AttrValue, which can't be had here: an attribute, by name or id, and its value.
package com.talsatra.data.client;

public record AttrValue(Object attr, Object value) {}
