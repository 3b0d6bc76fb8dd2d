/*
 * Names the part of an HTTP response an assertion reads; each handler returns one constant's
 * name() from assertionSubject(), so that name is the string tying a subject to its handler.
 */
package org.torraro.starter.interfaces.assertion.enums;

public enum AssertionSubject {

    /**
     * Status code
     */
    STATUS_CODE,

    /**
     * Header
     */
    HEADER,

    /**
     * JSON body
     */
    JSON_BODY,

    /**
     * XML body
     */
    XML_BODY,

    /**
     * Body content
     */
    BODY_CONTENT,

    /**
     * Body length
     */
    BODY_LENGTH_BYTES,

    /**
     * Duration
     */
    DURATION_MS,

    /**
     * Status message
     */
    STATUS_MESSAGE
}
