/*
 * Immutable wrapper around a single string, which may be null.
 */
package com.miririx.baodai.model;

public class StringHolder {
    public final String value;

    public StringHolder(String value) {
        this.value = value;
    }

}
