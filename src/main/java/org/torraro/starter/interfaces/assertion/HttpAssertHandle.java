/*
 * Asserts on one subject of an HTTP response. A caller picks the handler whose assertionSubject()
 * equals the assertion's subject name.
 */
package org.torraro.starter.interfaces.assertion;

import org.torraro.starter.interfaces.assertion.model.HttpAssertion;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;

public interface HttpAssertHandle {

    /**
     * 执行断言
     *
     * @param httpResponseData 响应数据
     * @param httpAssertion    断言
     * @return 断言结果
     */
    boolean doAssert(HttpResponseData httpResponseData, HttpAssertion httpAssertion);

    /**
     * @return the name of the AssertionSubject this handler reads
     */
    String assertionSubject();
}
