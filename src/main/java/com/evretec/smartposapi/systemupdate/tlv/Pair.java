package com.evretec.smartposapi.systemupdate.tlv;

/**
 * Two values kept together: a TLV field's length and bytes, or a tag and its bytes.
 */
public class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
