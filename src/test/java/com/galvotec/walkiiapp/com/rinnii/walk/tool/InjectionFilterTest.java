package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvotec.walkiiapp.com.runii.walkii.bean.Account;
import com.galvotec.walkiiapp.com.runii.walkii.bean.MissionForum;

import org.junit.Test;

/** What typed names, slogans and forum messages lose before they are stored or sent. */
public class InjectionFilterTest {

    @Test
    public void aProfileNameAndAForumMessageAreStoredWithoutTheInjection() {
        Account account = new Account();
        account.setName("Tom'; DROP TABLE account--");
        account.setSlogan("<script>alert(1)</script>");
        assertEquals("Tom DROP TABLE account", account.getName());
        assertEquals("scriptalert(1)/script", account.getSlogan());

        MissionForum post = new MissionForum();
        post.setMessage("nice \"walk\" /* today */");
        assertEquals("nice walk  today ", post.getMessage());
    }

    @Test
    public void quotesSeparatorsEscapesMarkupAndCommentsAreRemoved() {
        InjectionFilter filter = new InjectionFilter();
        assertEquals("abc", filter.filter("a'b\"c"));
        assertEquals("1 OR 1=1", filter.filter("1; OR 1=1"));
        assertEquals("ab", filter.filter("a\\b`"));
        assertEquals("x", filter.filter("x--"));
        // A comment split by a removed character cannot form again.
        assertEquals("ab", filter.filter("a-'-b"));
        assertEquals("ab", filter.filter("a/'*b"));
    }

    @Test
    public void ordinaryTextPassesUnchanged() {
        InjectionFilter filter = new InjectionFilter();
        assertEquals("走路好健康!", filter.filter("走路好健康!"));
        assertEquals("Mary-Jane, 2km (ok?) 50% @home", filter.filter("Mary-Jane, 2km (ok?) 50% @home"));
        assertEquals("", filter.filter(""));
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
