/*
 * Compares a value read from a response with an assertion's expected string.
 */
package org.torraro.starter.interfaces.assertion.comparator;

@FunctionalInterface
public interface AssertComparator<T> {

    /**
     * @param value       the value read from the response, possibly null
     * @param expectation the expected string
     * @return whether the condition holds
     */
    boolean compare(T value, String expectation);
}
