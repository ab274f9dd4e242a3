package com.syrorio.rts.rtsutil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The content items that the designer generates for a design element: the classes of a page or a
 * form under /SilverStream/Classes/com/syrorio/gen, which share the element's security.
 */
public class DesObjectInfoHelper
{
    private static final String s_PAGES = "/SilverStream/Pages/";
    private static final String s_FORMS = "/SilverStream/Meta/Forms/";
    private static final String s_GENERATED = "/SilverStream/Classes/com/syrorio/gen/";
    private static final String[] s_PAGE_ITEMS = { ".class", ".beans", ".html" };
    private static final String[] s_FORM_ITEMS = { ".class", ".beans" };

    /**
     * The URLs of the items generated for the element at url of the given content type: a page's
     * (text/html under Pages) in gen/pages, a form's (text/x-silver-meta under Meta/Forms) in
     * gen/forms; null for any other element.
     */
    public static URL[] getAssociatedURLs(URL url, String contentType) throws MalformedURLException
    {
        String path = url.getFile();
        String[] items;
        String dir;
        int at;
        if ("text/html".equals(contentType) && (at = path.indexOf(s_PAGES)) >= 0) {
            items = s_PAGE_ITEMS;
            dir = "pages/";
            at += s_PAGES.length();
        } else if ("text/x-silver-meta".equals(contentType) && (at = path.indexOf(s_FORMS)) >= 0) {
            items = s_FORM_ITEMS;
            dir = "forms/";
            at += s_FORMS.length();
        } else {
            return null;
        }
        // the database's part of the path, then the element's name without its extension
        String prefix = path.substring(0, path.lastIndexOf("/SilverStream/", at));
        String name = path.substring(at);
        int dot = name.lastIndexOf('.');
        if (dot > 0)
            name = name.substring(0, dot);
        URL[] urls = new URL[items.length];
        for (int i = 0; i < items.length; i++)
            urls[i] = new URL(url, prefix + s_GENERATED + dir + name + items[i]);
        return urls;
    }
}
