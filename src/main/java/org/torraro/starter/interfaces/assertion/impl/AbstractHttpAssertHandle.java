/*
 * Runs a single assertion against a response. A subclass pulls the value named by the assertion's
 * field out of the response, and a comparator chosen by the condition's name compares it with the
 * expected string. The pulled value is then stored back on the assertion. Subclasses supply only
 * the extraction and their subject name, while logging and error wrapping stay here.
 */
package org.torraro.starter.interfaces.assertion.impl;

import org.torraro.starter.interfaces.assertion.HttpAssertHandle;
import org.torraro.starter.interfaces.assertion.comparator.AssertComparator;
import org.torraro.starter.interfaces.assertion.comparator.AssertComparatorContainer;
import org.torraro.starter.interfaces.assertion.model.HttpAssertion;
import org.torraro.starter.interfaces.assertion.model.HttpResponseData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public abstract class AbstractHttpAssertHandle implements HttpAssertHandle {

    private final Logger logger  = LoggerFactory.getLogger(getClass());

    @Override
    @SuppressWarnings("unchecked")
    public boolean doAssert(HttpResponseData httpResponseData, HttpAssertion httpAssertion) {
        try {
            // 提取响应数据
            Object value = extractValue(httpResponseData, httpAssertion.getField());
            // 判断执行结果
            AssertComparator assertComparator = AssertComparatorContainer.getAssertComparator(httpAssertion.getCondition().name());

            // An unknown condition name yields no comparator; the failed check is caught below and
            // rethrown like any other error.
            Assert.notNull(assertComparator, String.format("%s Condition Http Assert Comparator Not Supported.", httpAssertion.getCondition().name()));

            boolean assertResult = assertComparator.compare(value, httpAssertion.getExpectation());
            // 提取值回写
            httpAssertion.setExtractValue(value);

            if (logger.isDebugEnabled()) {
                logger.debug("Assert Result ===> Subject : ({}), Field : ({}) | Real Value : ({}) ;  Condition : ({}) ; Expect value : ({}) ; Result : ({})",
                        httpAssertion.getSubject(), httpAssertion.getField(), value,
                        httpAssertion.getCondition(), httpAssertion.getExpectation(), assertResult);
            }

            return assertResult;
        } catch (Exception e) {
            // Every failure, whether from extraction, lookup or comparison, becomes an
            // IllegalStateException carrying the subject, the condition and the original message.
            throw new IllegalStateException(String.format("Do Assert Error Assertion Subject: (%s) Condition : (%s) error : (%s)",
                    httpAssertion.getSubject().name(), httpAssertion.getCondition().name(), e.getMessage()));
        }
    }

    /**
     * 抽取断言数据
     *
     * @param responseData responseData
     * @param field         字段
     * @return 结果
     */
    protected abstract Object extractValue(HttpResponseData responseData, String field);

}
