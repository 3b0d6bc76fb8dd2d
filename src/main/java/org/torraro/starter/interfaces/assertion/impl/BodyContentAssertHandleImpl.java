/*
 * Asserts on the whole response body as text, ignoring the assertion's field: comparators receive
 * the payload's toString() form, or null when there is no payload, so they always see a String or
 * null.
 */
package org.torraro.starter.interfaces.assertion.impl;

import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.springframework.stereotype.Component;

@Component
public class BodyContentAssertHandleImpl extends AbstractHttpAssertHandle {

    @Override
    protected Object extractValue(HttpResponseData responseData, String field) {
        Object body = responseData.getPayload();

        if (body == null) {
            return null;
        } else {
            return body.toString();
        }
    }

    @Override
    public String assertionSubject() {
        return AssertionSubject.BODY_CONTENT.name();
    }

}
