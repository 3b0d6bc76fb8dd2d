/*
 * Checks the comparator table directly by condition name. It confirms that every
 * AssertionCondition has a comparator, shows how null values fare, and shows how each family of
 * conditions treats strings, numbers, collections and maps.
 */
package org.torraro.starter.interfaces.assertion.comparator;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.torraro.starter.interfaces.assertion.enums.AssertionCondition;

class AssertComparatorContainerTest {

    /**
     * Looks comparators up by name(), as the handlers do; an unregistered name would return null
     * and fail here with NullPointerException.
     */
    private static boolean compare(AssertionCondition condition, Object value, String expectation) {
        return AssertComparatorContainer.getAssertComparator(condition.name()).compare(value, expectation);
    }

    @Test
    void everyConditionHasAComparatorAndUnknownNamesHaveNone() {
        for (AssertionCondition condition : AssertionCondition.values()) {
            assertThat(AssertComparatorContainer.getAssertComparator(condition.name())).as(condition.name()).isNotNull();
        }
        // An unregistered name gets null rather than an exception.
        assertThat(AssertComparatorContainer.getAssertComparator("UNKNOWN")).isNull();
    }

    @Test
    void nullPassesOnlyTheNegativeConditions() {
        for (AssertionCondition condition : AssertionCondition.values()) {
            boolean negative = condition == AssertionCondition.DOES_NOT_EXISTS
                    || condition == AssertionCondition.DOES_NOT_EQUAL
                    || condition == AssertionCondition.DOES_NOT_CONTAIN;
            // The expectation "1" would parse for the length and number conditions, but the null
            // check short-circuits before any parsing, so only nullness decides.
            assertThat(compare(condition, null, "1")).as(condition.name()).isEqualTo(negative);
        }
    }

    @Test
    void equalityAndMatchingUseTheTextForm() {
        assertThat(compare(AssertionCondition.EQUALS, 200, "200")).isTrue();
        // true has the text "true", which equals the expectation, so DOES_NOT_EQUAL is false.
        assertThat(compare(AssertionCondition.DOES_NOT_EQUAL, true, "true")).isFalse();
        assertThat(compare(AssertionCondition.MATCHES, "abc123", "[a-z]+\\d+")).isTrue();
        // String.matches needs the whole text to match, so "[a-z]+" fails on the digits of
        // "abc123".
        assertThat(compare(AssertionCondition.MATCHES, "abc123", "[a-z]+")).isFalse();
        // An empty string still exists, and the null expectation is never read.
        assertThat(compare(AssertionCondition.EXISTS, "", null)).isTrue();
    }

    @Test
    void lengthCountsCharactersOrElements() {
        assertThat(compare(AssertionCondition.LENGTH_EQUALS, "abcd", "4")).isTrue();
        assertThat(compare(AssertionCondition.LENGTH_EQUALS, Arrays.asList("a", "bb"), "2")).isTrue();
        // A one-entry map has size 1, and 1 >= 2 is false.
        assertThat(compare(AssertionCondition.LENGTH_GREATER_THAN_OR_EQUAL, Collections.singletonMap("k", "v"), "2")).isFalse();
        // A Long is measured by the characters of its text: "12345" has 5.
        assertThat(compare(AssertionCondition.LENGTH_LESS_THAN_OR_EQUAL, 12345L, "5")).isTrue();
        // Long.parseLong rejects "four", and the exception reaches the caller.
        assertThatThrownBy(() -> compare(AssertionCondition.LENGTH_EQUALS, "abcd", "four")).isInstanceOf(NumberFormatException.class);
    }

    @Test
    void containsMatchesWholeElementsOfACollectionAndSubstringsOtherwise() {
        assertThat(compare(AssertionCondition.CONTAINS, Arrays.asList("ab", 1), "1")).isTrue();
        // "a" is only part of the element "ab", so whole-element CONTAINS fails, while
        // LEGACY_CONTAINS below finds "a" in the list text "[ab, 1]".
        assertThat(compare(AssertionCondition.CONTAINS, Arrays.asList("ab", 1), "a")).isFalse();
        assertThat(compare(AssertionCondition.DOES_NOT_CONTAIN, Arrays.asList("ab", 1), "a")).isTrue();
        assertThat(compare(AssertionCondition.LEGACY_CONTAINS, Arrays.asList("ab", 1), "a")).isTrue();
        assertThat(compare(AssertionCondition.CONTAINS, "hello", "ell")).isTrue();
        assertThat(compare(AssertionCondition.DOES_NOT_CONTAIN, "hello", "ell")).isFalse();
    }

    @Test
    void orderingComparesDecimalNumbers() {
        assertThat(compare(AssertionCondition.LESS_THAN, "200", "404")).isTrue();
        assertThat(compare(AssertionCondition.GREATER_THAN, 1.5d, "1")).isTrue();
        // BigDecimal.compareTo ignores scale, so 3 and 3.0 are equal.
        assertThat(compare(AssertionCondition.LESS_THAN_OR_EQUAL, 3L, "3.0")).isTrue();
        // Compared as numbers, 9 < 10, even though as text "9" sorts after "10".
        assertThat(compare(AssertionCondition.GREATER_THAN_OR_EQUAL, "9", "10")).isFalse();
        assertThatThrownBy(() -> compare(AssertionCondition.GREATER_THAN, "abc", "1")).isInstanceOf(NumberFormatException.class);
    }
}
