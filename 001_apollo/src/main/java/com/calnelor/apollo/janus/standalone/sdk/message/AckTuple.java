package com.calnelor.apollo.janus.standalone.sdk.message;

/**
 * The answer of a listener to one message: whether it was handled, and a note; sent back as the receipt.
 */
public class AckTuple<A, B> {

    private final A first;
    private final B second;

    public AckTuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
