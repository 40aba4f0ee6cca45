/*
 * Normalizes editor HTML for storage and extracts plain text from it. fixHtml strips a fixed
 * wrapper, makes br and hr self-closing, and wraps each br-separated segment in a div. It then
 * replaces every non-ASCII character with an HTML entity. getText turns br tags into newlines
 * around Jsoup's text extraction, and clean drops those newlines again.
 */
package com.ralrino.tools;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

public class HtmlCleaner {

    private static CharsetEncoder ascii = Charset.forName("US-ASCII").newEncoder();
    /**
     * Holds the place of each br through Jsoup's text extraction, which would otherwise drop the
     * break, and is turned into a newline afterwards.
     */
    private static final String TEMP_BREAK_ALIAS = "#break_tag#";
    private static final String BREAK_PATTERN = "<\\s*br\\s*/?\\s*>";
    private static final String HTML_HEADER = "<html dir=\"ltr\"><head></head><body contenteditable=\"true\">";
    private static final String HTML_FOOTER = "</body></html>";


    public static String fixHtml(String htmlContent) {
        // Null, empty or whitespace-only input gives an empty string.
        if (StringUtils.isBlank(htmlContent)) {
            return "";
        }
        htmlContent = StringUtils.remove(htmlContent, HTML_HEADER);
        htmlContent = StringUtils.remove(htmlContent, HTML_FOOTER);
        htmlContent = htmlContent.replace("class=\"Apple-style-span\"", "");
        htmlContent = htmlContent.replace("<br>", "<br/>");
        htmlContent = htmlContent.replace("<hr>", "<hr/>");
        // Example: "a<br>b" yields parts "a" and "b", giving "<div>a</div><div>b</div>".
        String[] parts = htmlContent.split("<br/>");
        String html = "";
        String escapedHtml = "";
        for (String part : parts) {
            html += "<div>" + part + "</div>";
        }
        for (int codePoint : html.codePoints().toArray()) {
            String aChar = new String(Character.toChars(codePoint));
            if (ascii.canEncode(aChar)) {
                escapedHtml = escapedHtml + aChar;
            } else if (Character.isSupplementaryCodePoint(codePoint)) {
                // Code points above the BMP become decimal entities, e.g. 128512 becomes
                // "&#128512;".
                escapedHtml = escapedHtml + "&#" + codePoint + ";";
            } else {
                // Other non-ASCII characters go through commons-lang escaping, e.g. "é" becomes
                // "&eacute;".
                escapedHtml = escapedHtml + StringEscapeUtils.escapeHtml(aChar);
            }
        }
        return escapedHtml;
    }

    public static String getText(String html) {
        String source = html.replaceAll(BREAK_PATTERN, TEMP_BREAK_ALIAS);
        return Jsoup.parse(source).text().replaceAll(TEMP_BREAK_ALIAS, "\n");
    }

    public static String clean(String txt) {
        return StringUtils.remove(getText(txt), "\n");
    }
}
