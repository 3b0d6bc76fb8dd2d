/*
 * Holds one assertion's definition: which part of the response to read, where to read it, how to
 * compare and against what. It also holds the value read on the last run. doAssert reads the first
 * four and writes the last.
 */
package org.torraro.starter.interfaces.assertion.model;

import java.util.Objects;

import org.torraro.starter.interfaces.assertion.enums.AssertionCondition;
import org.torraro.starter.interfaces.assertion.enums.AssertionSubject;

public class HttpAssertion {

    /**
     * 断言主题
     */
    private AssertionSubject subject;

    /**
     * 断言条件
     */
    private AssertionCondition condition;

    /*
     * 字段
     */
    private String field;

    /**
     * 比较值
     */
    private String expectation;

    /**
     * Set by doAssert after each successful comparison; it takes no part in equality.
     */
    private Object extractValue;

    public AssertionSubject getSubject() {
        return subject;
    }

    public void setSubject(AssertionSubject subject) {
        this.subject = subject;
    }

    public AssertionCondition getCondition() {
        return condition;
    }

    public void setCondition(AssertionCondition condition) {
        this.condition = condition;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getExpectation() {
        return expectation;
    }

    public void setExpectation(String expectation) {
        this.expectation = expectation;
    }

    public Object getExtractValue() {
        return extractValue;
    }

    public void setExtractValue(Object extractValue) {
        this.extractValue = extractValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HttpAssertion)) {
            return false;
        }
        HttpAssertion that = (HttpAssertion) o;
        // Identity covers subject, condition, field and expectation only, so running an assertion
        // never changes its equality or hash: one kept in a HashSet stays findable after
        // extractValue is written.
        return getSubject() == that.getSubject() &&
                getCondition() == that.getCondition() &&
                Objects.equals(getField(), that.getField()) &&
                Objects.equals(getExpectation(), that.getExpectation());
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, keeping the two consistent.
        return Objects.hash(getSubject(), getCondition(), getField(), getExpectation());
    }
}
