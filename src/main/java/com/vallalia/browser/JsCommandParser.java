/*
 * Runs a small fixed script language taken from "javascript:" links. The text after the prefix is
 * read as calls of the form name(...) separated by ';', and only vallalia.popUp and
 * document.getElementById are acted on. A popUp call reads an array of objects with quoted title
 * and target keys and passes the pairs to the page's showTable. A getElementById call finds an
 * element by id and sets its title or text, or activates it. The titles and targets vectors exist
 * only during one popUp call, and parseWindowArgs fills them.
 */
package com.vallalia.browser;

import java.util.Vector;

/**
 * This class is the javascript implementation.
 * 
 * It only supports a few basic commands.
 *
 */
public final class JsCommandParser
{
    private BrowserScreen page;
    /**
     * Filled only while a vallalia.popUp command is parsed. parseWindowArgs appends to both lists,
     * so they must be non-null before it runs; they are cleared after the table is shown.
     */
    private Vector titles;
    private Vector targets;

    public JsCommandParser( BrowserScreen page )
    {
        this.page = page;
    }

    public final void runJavascript( String js )
    {
        js = js.trim();
        // check for javascript command
        if ( !js.startsWith( "javascript:" ) )
        {
            return;
        }
        // get the actual javascript
        js = js.substring( "javascript:".length(), js.length() ).trim();
        // execute the javascript operation by operation
        while ( js.length() > 0 )
        {
            // command starts here
            int param = js.indexOf( '(' );
            // A missing '(' or an unmatched ')' stops the whole script, not just this call;
            // unknown names are skipped and parsing goes on with the next call.
            if ( param < 0 )
            {
                break;
            }
            String oper = js.substring( 0, param ).trim();
            js = js.substring( param, js.length() );
            // command ends here
            int paramEnd = CssValues.findParen( js, 0 );
            if ( paramEnd < 0 )
            {
                break;
            }
            // next command
            int next = js.indexOf( ';', paramEnd );
            // extract parameter
            String data;
            // The ';' search starts at the call's closing ')' and ignores quotes, so a ';' inside
            // a quoted value after the call ends the command there. Example: for
            // "document.getElementById('q').value='hi'; x()", oper is "document.getElementById"
            // and data is "('q').value='hi'".
            if ( next >= 0 )
            {
                data = js.substring( 0, next ).trim();
                js = js.substring( next + 1, js.length() ).trim();
            }
            else
            {
                data = js;
                js = "";
            }
            // handle the command
            if ( "vallalia.popUp".equals( oper ) )
            {
                // New lists are made for every popUp, so parseWindowArgs never sees pairs from an
                // earlier call.
                this.titles = new Vector();
                this.targets = new Vector();
                String window = data;
                int begin = window.indexOf( '[' );
                int end = CssValues.findBracket( window, begin );
                if ( begin < 0 || end < 0 )
                {
                    continue;
                }
                // Only the text inside the first [...] is read. Each {...} object in it goes to
                // parseWindowArgs, and the loop ends at the first object not followed by a comma.
                window = window.substring( begin + 1, end );
                while ( true )
                {
                    begin = window.indexOf( '{' );
                    end = CssValues.findBrace( window, begin );
                    if ( begin < 0 || end < 0 )
                    {
                        break;
                    }
                    this.parseWindowArgs( window.substring( begin + 1, end ) );
                    // check for next
                    window = window.substring( end + 1, window.length() ).trim();
                    if ( window.length() > 0 && window.charAt( 0 ) == ',' )
                    {
                        window = window.substring( 1, window.length() );
                    }
                    else
                    {
                        break;
                    }
                }
                // Row i pairs the i-th title with the i-th target, and nothing is shown if no
                // object had both.
                if ( this.titles.size() > 0 )
                {
                    String[][] entries = new String[this.titles.size()][2];
                    for ( int i = 0; i < this.titles.size(); i++ )
                    {
                        entries[i][0] = (String) this.titles.elementAt( i );
                        entries[i][1] = (String) this.targets.elementAt( i );
                    }
                    this.page.showTable( entries );
                }
                this.titles = null;
                this.targets = null;
            }
            else if ( "document.getElementById".equals( oper ) )
            {
                // find parameter list
                // data still begins with the call's own '(', so bracket is normally 0 and the id
                // lies between it and its match.
                int bracket = data.indexOf( '(' );
                if ( bracket < 0 )
                {
                    continue;
                }
                int bend = CssValues.findParen( data, bracket );
                if ( bend < 0 )
                {
                    continue;
                }
                // get id
                String id = data.substring( bracket + 1, bend ).trim();
                // The id must be quoted; the text between that quote and its match is used,
                // trimmed.
                int idStart = CssValues.findQuote( id );
                if ( idStart < 0 )
                {
                    continue;
                }
                int idEnd = CssValues.findQuoteEnd( id, idStart );
                if ( idEnd < 0 )
                {
                    continue;
                }
                id = id.substring( idStart + 1, idEnd ).trim();
                // get operation
                String operation = data.substring( bend + 1 ).trim();
                // get variable if exists
                String variable = "";
                String value = "";
                // With '=', the quoted text after it becomes the value, as in ".value = 'hi'".
                // Without it, the whole rest is the operation, as in ".submit()", and value stays
                // "", so ".value" alone clears the text.
                int equal = operation.indexOf( '=' );
                if ( equal >= 0 )
                {
                    variable = operation.substring( 0, equal ).trim();
                    value = operation.substring( equal + 1 ).trim();
                    int begin = CssValues.findQuote( value );
                    if ( begin < 0 )
                    {
                        continue;
                    }
                    int end = CssValues.findQuoteEnd( value, begin );
                    if ( end < 0 )
                    {
                        continue;
                    }
                    value = value.substring( begin + 1, end );
                }
                else
                {
                    variable = operation.trim();
                }
                // handle js
                if ( ".name".equals( variable ) )
                {
                    // The operation is compared exactly after trimming, so ".submit ()" matches
                    // nothing; an id with no element is ignored.
                    Element el = this.page.findItemById( id );
                    if ( el != null )
                    {
                        el.setTitle( value );
                    }
                }
                else if ( ".value".equals( variable ) )
                {
                    Element el = this.page.findItemById( id );
                    if ( el != null )
                    {
                        // The new text is set as both label and text before the page is redrawn
                        // and the cursor is centred.
                        el.setLabel( value );
                        el.updateText( value );
                        this.page.refreshDisplay();
                        this.page.centerCursor();
                    }
                }
                else if ( ".submit()".equals( variable ) )
                {
                    this.page.activateItemById( id );
                }
            }
        }
    }

    /**
     * Reads quoted-key ':' quoted-value pairs from one object body, keeping the last "title" and
     * "target" values and dropping other keys. Keys must be quoted: in "title:'A'" the first quote
     * found belongs to the value, so "A" is taken as the key and, with no ':' after it, reading
     * stops. "'title':'Home','target':'x'" adds "Home" and "x".
     */
    private void parseWindowArgs( String data )
    {
        String title = null;
        String target = null;
        while ( true )
        {
            // get title
            int start = CssValues.findQuote( data );
            if ( start < 0 )
            {
                break;
            }
            int end = CssValues.findQuoteEnd( data, start );
            if ( end < 0 )
            {
                break;
            }
            String tag = data.substring( start + 1, end );
            // get value
            data = data.substring( end + 1, data.length() ).trim();
            if ( data.length() > 0 && data.charAt( 0 ) == ':' )
            {
                data = data.substring( 1, data.length() ).trim();
            }
            else
            {
                break;
            }
            start = CssValues.findQuote( data );
            if ( start < 0 )
            {
                break;
            }
            end = CssValues.findQuoteEnd( data, start );
            if ( end < 0 )
            {
                break;
            }
            String value = data.substring( start + 1, end );
            // handle value
            if ( "title".equals( tag ) )
            {
                title = value;
            }
            if ( "target".equals( tag ) )
            {
                target = value;
            }
            data = data.substring( end + 1, data.length() ).trim();
            if ( data.length() > 0 )
            {
                continue;
            }
            break;
        }
        // Adding only complete pairs keeps titles and targets the same length, which runJavascript
        // relies on when it indexes both.
        if ( title != null && target != null )
        {
            this.titles.addElement( title );
            this.targets.addElement( target );
        }
    }
}
