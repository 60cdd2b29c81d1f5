/*
 * Checks where getValidLength ends a synthesis chunk: after the last sentence break, at the whole
 * length when there is none, and never inside an unfinished pause flag.
 */
package com.my.utils;

import static org.junit.Assert.*;

import com.my.utils.text.StringUtils;

import org.junit.Test;

public class UtilsTextSplitTest {

    @Test
    public void synthesisChunkEndsAfterLastSentenceBreak() {
        assertEquals(6, StringUtils.getValidLength("你好，世界。今天"));
        assertEquals(4, StringUtils.getValidLength("abcd"));
    }

    @Test
    public void synthesisChunkDoesNotCutAPauseFlag() {
        // "ab cd[0.5" gives 5, so the chunk stops before the unclosed "[".
        assertEquals(5, StringUtils.getValidLength("ab cd[0.5"));
        assertEquals(3, StringUtils.getValidLength("ab,cd[0.5"));
        assertEquals(10, StringUtils.getValidLength("ab c[0.5S]d"));
    }
}
