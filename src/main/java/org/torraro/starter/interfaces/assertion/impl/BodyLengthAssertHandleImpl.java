/*
 * Asserts on the body size in bytes, ignoring the assertion's field; a missing payload yields null
 * rather than zero.
 */
package org.torraro.starter.interfaces.assertion.impl;

import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.springframework.stereotype.Component;

@Component
public class BodyLengthAssertHandleImpl extends AbstractHttpAssertHandle {

    @Override
    protected Object extractValue(HttpResponseData responseData, String field) {
        Object body = responseData.getPayload();
        if (body == null) {
            return null;
        } else {
            // Bytes use the platform default charset, so the count can differ from the character
            // count: "héllo" is 5 characters but 6 bytes under UTF-8.
            return body.toString().getBytes().length;
        }
    }

    @Override
    public String assertionSubject() {
        return AssertionSubject.BODY_LENGTH_BYTES.name();
    }

}
