package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What typed names, slogans and forum messages lose before they are stored or sent. */
public class InjectionFilterTest {

    @Test
    public void quotesSeparatorsEscapesMarkupAndCommentsAreRemoved() {
        InjectionFilter filter = new InjectionFilter();
        assertEquals("abc", filter.filter("a'b\"c"));
        // Only the semicolon goes; the spaces and the = sign stay.
        assertEquals("1 OR 1=1", filter.filter("1; OR 1=1"));
        assertEquals("ab", filter.filter("a\\b`"));
        assertEquals("x", filter.filter("x--"));
        // A comment split by a removed character cannot form again.
        assertEquals("ab", filter.filter("a-'-b"));
        // Here the quote parts / from *, so both halves go as well as the quote.
        assertEquals("ab", filter.filter("a/'*b"));
        assertNull(filter.filter(null));
    }

    @Test
    public void onlyPlainAddressesAreEmails() {
        assertTrue(InjectionFilter.isEmail("mary.chen+walk@example.com.tw"));
        assertFalse(InjectionFilter.isEmail("mary.chen@example"));
        assertFalse(InjectionFilter.isEmail("mary chen@example.com"));
        assertFalse(InjectionFilter.isEmail("a'--@example.com"));
        assertFalse(InjectionFilter.isEmail("@example.com"));
        assertFalse(InjectionFilter.isEmail(null));
    }
}
