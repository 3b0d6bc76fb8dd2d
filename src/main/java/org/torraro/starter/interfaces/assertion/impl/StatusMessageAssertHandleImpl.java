/*
 * Asserts on the status line's reason phrase, ignoring the assertion's field.
 */
package org.torraro.starter.interfaces.assertion.impl;

import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.springframework.stereotype.Component;

@Component
public class StatusMessageAssertHandleImpl extends AbstractHttpAssertHandle {

    @Override
    protected Object extractValue(HttpResponseData responseData, String field) {
        // For a response built from a CloseableHttpResponse this is the reason phrase, for example
        // "OK" beside 200; the no-argument constructor leaves it null.
        return responseData.getMessage();
    }

    @Override
    public String assertionSubject() {
        return AssertionSubject.STATUS_MESSAGE.name();
    }
}
