/*
 * Asserts on the response's recorded duration, ignoring the assertion's field; a response built
 * without a duration gives null.
 */
package org.torraro.starter.interfaces.assertion.impl;

import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.springframework.stereotype.Component;

@Component
public class DurationAssertHandleImpl extends AbstractHttpAssertHandle{

    @Override
    protected Object extractValue(HttpResponseData responseData, String field) {
        Object duration = responseData.getDuration();
        if (duration == null) {
            return null;
        } else {
            // The Long is passed on unchanged, so whatever unit the response was built with is the
            // unit the comparator sees.
            return duration;
        }
    }

    @Override
    public String assertionSubject() {
        return AssertionSubject.DURATION_MS.name();
    }
}
