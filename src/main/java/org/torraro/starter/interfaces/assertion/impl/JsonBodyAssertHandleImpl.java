/*
 * Asserts on a value inside a JSON body: the assertion's field is a JsonPath expression evaluated
 * over the payload's toString().
 */
package org.torraro.starter.interfaces.assertion.impl;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.springframework.stereotype.Component;

@Component
public class JsonBodyAssertHandleImpl extends AbstractHttpAssertHandle {

    @Override
    protected Object extractValue(HttpResponseData responseData, String field) {
        Object body = responseData.getPayload();
        if (body == null) {
            return null;
        }
        try {
            // JSON路径读取,没有读取到就返回null
            return JsonPath.read(body.toString(), field);
        } catch (PathNotFoundException e) {
            return null;
        }
    }

    @Override
    public String assertionSubject() {
        return AssertionSubject.JSON_BODY.name();
    }
}
