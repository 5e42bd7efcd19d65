// Stand-in for the maker's general-utils Consumer2: a two-argument consumer.
package com.calnelor.general.utils.consumer;

@FunctionalInterface
public interface Consumer2<A, B> {

    void accept(A a, B b);
}
