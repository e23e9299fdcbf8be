/*
 * Builds an XHTML page as text in a StringBuilder and tracks progress with a DocState that only
 * moves forward, from preamble through head and body to the closing tag. Each public builder
 * returns this so calls can be chained. Section methods either assert the exact state or, if
 * called early, use skipTo to write every skipped section first. A caller can therefore start with
 * bodyPart and still get the head and body tags. toHtml closes any open sections before it returns
 * the text.
 */
package gov.priretec.pmel.tws.util.ws;

public class HtmlResponseFormatter {

    private enum HtmlState {
        OPEN, ELEMENT, LIST
    }
    private HtmlState hstate;

    private enum DocState {
        NULL,
        INIT,
        HEAD_START,
        HEAD_OPEN,
        HEAD_END,
        BODY,
        BODY_END,
        COMPLETE;

        /**
         * NULL is the first constant and maps to itself, so prior never indexes below zero.
         */
        public DocState prior() {
            if ( this == NULL ) return ( this );
            int ordinal = ordinal();
            return ( values()[ordinal - 1] );
        }
    }

    private DocState state = DocState.NULL;

    private void assertState(DocState inState ){
        if ( state != inState ) {
            throw new IllegalStateException( "Expecting state: " + inState + ", current state: " + state );
        }
    }

    /**
     * Rejects a section that is already open or passed, then writes everything up to the state
     * just before it; for example, bodyStart from INIT writes the whole head before BODY is set.
     */
    private void assertBefore(DocState atState) {
        if ( state.compareTo(atState) >= 0 ) {
            throw new IllegalStateException( "Beyond state: " + atState + ", current state: " + state );
        }
        skipTo(atState.prior());
    }

    private void assertAtOrBefore(DocState atState) {
        if ( state.compareTo(atState) > 0 ) {
            throw new IllegalStateException( "Beyond state: " + atState + ", current state: " + state );
        }
    }

    private boolean beforeState(DocState expectedState) {
        if ( state.compareTo(expectedState) < 0 ) {
            return ( true );
        }
        return ( false );
    }

    /**
     * Accepts an early call but not a late one: from an earlier state the missing sections are
     * written, while a later state throws, so title after headEnd fails because HEAD_END is past
     * HEAD_OPEN.
     */
    private void checkUpTo(DocState expectedState) {
        if (beforeState( expectedState ) ) {
            skipTo( expectedState );
        } else {
            assertState( expectedState );
        }
    }

    // Falls through the cases on purpose, emitting each missing section until toState is reached.
    private void skipTo(DocState toState) {
        // The switch can only move forward, so a target behind the current state is refused here.
        assertAtOrBefore(toState);
        switch ( state ) {
            case NULL: if ( state == toState ) break; newDocument();
            case INIT: if ( state == toState ) break; headStart();
            // No call is needed here because headStart already reaches HEAD_OPEN through
            // contentType, so HEAD_START never persists after a call.
            case HEAD_START: if ( state == toState) break;
            case HEAD_OPEN: if ( state == toState ) break; headEnd();
            case HEAD_END: if ( state == toState ) break; bodyStart();
            case BODY: if ( state == toState ) break; bodyEnd();
            case BODY_END: if ( state == toState ) break; complete();
            case COMPLETE: break;
        }
    }

    private StringBuilder html = null;

    private static final String HTML_PREAMBLE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
            "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n";

    /**
     * Starts a new buffer holding the preamble from any state and discards earlier text; every
     * other writer appends to the buffer created here.
     */
    public HtmlResponseFormatter newDocument() {
        html = new StringBuilder();
        html.append( preamble() );
        state = DocState.INIT;
        return ( this );
    }

    private static String preamble() {
        return ( HTML_PREAMBLE );
    }

    public HtmlResponseFormatter headStart() {
        assertBefore(DocState.HEAD_START);
        state = DocState.HEAD_START;
        html.append( "<head>");
        contentType();
        return ( this );
    }

    public HtmlResponseFormatter headEnd() {
        checkUpTo( DocState.HEAD_OPEN);
        html.append( "</head>" );
        state = DocState.HEAD_END;
        return ( this );
    }

    public HtmlResponseFormatter title(String title) {
        checkUpTo( DocState.HEAD_OPEN );
        html.append( "<title>").append(title).append("</title>");
        return ( this );
    }

    /**
     * Leaves the state at HEAD_OPEN, which title and headEnd require.
     */
    private HtmlResponseFormatter contentType() {
        html.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />");
        state = DocState.HEAD_OPEN;
        return ( this );
    }


    public HtmlResponseFormatter bodyStart() {
        assertBefore(DocState.BODY);
        state = DocState.BODY;
        html.append( "<body>");
        return ( this );
    }

    public HtmlResponseFormatter bodyEnd() {
        checkUpTo( DocState.BODY );
        html.append( "</body>");
        state = DocState.BODY_END;
        return ( this );
    }

    public HtmlResponseFormatter bodyPart(String part) {
        checkUpTo( DocState.BODY);
        html.append( part );
        return ( this );
    }

    public HtmlResponseFormatter link(String url, String text) {
        checkUpTo( DocState.BODY );
        String link = "<a href=\"" + url + "\">" + text + "</a>";
        html.append( link );
        return ( this );
    }

    public HtmlResponseFormatter br() {
        checkUpTo( DocState.BODY );
        html.append( "<br/>" );
        return ( this );
    }

    /**
     * Zero or a negative n writes nothing.
     */
    public HtmlResponseFormatter br(int n) {
        for ( int i = 0; i < n; i++ ) {
            br();
        }
        return ( this );
    }

    /**
     * Only this opening tag checks state; closeList, both listItem methods, closeListItem and
     * rawHtml append wherever the document stands, so they rely on the caller having reached the
     * body.
     */
    public HtmlResponseFormatter ul() {
        checkUpTo( DocState.BODY );
        html.append( "<ul>" );
        hstate = HtmlState.LIST;
        return ( this );
    }

    public HtmlResponseFormatter closeList() {
        html.append( "</ul>" );
        return ( this );
    }

    public HtmlResponseFormatter listItem() {
        html.append( "<li>" );
        return ( this );
    }

    public HtmlResponseFormatter closeListItem() {
        html.append( "</li>" );
        return ( this );
    }

    public HtmlResponseFormatter listItem(String string) {
        listItem().rawHtml(string).closeListItem();
        return ( this );
    }

    public HtmlResponseFormatter rawHtml(String htmlText) {
        html.append( htmlText );
        return ( this );
    }

    public HtmlResponseFormatter complete() {
        checkUpTo( DocState.BODY_END);
        html.append( "</html>" );
        state = DocState.COMPLETE;
        return ( this );
    }

    /**
     * Calling this completes the document, after which the head and body writers throw.
     */
    @Override
    public String toString() {
        return ( toHtml() );
    }

    /**
     * With no earlier calls this yields a whole empty page: the preamble, a head holding only the
     * meta tag, an empty body, then </html>.
     */
    public String toHtml() {
        checkUpTo( DocState.COMPLETE );
        return ( html.toString() );
    }
}
