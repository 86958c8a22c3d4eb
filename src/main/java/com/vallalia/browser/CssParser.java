/*
 * Holds CSS rules as a table from selector string to a table of property names and values. The
 * constructor fills it from the built-in default style, and parseRules adds any later text.
 * parseRules cuts the text into selector-block pairs, splitSelectors splits comma lists, and
 * parseDeclarations turns each block into property entries, expanding the background, margin,
 * padding and border shorthands into separate keys. addRules merges a block into any table already
 * stored for that selector, so later declarations overwrite earlier ones key by key. The static
 * helpers strip comments, copy tables and apply border, margin or padding values to an Element.
 */
package com.vallalia.browser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores CSS style rules by selector.
 */
public final class CssParser
{
    /**
     * The constructor parses these rules before any page style, so rules passed to parseRules
     * afterwards merge over them one property at a time.
     */
    private static String defaultStyle = "body{background-color: #ffffff; margin: 4px;}" + 
                                            "h1{font-size: xx-large; margin: 3px 0px 3px 0px;}" +
                                            "h2{font-size: x-large;  margin: 2px 0px 2px 0px;}" +
                                            "h3{font-size: large;    margin: 2px 0px 2px 0px;}" +
                                            "h4{font-size: small;    margin: 1px 0px 1px 0px;}" +
                                            "h5{font-size: x-small;  margin: 1px 0px 1px 0px;}" +
                                            "h6{font-size: xx-small; margin: 1px 0px 1px 0px;}" +
                                            "p{margin: 6px 0px 6px 0px}a{text-decoration:underline; color: #0000ff}input{font-size:100px}";

	/**
	 * Maps each selector string, such as "h1" or "a", to the Hashtable of its properties; getRules
	 * returns that stored table object itself.
	 */
	private Hashtable styleRules = new Hashtable();
	
    public CssParser()
    {
        // parse the style declarations from css
        this.parseRules( defaultStyle );
    }
    
    /**
     * parse full css
     */
    public final void parseRules( String css )
    {
        // Each pass takes one "selector{declarations}" block off the front of css; any text after
        // the last '}' that forms no block is dropped.
        while ( true )
        {
            int s = css.indexOf( "{" );
            // The '}' is searched for only from the '{' onward, so a stray '}' before the block is
            // not taken as its end; braces do not nest, so the first '}' closes the block.
            int e = css.indexOf( "}", Math.max( s, 0 ) );
            if ( s <= -1 || e <= -1 )
            {
                break;
            }
            String selector = css.substring( 0, s ).trim();
            // Takes everything strictly between '{' and '}' (e - 1 + 1 is just e). Example:
            // "h1{a:b}" gives s 2 and e 6, so selector is "h1" and val is "a:b".
            String val = css.substring( s + "{".length(), e - "}".length() + 1 ).trim();
            css = css.substring( e + "}".length() );
            Vector tagsArray = new Vector();
            splitSelectors( tagsArray, selector );
            // parse css, splitting by ';'
            Hashtable ruleMap = new Hashtable();
            parseDeclarations( ruleMap, val );
            // Every selector in the list gets its own copy of the table. addRules stores it
            // unchanged for a selector seen for the first time, so a later merge into one of those
            // selectors changes that selector alone.
            for ( int i = 0; i < tagsArray.size(); i++ )
            {
                selector = (String) tagsArray.elementAt( i );
                Hashtable own = new Hashtable();
                CssParser.putAllEntries( own, ruleMap );
                this.addRules( selector, own );
            }
        }
    }
    
    /**
     * parse selectors (tag,class)
     * 
     * @param tags
     * @param selector
     */
    private static void splitSelectors( Vector tags, String selector )
    {
        // Each pass takes one comma-separated name off the front and trims it. Example: "h1, h2
        // ,p" gives "h1", "h2" and "p"; a selector without a comma yields itself as the only
        // entry.
        int tagLen;
        do
        {
            tagLen = -1;
            String tag;
            {
                tagLen = selector.indexOf( "," );
                if ( tagLen > -1 )
                {
                    tag = selector.substring( 0, tagLen );
                    selector = selector.substring( tagLen + 1, selector.length() ).trim();
                }
                else
                {
                    tag = selector;
                }
            }
            tags.addElement( tag.trim() );
        }
        while ( tagLen > 0 );
    }
    
    /**
     * parse single part of css declaration { }
     */
    public final void parseDeclarations( Hashtable ruleMap, String val )
    {
        // Splits val on ';' and handles one "name: value" pair per pass, writing the results into
        // ruleMap, where a later declaration of the same property overwrites an earlier one. Empty
        // pieces, such as the one after a trailing ';', and pieces without ':' are skipped.
        while ( true )
        {
            int i = val.indexOf( ";" );
            String rule;
            if ( i > -1 )
            {
                rule = val.substring( 0, i );
                val = val.substring( i + 1, val.length() ).trim();
            }
            else
            {
                rule = val;
            }
            if ( rule.length() > 0 )
            {
                int p = rule.indexOf( ":" );
                if ( p > -1 )
                {
                    String name = rule.substring( 0, p ).trim();
                    String value = rule.substring( p + ":".length(), rule.length() ).trim();
                    // replace !important
                    int imp = value.indexOf( "!important" );
                    // The marker is cut out of the value and no priority is kept, so the property
                    // is stored like any other.
                    if ( imp >= 0 )
                    {
                        value = value.substring( 0, imp ) + value.substring( imp + "!important".length(), value.length() );
                    }
                    // attribute format
                    if ( name.equals( "background" ) )
                    {
                        // example: background: #ffffff url(images/home_gradient.png) repeat-x top left;
                        // this example in line is written: background: url('examples/images/border01.gif') top center no-repeat;
                        String[] bgAtts = new String[20];
                        // Each space-separated token is sorted by kind: a colour (a known name or
                        // anything starting with '#'), url(...), a repeat keyword or a position
                        // keyword; other tokens are ignored. The first example above yields
                        // background-color "#ffffff", background-image
                        // "url(images/home_gradient.png)", background-repeat "repeat-x" and
                        // background-position "top left".
                        int attCount = CssValues.splitSpaces( bgAtts, value );
                        String positionStr = "";
                        // parse each valid attribute
                        for ( int a = 0; a < attCount; a++ )
                        {
                            if ( CssValues.isColorName( bgAtts[a] ) )
                            {
                                ruleMap.put( "background-color", bgAtts[a] );
                            }
                            else if ( CssValues.isUrl( bgAtts[a] ) )
                            {
                                ruleMap.put( "background-image", bgAtts[a] );
                            }
                            else if ( CssValues.isBackgroundRepeat( bgAtts[a] ) )
                            {
                                ruleMap.put( "background-repeat", bgAtts[a] );
                            }
                            else if ( CssValues.isBackgroundPosition( bgAtts[a] ) )
                            {
                                positionStr += " " + bgAtts[a];
                            }
                        }
                        // handle the position
                        if ( positionStr.length() > 0 )
                        {
                            ruleMap.put( "background-position", positionStr.trim() );
                        }
                    }
                    else if ( name.equals( "margin" ) || name.equals( "padding" ) )
                    {
                        // split top right bottom left into sections
                        String[] marginAtts = new String[20];
                        // splitSpaces always returns at least 1 here, so the last branch handles
                        // four or more values and ignores anything after the fourth.
                        int attCount = CssValues.splitSpaces( marginAtts, value );
                        // Each side defaults to 0, and parsePixels also gives 0 for text it cannot
                        // read, so "auto" or "1em" becomes "0px"; the result is always four
                        // "<name>-<side>" keys in whole pixels.
                        int top = 0, right = 0, bottom = 0, left = 0;
                        // parse margin options
                        if ( attCount == 1 )
                        {
                            // margin: 2px
                            top = right = bottom = left = parsePixels( marginAtts[0], 0 );
                        }
                        else if ( attCount == 2 )
                        {
                            // margin: 2px 3px; - top bottom left right
                            top = bottom = parsePixels( marginAtts[0], 0 );
                            left = right = parsePixels( marginAtts[1], 0 );
                        }
                        else if ( attCount == 3 )
                        {
                            // margin: 2px 3px 4px; - top, left right, bottom
                            top = parsePixels( marginAtts[0], 0 );
                            left = right = parsePixels( marginAtts[1], 0 );
                            bottom = parsePixels( marginAtts[2], 0 );
                        }
                        else
                        {
                            // margin: 2px 3px 4px 5px;
                            top = parsePixels( marginAtts[0], 0 );
                            right = parsePixels( marginAtts[1], 0 );
                            bottom = parsePixels( marginAtts[2], 0 );
                            left = parsePixels( marginAtts[3], 0 );
                        }
                        // set margin options
                        ruleMap.put( name + "-top", "" + top + "px" );
                        ruleMap.put( name + "-right", "" + right + "px" );
                        ruleMap.put( name + "-bottom", "" + bottom + "px" );
                        ruleMap.put( name + "-left", "" + left + "px" );
                    }
                    else if ( name.equals( "border" ) )
                    {
                        // The shorthand is copied unparsed to all four side keys, so "border-top"
                        // and the others each hold the full text, e.g. "1px solid black".
                        ruleMap.put( name + "-top", value );
                        ruleMap.put( name + "-right", value );
                        ruleMap.put( name + "-bottom", value );
                        ruleMap.put( name + "-left", value );
                    }
                    else
                    {
                        // Any other property is stored as written, with no check of its name or
                        // value.
                        ruleMap.put( name, value );
                    }
                }
            }
            // Loops while a ';' was found; the piece after the last ';' was already handled in
            // this pass, so no text is read twice.
            if ( i > -1 )
            {
                continue;
            }
            break;
        }
    }
    
    /**
     * return and remove comments, like /* comment goes here &#42;/
     */
    public static String stripComments( String text )
    {
        int t = 0;
        char[] copy = new char[text.length()];
        boolean inComment = false;
        for ( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            if ( inComment )
            {
                if ( i < text.length() - 1 && ch == '*' && text.charAt( i + 1 ) == '/' )
                {
                    inComment = false;
                    i++;
                }
            }
            else
            {
                if ( i < text.length() - 1 && ch == '/' && text.charAt( i + 1 ) == '*' )
                {
                    inComment = true;
                    i++;
                }
                else
                {
                    copy[t++] = ch;
                }
            }
        }
        return new String( copy, 0, t );
    }
    
    /**
     * copy from hashtable to hashtable.
     */
    public static void putAllEntries( Hashtable to, Hashtable from )
    {
        // Does nothing if either table is null; keys already in to are overwritten with the values
        // from from.
        if ( to == null || from == null )
        {
            return;
        }
        // copy rules from old to new
        Enumeration keys, vals;
        keys = from.keys();
        vals = from.elements();
        // Pairs the n-th key with the n-th element of the two enumerations of from.
        while ( keys.hasMoreElements() && vals.hasMoreElements() )
        {
            to.put( keys.nextElement(), vals.nextElement() );
        }
    }
    
    /**
     * Returns null for a selector with no stored rules; the table returned is the stored one, so
     * changing it changes that selector's rules.
     */
    public final Hashtable getRules( String el )
    {
        return (Hashtable) this.styleRules.get( el );
    }
    
    /**
     * Merges rules into the table already kept for element, with the new values winning key by
     * key. For a selector not seen before, the given table itself is stored, so the caller must
     * not hand the same table to another selector; parseRules passes a fresh copy for each one.
     */
    public final void addRules( String element, Hashtable rules )
    {
        // copy rules from old to new
        Hashtable oldRules = getRules( element );
        if ( oldRules != null )
        {
            CssParser.putAllEntries( oldRules, rules );
            this.styleRules.put( element, oldRules );
        }
        else
        {
            this.styleRules.put( element, rules );
        }
    }
        
    /**
     * parse string int
     */
    private static int parsePixels( String val, int defaultValue )
    {
        // Reads the text before the first "px", or the whole string if there is none, as a decimal
        // integer. "12px" and "12" both give 12; "1.5px", "px", "auto" and null give defaultValue,
        // because the failed parse is caught and leaves it unchanged.
        try
        {
            if ( val != null )
            {
                int i = val.indexOf( "px" );
                if ( i > 0 )
                {
                    defaultValue = Integer.parseInt( val.substring( 0, i ) );
                }
                else
                {
                    defaultValue = Integer.parseInt( val );
                }
            }
        }
        catch ( Exception e )
        {
        }
        return defaultValue;
    }
    
    /**
     * Applies a border value to the element; mode bits: 1 top, 2 bottom, 4 left, 8 right.
     * 
     * @param table
     * @param value
     * @param mode
     */
    public static void applyBorder( Element table, String value, int mode )
    {
        if ( value != null )
        {
            String[] borderAtts = new String[20];
            int attCount = CssValues.splitSpaces( borderAtts, value );
            // Width starts at 0 and colour at 0xffffff. Colour tokens set the colour, border-style
            // names are skipped, and every other token is read as the width, so the last such
            // token decides it. Example: "2px solid red" gives width 2 and colour 0xff0000.
            int width = 0, color = 0xffffff;
            // parse border options
            for ( int a = 0; a < attCount; a++ )
            {
                if ( CssValues.isColorName( borderAtts[a] ) )
                {
                    color = CssValues.parseColor( borderAtts[a], color );
                }
                else if ( !CssValues.isBorderStyle( borderAtts[a] ) )
                {
                    width = CssParser.parsePixels( borderAtts[a], 0 );
                }
            }
            // set border options
            if ( width > 0 )
            {
                // Nothing is set unless a width above 0 was read, so "solid red" alone changes
                // nothing. Top and bottom borders also add their width to the element's height,
                // while left and right borders leave the height as it is.
                if ( ( mode & 1 ) != 0 )
                {
                    table.setTopBorder( width, color );
                    table.setHeight( table.getHeight() + width );
                }
                if ( ( mode & 2 ) != 0 )
                {
                    table.setBottomBorder( width, color );
                    table.setHeight( table.getHeight() + width );
                }
                if ( ( mode & 4 ) != 0 )
                {
                    table.setLeftBorder( width, color );
                }
                if ( ( mode & 8 ) != 0 )
                {
                    table.setRightBorder( width, color );
                }
            }
        }
    }
    
    /**
     * Applies a margin (margin == 2) or padding (margin == 1) value to the element;
     * mode bits: 1 top, 2 bottom, 4 left, 8 right.
     * 
     * @param table
     * @param value
     * @param mode
     * @param margin
     */
    public static void applyAlignment( Element table, String value, int mode, int margin )
    {
        // Only the first token is used, and it is applied to every side whose mode bit is set,
        // even when the value lists several sides. Example: value "4px 2px" with mode 3 and margin
        // 2 sets the top and bottom margins to 4 and adds 8 to the height.
        if ( value != null )
        {
            // example: style="padding: 4px 2px 4px 2px;"
            String[] marginAtts = new String[20];
            int attCount = CssValues.splitSpaces( marginAtts, value );
            if ( attCount < 1 )
            {
                return;
            }
            // parse margin options
            int px = CssParser.parsePixels( marginAtts[0], 0 );
            // get border margin
            if ( ( mode & 1 ) != 0 )
            {
                if ( margin == 2 )
                {
                    table.setTopMargin( px );
                }
                else if ( margin == 1 )
                {
                    table.setPaddingTop( px );
                }
                // The height grows by px for the top side whatever margin is; the left and right
                // sides never change the height.
                table.setHeight( table.getHeight() + px );
            }
            if ( ( mode & 2 ) != 0 )
            {
                if ( margin == 2 )
                {
                    table.setBottomMargin( px );
                }
                else if ( margin == 1 )
                {
                    table.setPaddingBottom( px );
                }
                table.setHeight( table.getHeight() + px );
            }
            if ( ( mode & 4 ) != 0 )
            {
                if ( margin == 2 )
                {
                    table.setLeftMargin( px );
                }
                else if ( margin == 1 )
                {
                    table.setPaddingLeft( px );
                }
            }
            if ( ( mode & 8 ) != 0 )
            {
                if ( margin == 2 )
                {
                    table.setRightMargin( px );
                }
                else if ( margin == 1 )
                {
                    table.setPaddingRight( px );
                }
            }
        }
    }
}
