package com.syrorio.srv.html;

import com.syrorio.rt.util.CharBuffer;
import com.syrorio.shr.mime.MimeType;

import java.io.InputStream;
import java.io.StringBufferInputStream;

/**
 * Html generator
 */
public class HtmlGenerator {
    
    /**
     * Shared by every instance; always text/html.
     */
    private static MimeType type = MimeType.TEXT_HTML;
    String title = null;
    StringBuffer body = null;
    StringBuffer meta = null;
    CharBuffer content = null;
    /**
     * Defaults to true. It must be changed with emitBODYTag before the first close to take effect.
     */
    boolean bodytag = true;

    /**
     * getMimeType
     *
     * @return MimeType
     */
    public MimeType getMimeType() {
        return type;
    }

    /**
     * emitBODYTag
     *
     * @param value
     *
     * @return void
     */
    public void emitBODYTag(boolean value) {
        bodytag = value;
    }
    
    /**
     * appendAndEscape : appends the content after escaping the
     * angle brackets so they are shown literally on the resulting
     * HTML page.
     * 
     * @param content String
     * 
     * @return void
     */
    public void appendAndEscape(String content) {
        
        // Only angle brackets are replaced; "a<b>" becomes "a&lt;b&gt;". All other characters are
        // copied unchanged.
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            switch (ch) {
                case '<' : body.append("&lt;");break;
                case '>' : body.append("&gt;");break;
                default  : body.append(ch);break;
            }
        }
    }
    
    public void append(String content) {
        body.append(content);
    }
    
    public void append(String c1, String c2) {
        body.append(c1);
        body.append(c2);
    }
    
    public void append(String c1, String c2, String c3) {
        body.append(c1);
        body.append(c2);
        body.append(c3);
    }
    
    public int length() {
        // Builds the page on first use so the size and encoding describe the finished document.
        if (content == null)
            close();
        return content.size();
    }
    
    public String getEncoding() {
        if (content == null)
            close();
        return content.getEncoding();
    }

    /**
     * close 
     *
     * @return void
     */
    public void close() {

        if (content != null)
            return;

        // The page is built only once; later calls return at the null check above. Body or meta
        // changes made after the first close, length, getEncoding, getInputStream or getCharBuffer
        // are therefore left out. With bodytag false, the body text goes straight after </head>.
        String page = (
            "<html>"+
                "<head>"+
                    ((meta != null)? meta.toString():"")+
                    "<title>"+title+"</title>"+
                "</head>"+
                (bodytag ?
                    ("<body>"+
                        body.toString()+
                    "</body>"):
                (body.toString()))+
            "</html>"
        );
        // The page goes out in ISO 8859-1, one byte a char (see CharBuffer), so any other
        // character goes as a character reference, e.g. U+0141 as "&#321;".
        StringBuffer sb = new StringBuffer();
        for (int i = 0, c; i < page.length(); i += Character.charCount(c)) {
            c = page.codePointAt(i);
            if (c > 0xFF)
                sb.append("&#").append(c).append(';');
            else
                sb.append((char) c);
        }
        content = new CharBuffer(sb.toString());
    }
    
    /**
     * meta
     *
     * @return void
     */
    public void meta(String name, String value) {
        // Each call adds one meta http-equiv element. Elements keep call order and are placed in
        // head before title. name and value are inserted as given.
        if (meta == null) {
            meta = new StringBuffer("<meta http-equiv=\""+name+"\" content=\""
                + value+"\">");
        } else {
            meta.append("<meta http-equiv=\""+name+"\" content=\""
                + value+"\">");
        }
    }
    

    /**
     * getInputStream 
     *
     * @return InputStream
     */
    public InputStream getInputStream() {

        close();
        return new StringBufferInputStream(content.toString());
    }
    
    /**
     * getCharBuffer : returns the generated HTML as a charbuffer.
     * 
     * @return CharBuffer
     */
    public CharBuffer getCharBuffer() {
        close();
        return content;
    }   
    
    /**
     * HtmlGenerator 
     *
     * @param title String
     *
     */
    public HtmlGenerator(String title) {
        this.title = title;
        body = new StringBuffer();
    }
}
