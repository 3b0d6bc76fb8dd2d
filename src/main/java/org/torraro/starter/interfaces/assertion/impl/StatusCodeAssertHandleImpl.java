/*
 * Asserts on the HTTP status code, ignoring the assertion's field.
 */
package org.torraro.starter.interfaces.assertion.impl;

import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.springframework.stereotype.Component;

@Component
public class StatusCodeAssertHandleImpl extends AbstractHttpAssertHandle {

    @Override
    protected Object extractValue(HttpResponseData responseData, String field) {
        // The code is a String, such as "200", so comparators receive text rather than a number.
        return responseData.getStatus();
    }

    @Override
    public String assertionSubject() {
        return AssertionSubject.STATUS_CODE.name();
    }

}
