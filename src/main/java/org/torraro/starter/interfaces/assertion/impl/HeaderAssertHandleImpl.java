/*
 * Asserts on one response header, using the assertion's field as the header name and returning
 * null when that header is absent.
 */
package org.torraro.starter.interfaces.assertion.impl;

import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.springframework.stereotype.Component;

@Component
public class HeaderAssertHandleImpl extends AbstractHttpAssertHandle {

    @Override
    protected Object extractValue(HttpResponseData responseData, String field) {
        // Lookup is a plain map get, so with the HashMap built from an HTTP response the name must
        // match in case: "content-type" does not find "Content-Type".
        Object header = responseData.getHeaders().get(field);
        if (header == null) {
            return null;
        } else {
            return header;
        }
    }

    @Override
    public String assertionSubject() {
        return AssertionSubject.HEADER.name();
    }

}
