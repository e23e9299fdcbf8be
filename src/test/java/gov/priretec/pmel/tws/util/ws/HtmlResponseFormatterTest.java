/*
 * Checks that HtmlResponseFormatter builds one whole HTML page from any subset of its section
 * calls, and that it refuses calls made after their section is closed or after the page is
 * rendered. The tests compare rendered strings, so they depend on the exact markup, including the
 * fixed meta tag at the start of the head.
 */
package gov.priretec.pmel.tws.util.ws;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HtmlResponseFormatterTest {

    static final String HEAD = "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />";

    /**
     * Builds the expected output by splicing head and body content into the empty page the
     * formatter renders, so tests need not repeat the doctype and html wrapper.
     */
    static String page(String head, String body) {
        return new HtmlResponseFormatter().newDocument().toHtml().replace(HEAD + "</head><body></body>",
                HEAD + head + "</head><body>" + body + "</body>");
    }

    @Test
    void everyAllowedCallOrderBuildsAWholePage() {
        String full = new HtmlResponseFormatter().newDocument().headStart().title("T").headEnd()
                .bodyStart().bodyPart("p").br().bodyEnd().complete().toHtml();
        assertTrue(full.startsWith("<!DOCTYPE html"));
        assertTrue(full.endsWith(HEAD + "<title>T</title></head><body>p<br/></body></html>"), full);
        // Expects the same page when the start and end calls are left out and toString renders, so
        // the formatter must supply the missing section calls itself.
        assertEquals(full, new HtmlResponseFormatter().title("T").bodyPart("p").br().toString());
        assertEquals(page("", "<a href=\"u\">x</a>"), new HtmlResponseFormatter().link("u", "x").toHtml());
        assertEquals(page("", "<ul><li>a</li></ul>"),
                new HtmlResponseFormatter().bodyStart().ul().listItem("a").closeList().bodyEnd().toHtml());
        assertEquals(page("", ""), new HtmlResponseFormatter().headStart().complete().toHtml());
        HtmlResponseFormatter f = new HtmlResponseFormatter().headEnd();
        // Expects rendering twice to give equal text, so rendering must not add closing tags a
        // second time.
        assertEquals(f.toHtml(), f.toHtml());
    }

    @Test
    void callsOutOfOrderAreRefused() {
        assertThrows(IllegalStateException.class, () -> new HtmlResponseFormatter().headEnd().title("late"));
        assertThrows(IllegalStateException.class, () -> new HtmlResponseFormatter().headStart().headStart());
        assertThrows(IllegalStateException.class, () -> new HtmlResponseFormatter().bodyStart().bodyStart());
        assertThrows(IllegalStateException.class, () -> new HtmlResponseFormatter().bodyEnd().br());
        HtmlResponseFormatter done = new HtmlResponseFormatter().title("T");
        // Rendering closes the page, so any later addition is expected to throw.
        done.toHtml();
        assertThrows(IllegalStateException.class, () -> done.bodyPart("late"));
    }
}
