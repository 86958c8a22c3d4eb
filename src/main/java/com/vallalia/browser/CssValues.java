/*
 * Supplies the lookup tables and string scanners that CSS parsing and the script parser share. It
 * finds closing brackets and quotes, splits text on spaces, and turns colour names, hex colours,
 * border styles, font weights and sizes, and background repeat and position keywords into values.
 * Most lookups use parallel arrays: a name found at index i in one array takes its result from
 * index i of its partner array, so each pair must keep the same length and order. It also decodes
 * a few character entities and collapses runs of whitespace. Every method is static.
 */
package com.vallalia.browser;

/**
 * Handles CSS css style operations and tests.
 */
public final class CssValues
{
    /**
     * Stored in upper case because indexOfColorName upper-cases its input first, which makes name
     * lookup case-insensitive; COLOR_VALUES holds each name's colour at the same index.
     */
    private static final String[] COLOR_NAMES = { "MAROON", "RED", "ORANGE", "YELLOW", "OLIVE", "PURPLE", "FUCHSIA", "WHITE", "LIME", 
    	                                                "GREEN", "NAVY", "BLUE", "AQUA", "TEAL", "BLACK", "SILVER", "GRAY", };
    
    private static final int[] COLOR_VALUES = { 0x800000, 0xff0000, 0xffa500, 0xffff00, 0x808000, 0x800080, 0xff00ff, 0xffffff, 0x00ff00, 
   			                                   	0x008000, 0x000080, 0x0000ff, 0x00ffff, 0x008080, 0x000000, 0xc0c0c0, 0x808080, };
    
    private static String[] BORDER_STYLES = { "none", "hidden", "dotted", "dashed", "solid", "double", "groove", "ridge", "inset", "outset" };
    private static final String[] FONT_WEIGHTS = { "normal", "bold" };
    private static final boolean[] FONT_WEIGHT_BOLD = { false, true };
    private static final String[] FONT_SIZE_NAMES = { "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large" };
    /**
     * Matched at the same index as FONT_SIZE_NAMES, so "3" and "small" both map to 2.
     */
    private static final String[] FONT_SIZE_DIGITS = { "1", "2", "3", "4", "5", "6", "7" };
    private static String[] HTML_ENTITIES = { "&quot;", "&Aring;", "&Auml;", "&Ouml;", "&auml;", "&aring;", "&ouml;" };
    /**
     * Each entity in HTML_ENTITIES is replaced by the character at the same index here.
     */
    private static String[] HTML_ENTITY_CHARS = { "\"", "\u00c5", "\u00c4", "\u00d6", "\u00e4", "\u00e5", "\u00f6" };
    private static String[] BACKGROUND_REPEATS = { "repeat", "repeat-x", "repeat-y", "no-repeat" };
    /**
     * parseBackgroundRepeat returns the number at the matching index, from "repeat" as 0 through
     * "no-repeat" as 3.
     */
    private static int[] BACKGROUND_REPEAT_VALUES = { 0, 1, 2, 3 };
    private static String[] BACKGROUND_POSITIONS = { "left", "right", "top", "bottom", "center" };
    
    /**
     * returns character position containing close parentheses.
     */
    public static int findParen( String str, int start )
    {
        return findMatching( str, start, '(', ')' );
    }
    
    /**
     * returns character position containing close brace.
     */
    public static int findBrace( String str, int start )
    {
        return findMatching( str, start, '{', '}' );
    }
    
    /**
     * returns character position containing close bracket.
     */
    public static int findBracket( String str, int start )
    {
        return findMatching( str, start, '[', ']' );
    }
    
    /**
     * generic method to find matching character.
     */
    private static int findMatching( String str, int start, char start_char, char end_char )
    {
        // Counts depth from start, adding one for each opening char and subtracting one for each
        // closing char, and returns the index where a close brings the depth back to 0. Example:
        // findParen("f(a(b))c", 1) rises to depth 2 and falls back to 0 at index 6. Quotes are not
        // considered, so a bracket inside a string counts, and -1 means no match was found.
        int parenCount = 0;
        for ( int i = start; i < str.length(); i++ )
        {
            char ch = str.charAt( i );
            if ( ch == start_char )
            {
                parenCount++;
            }
            else if ( ch == end_char )
            {
                parenCount--;
                if ( parenCount == 0 )
                {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * return first quote position
     */
    public static int findQuote( String str )
    {
        // Either quote kind counts, and escapes are not recognised.
        for ( int i = 0; i < str.length(); i++ )
        {
            if ( str.charAt( i ) == '\'' || str.charAt( i ) == '\"' )
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * return matching closing quote position
     */
    public static int findQuoteEnd( String str, int start )
    {
        // Tracks nesting by alternating quote kinds. A quote unlike the expected closer opens a
        // level; one like it closes a level, and the outer kind is then expected again. Example:
        // on "\"a'b'c\"" from 0, the double quote opens, the first ' opens a second level, and the
        // second ' closes it and switches back to the double quote, which closes the last level at
        // index 6. Backslash escapes are not recognised.
        int parenCount = 0;
        char endQuote = 0;
        for ( int i = start; i < str.length(); i++ )
        {
            char ch = str.charAt( i );
            if ( ch == '\'' || ch == '\"' )
            {
                if ( ch == endQuote )
                {
                    parenCount--;
                    if ( parenCount == 0 )
                    {
                        return i;
                    }
                    else
                    {
                        endQuote = ( ( endQuote == '\'' ) ? '\"' : '\'' );
                    }
                }
                else
                {
                    parenCount++;
                    endQuote = ch;
                }
            }
        }
        return -1;
    }
    
    /**
     * split values around white space
     */
    public static int splitSpaces( String[] str, String rules )
    {
        // Cuts at each space, trims every piece and stores up to str.length of them, returning how
        // many were stored; any further pieces are read but dropped. The rest is trimmed after
        // each cut, so "2px  3px" gives "2px", "3px" and 2. Only ' ' splits, so a tab between
        // values stays inside a token, a leading space gives an empty first piece, and an empty
        // string gives one empty piece.
        int sc = 0, spId;
        while ( ( spId = rules.indexOf( ' ' ) ) >= 0 )
        {
            if ( sc < str.length )
            {
                str[sc++] = rules.substring( 0, spId ).trim();
            }
            rules = rules.substring( spId ).trim();
        }
        if ( sc < str.length )
        {
            str[sc++] = rules.trim();
        }
        return sc;
    }
    
    /**
     * returns parsed color name or #rgb / #rrggbb value, or if not found, returns defaultColor.
     * 
     * @param value
     * @param defaultColor
     */
    public static int parseColor( String value, int defaultColor )
    {
        // Names are looked up first. Otherwise a '#' value is read as hex, with three digits
        // doubled first, so "#0af" becomes "00aaff", which is 0x00aaff; any other digit count is
        // parsed as it stands, so "#12345" gives 0x12345. An empty string, bad hex digits or text
        // such as "rgb(...)" leave defaultColor; the empty case goes through the exception thrown
        // by charAt(0).
        int color = defaultColor;
        if ( value != null )
        {
            value = value.trim();
            try
            {
                int idx = indexOfColorName( value );
                if ( idx >= 0 )
                {
                    color = CssValues.COLOR_VALUES[idx];
                }
                else if ( value.charAt( 0 ) == '#' )
                {
                    value = value.substring( 1 );
                    if ( value.length() == 3 )
                    {
                        value = "" + value.charAt( 0 ) + value.charAt( 0 ) + value.charAt( 1 ) + value.charAt( 1 ) + value.charAt( 2 ) + value.charAt( 2 );
                    }
                    color = Integer.parseInt( value, 16 );
                }
                else
                {
                    System.out.println( "NOT HANDLED: ParseColor: " + value );
                }
            }
            catch ( Exception e )
            {
                System.out.println( "parseColor Tag: " + value + " Exception:" + e );
            }
        }
        return color;
    }
    
    /**
     * return search result or -1
     * 
     * @param tagName
     */
    private static int indexOfColorName( String tagName )
    {
        tagName = tagName.toUpperCase();
        for ( int i = 0; i < CssValues.COLOR_NAMES.length; i++ )
        {
            if ( tagName.equals( CssValues.COLOR_NAMES[i] ) )
            {
                return i;
            }
        }
        return -1;
    }

    
    /**
     * returns true if has color name
     * 
     * @param tagName
     */
    public static boolean isColorName( String tagName )
    {
        // Any token starting with '#' counts as a colour even if it is not valid hex; parseColor
        // then falls back to its default for that token.
        return ( indexOfColorName( tagName ) >= 0 ) || tagName.startsWith( "#" );
    }
    
    
    /**
     * returns true if has border style name
     * 
     * @param tagName
     */
    public static boolean isBorderStyle( String tagName )
    {
        // The match is exact and case-sensitive, so "Solid" is not a style.
        for ( int i = 0; i < CssValues.BORDER_STYLES.length; i++ )
        {
            if ( CssValues.BORDER_STYLES[i].equals( tagName ) )
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * returns parsed boolean, or if not found, returns defaultStyle.
     * 
     * @param value
     * @param defaultStyle
     */
    public static boolean parseBold( String value, boolean defaultStyle )
    {
        // Only the exact words "normal" (false) and "bold" (true) are recognised; numeric weights
        // such as "700" return defaultStyle.
        for ( int i = 0; i < CssValues.FONT_WEIGHTS.length; i++ )
        {
            if ( CssValues.FONT_WEIGHTS[i].equals( value ) )
            {
                return CssValues.FONT_WEIGHT_BOLD[i];
            }
        }
        return defaultStyle;
    }
    
    /**
     * returns a approximated font size selection, or if not found, returns defaultSize.
     * 
     * @param value
     * @param defaultSize
     */
    public static int fontSizeIndex( String value, int defaultSize )
    {
        // Returns 0 for the smallest size through 6 for the largest, and a name and its digit give
        // the same index: "large" and "5" both give 4.
        for ( int i = 0; i < CssValues.FONT_SIZE_NAMES.length; i++ )
        {
            if ( CssValues.FONT_SIZE_NAMES[i].equals( value ) )
            {
                return i;
            }
            if ( CssValues.FONT_SIZE_DIGITS[i].equals( value ) )
            {
                return i;
            }
        }
        return defaultSize;
    }
    
    /**
     * returns decoded special chars, like: "&quot; &Aring; &Auml; &Ouml; &auml; &aring; &ouml;"
     */
    public static String decodeEntities( String text )
    {
        // Numeric entities are decoded first, then named ones, so "&#38;quot;" ends up as '"'.
        // "&#65;" and "&#x41;" both give 'A', and the cast keeps the low 16 bits. An "&#" with no
        // ';' drops the rest of the text. A non-numeric body throws NumberFormatException to the
        // caller.
        int t = 0;
        // The output is never longer than the input, so a buffer the size of the input is enough.
        char[] copy = new char[text.length()];
        boolean isNumberEntity = false;
        int entityStart = 0;
        int i;
        for ( i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            if ( isNumberEntity )
            {
                // read a number entity and turn it into a character
                if ( ch == ';' )
                {
                    // An empty body, as in "&#;", makes charAt(0) throw
                    // StringIndexOutOfBoundsException.
                    String substring = text.substring( entityStart, i );
                    if ( substring.charAt( 0 ) == 'x' )
                    {
                        copy[t++] = (char) Integer.parseInt( substring.substring( 1 ), 16 );
                    }
                    else
                    {
                        copy[t++] = (char) Integer.parseInt( substring );
                    }
                    isNumberEntity = false;
                }
            }
            else
            {
                if ( i < text.length() - 1 && ch == '&' && text.charAt( i + 1 ) == '#' )
                {
                    isNumberEntity = true;
                    entityStart = i + "&#".length();
                    i++;
                }
                else
                {
                    copy[t++] = ch;
                }
            }
        }
        String newText = new String( copy, 0, t );
        // Each named entity is replaced again and again until none is left; the replacement
        // characters contain no '&', so this ends. Entities not in the table, such as "&amp;",
        // stay as written.
        for ( i = 0; i < HTML_ENTITIES.length; i++ )
        {
            int index;
            do
            {
                String entity = HTML_ENTITIES[i];
                String chars = HTML_ENTITY_CHARS[i];
                index = newText.indexOf( entity );
                if ( index >= 0 )
                {
                    newText = newText.substring( 0, index ) + chars + newText.substring( index + entity.length(), newText.length() );
                }
            }
            while ( index >= 0 );
        }
        return newText;
    }
    
    /**
     * return and remove when there are 2 or more spaces, newlines, etc.
     */
    public static String collapseWhitespace( String text )
    {
        // Every char at or below ' ' (space, tab, newline and other control characters) counts as
        // whitespace, and each run becomes one space, including runs at either end. Example: "a
        // \n\t b" gives "a b".
        int t = 0;
        char[] copy = new char[text.length()];
        int whitespaceCount = 0;
        for ( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            if ( ch <= ' ' )
            {
                if ( whitespaceCount == 0 )
                {
                    copy[t++] = ' ';
                }
                whitespaceCount++;
            }
            else
            {
                copy[t++] = ch;
                whitespaceCount = 0;
            }
        }
        return new String( copy, 0, t );
    }
    
    /**
     * returns boolean.
     */
    public static boolean isUrl( String value )
    {
        // Case-sensitive: the value must begin exactly with "url(", with no leading space.
        return value.startsWith( "url(" );
    }
    
    /**
     * returns image source url from data like: backgrounds.gif
     */
    public static String extractUrl( String value )
    {
        // If a quote appears anywhere, the text between the first quote and its match is returned;
        // otherwise the text between the first '(' and the first ')'. "url('a.gif')" and
        // "url(a.gif)" both give "a.gif". null means no closing quote or no pair of parentheses.
        if ( value.indexOf( '\'' ) != -1 || value.indexOf( '\"' ) != -1 )
        {
            int begin = CssValues.findQuote( value );
            if ( begin < 0 )
            {
                return null;
            }
            int end = CssValues.findQuoteEnd( value, begin );
            if ( end < 0 )
            {
                return null;
            }
            return value.substring( begin + 1, end );
        }
        else
        {
            int lParen = value.indexOf( "(" );
            int rParen = value.indexOf( ")" );
            if ( lParen != -1 && rParen != -1 )
            {
                return value.substring( lParen + 1, rParen );
            }
        }
        return null;
    }
    
    /**
     * return index
     */
    private static int indexOfString( String[] stringList, String str )
    {
        // Exact, case-sensitive match; returns -1 when str is absent.
        for ( int i = 0; i < stringList.length; i++ )
        {
            if ( stringList[i].equals( str ) )
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * returns true if has repeat name
     */
    public static boolean isBackgroundRepeat( String tagName )
    {
        return indexOfString( CssValues.BACKGROUND_REPEATS, tagName ) > -1;
    }
    
    /**
     * returns the repeat mode for a repeat name, or 0 if unknown
     */
    public static int parseBackgroundRepeat( String tagName )
    {
        // An unknown name gives 0, the same as "repeat".
        int id = indexOfString( CssValues.BACKGROUND_REPEATS, tagName );
        if ( id > -1 )
        {
            return CssValues.BACKGROUND_REPEAT_VALUES[id];
        }
        return 0;
    }
    
    /**
     * returns true if has position name
     */
    public static boolean isBackgroundPosition( String tagName )
    {
        return indexOfString( CssValues.BACKGROUND_POSITIONS, tagName ) > -1;
    }
    
    /**
     * horizontal bits: 1 left, 2 center, 4 right; vertical bits: 16 top, 32 center, 64 bottom.
     * 
     * @return horizontal, vertical alignment
     */
    public static int parseBackgroundPosition( String tagName )
    {
        // Only the first two space-separated words are read. The defaults are left (1) and top
        // (16), and "right" or "bottom" replaces one of them. Results: "" and "left top" give 17,
        // "right bottom" 68, "center" 34, "bottom center" 66, and "right center" 36.
        String[] alignAtts = new String[2];
        int attCount = CssValues.splitSpaces( alignAtts, tagName );
        int h = 1, v = 16;
        // parse each valid attribute
        for ( int a = 0; a < attCount; a++ )
        {
            if ( "bottom".equals( alignAtts[a] ) )
            {
                v = 64;
            }
            else if ( "right".equals( alignAtts[a] ) )
            {
                h = 4;
            }
        }
        // A "center" beside "left" or "right" centres vertically, and beside "top" or "bottom"
        // horizontally, in either order.
        if ( ( attCount == 1 && "center".equals( alignAtts[0] ) ) || ( attCount == 2 && "center".equals( alignAtts[0] ) && "center".equals( alignAtts[1] ) ) )
        {
            h = 2;
            v = 32;
        }
        else if ( attCount == 2 && ( "center".equals( alignAtts[0] ) && !"left".equals( alignAtts[1] ) && !"right".equals( alignAtts[1] )
                || "center".equals( alignAtts[1] ) && ( "top".equals( alignAtts[0] ) || "bottom".equals( alignAtts[0] ) ) ) )
        {
            h = 2;
        }
        else if ( attCount == 2 && ( "center".equals( alignAtts[0] ) || "center".equals( alignAtts[1] ) ) )
        {
            v = 32;
        }
        return h | v;
    }
}
