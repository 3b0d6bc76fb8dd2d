/*
 * Lists the comparison operators an assertion can apply between a value read from a response and
 * its expected string. AbstractHttpAssertHandle looks up the comparator by the constant's name(),
 * so each name works as a lookup key.
 */
package org.torraro.starter.interfaces.assertion.enums;

/**
 * Renaming a constant changes the key passed to AssertComparatorContainer, and a key with no
 * comparator makes doAssert fail.
 */
public enum AssertionCondition {

    /**
     * Equals
     */
    EQUALS,

    /**
     * Does not equal
     */
    DOES_NOT_EQUAL,

    /**
     * Exists
     */
    EXISTS,

    /**
     * Does not exists
     */
    DOES_NOT_EXISTS,

    /**
     * Matches
     */
    MATCHES,

    /**
     * Length equals
     */
    LENGTH_EQUALS,

    /**
     * Length greater than or equal
     */
    LENGTH_GREATER_THAN_OR_EQUAL,

    /**
     * Length less than or equal
     */
    LENGTH_LESS_THAN_OR_EQUAL,

    /**
     * Contains
     */
    CONTAINS,

    /**
     * (Legacy) Contains
     */
    LEGACY_CONTAINS,

    /**
     * Does not contain
     */
    DOES_NOT_CONTAIN,

    /**
     * Less than
     */
    LESS_THAN,

    /**
     * Less than or equal
     */
    LESS_THAN_OR_EQUAL,

    /**
     * Greater than
     */
    GREATER_THAN,

    /**
     * Greater than or equal
     */
    GREATER_THAN_OR_EQUAL
}
