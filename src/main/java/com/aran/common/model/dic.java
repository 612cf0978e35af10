/*
 * Immutable key/value pair; Utils.Format replaces each {Key} placeholder in a text with its Value.
 */
package com.aran.common.model;

public class dic {

    public final String Key;
    public final String Value;

    public dic(String key, String value) {
        Key = key;
        Value = value;
    }
}
