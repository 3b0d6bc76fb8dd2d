/*
 * Holds one comparator for each AssertionCondition, keyed by the constant's name. A null value
 * fails every condition but DOES_NOT_EXISTS, DOES_NOT_EQUAL and DOES_NOT_CONTAIN.
 */
package org.torraro.starter.interfaces.assertion.comparator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.torraro.starter.interfaces.assertion.enums.AssertionCondition;

public final class AssertComparatorContainer {

    private static final Map<String, AssertComparator<Object>> COMPARATORS = new HashMap<>();

    static {
        register(AssertionCondition.EQUALS, (value, expectation) -> value != null && value.toString().equals(expectation));
        register(AssertionCondition.DOES_NOT_EQUAL, (value, expectation) -> value == null || !value.toString().equals(expectation));
        register(AssertionCondition.EXISTS, (value, expectation) -> value != null);
        register(AssertionCondition.DOES_NOT_EXISTS, (value, expectation) -> value == null);
        register(AssertionCondition.MATCHES, (value, expectation) -> value != null && value.toString().matches(expectation));
        register(AssertionCondition.LENGTH_EQUALS, (value, expectation) -> value != null && length(value) == Long.parseLong(expectation));
        register(AssertionCondition.LENGTH_GREATER_THAN_OR_EQUAL, (value, expectation) -> value != null && length(value) >= Long.parseLong(expectation));
        register(AssertionCondition.LENGTH_LESS_THAN_OR_EQUAL, (value, expectation) -> value != null && length(value) <= Long.parseLong(expectation));
        register(AssertionCondition.CONTAINS, (value, expectation) -> value != null && contains(value, expectation));
        register(AssertionCondition.LEGACY_CONTAINS, (value, expectation) -> value != null && value.toString().contains(expectation));
        register(AssertionCondition.DOES_NOT_CONTAIN, (value, expectation) -> value == null || !contains(value, expectation));
        register(AssertionCondition.LESS_THAN, (value, expectation) -> value != null && compareNumber(value, expectation) < 0);
        register(AssertionCondition.LESS_THAN_OR_EQUAL, (value, expectation) -> value != null && compareNumber(value, expectation) <= 0);
        register(AssertionCondition.GREATER_THAN, (value, expectation) -> value != null && compareNumber(value, expectation) > 0);
        register(AssertionCondition.GREATER_THAN_OR_EQUAL, (value, expectation) -> value != null && compareNumber(value, expectation) >= 0);
    }

    private AssertComparatorContainer() {
    }

    /**
     * @param condition an AssertionCondition name
     * @return its comparator, or null for an unknown name
     */
    public static AssertComparator<Object> getAssertComparator(String condition) {
        return COMPARATORS.get(condition);
    }

    private static void register(AssertionCondition condition, AssertComparator<Object> comparator) {
        COMPARATORS.put(condition.name(), comparator);
    }

    /**
     * Elements of a collection or map, characters of anything else's text form.
     */
    private static long length(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).size();
        }
        return value.toString().length();
    }

    /**
     * A collection holds an element whose text equals the expectation; other values contain it as
     * a substring of their text.
     */
    private static boolean contains(Object value, String expectation) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().anyMatch(element -> Objects.equals(Objects.toString(element, null), expectation));
        }
        return value.toString().contains(expectation);
    }

    /**
     * Compares both sides as decimal numbers; text that is no number throws NumberFormatException.
     */
    private static int compareNumber(Object value, String expectation) {
        return new BigDecimal(value.toString()).compareTo(new BigDecimal(expectation));
    }
}
