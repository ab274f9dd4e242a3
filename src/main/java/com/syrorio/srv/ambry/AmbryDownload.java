package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequest;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.srv.api.AgiSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * What the client of a presentation downloads from one data source: its rows, with the downloads
 * of its sub data sets as children. Rows travel as UTF-8 text, a line of tab-separated column
 * names and then a line per row, each value with tab, line end and backslash escaped (\t \n \\)
 * and null written \N.
 */
public class AmbryDownload
{
    private final String m_name;
    private final AgiDataSource m_dataSource;
    private final AgiSession m_session;
    private final Vector m_children = new Vector();
    private boolean m_sentNames = false;

    public AmbryDownload(String name, AmbryWebbase webbase, AgiDataSource dataSource, AgiSession session)
    {
        m_name = name;
        m_dataSource = dataSource;
        m_session = session;
    }

    public void addChild(AmbryDownload child)
    {
        m_children.addElement(child);
    }

    /**
     * Writes the next rows, as many as the parameter "rows" asks (all when it is missing), the
     * column names before the first. Returns 1 when the source is used up, the download having
     * no more to give, else 0.
     */
    public int handleGetRequests(Hashtable params, ByteBufferOutputStream out, Principal user)
        throws AmbryException, IOException
    {
        Object count = (null == params) ? null : params.get("rows");
        int max = (null == count) ? Integer.MAX_VALUE : Integer.parseInt(count.toString().trim());
        StringBuffer text = new StringBuffer();
        try {
            AgiBandDescriptor band = m_dataSource.getBandDescriptor();
            if (null == band)
                return 1;
            if (!m_sentNames) {
                String[] names = new String[band.getColumnCount()];
                for (int i = 0; i < names.length; i++)
                    names[i] = band.getColumnName(i);
                appendLine(text, names);
                m_sentNames = true;
            }
            for (int n = 0; n < max; n++) {
                AgiDataRow row = m_dataSource.fetchRow();
                if (null == row) {
                    out.write(text.toString().getBytes(StandardCharsets.UTF_8));
                    return 1;
                }
                Object[] values = new Object[band.getColumnCount()];
                for (int i = 0; i < values.length; i++)
                    values[i] = row.getData(i);
                appendLine(text, values);
            }
        } catch (AgoException x) {
            throw new AmbryException(x, "Download " + m_name + ": " + x.getMessage());
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        return 0;
    }

    /**
     * Inserts the rows sent (a line of column names, then a line per row) into the table of the
     * data set, as the given user, through the update request of its data source (the table's
     * agents take part and may abort it, all or none), and writes the number of rows inserted.
     */
    public void handleUpdateRequests(Hashtable params, InputStream in, ByteBufferOutputStream out, Principal user)
        throws AmbryException, IOException
    {
        if (!(m_dataSource instanceof AmbryDataSource) || null == ((AmbryDataSource)m_dataSource).getDataSet())
            throw new AmbryException("Download " + m_name + " has no table to update");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line = readLine(reader);
        if (null == line)
            return;
        final String[] names = split(line);
        AgiBandDescriptor band = new AgiBandDescriptor() {
            public int getColumnCount() { return names.length; }
            public String getColumnName(int col) { return names[col]; }
        };
        Vector rows = new Vector();
        while (null != (line = readLine(reader))) {
            String[] values = split(line);
            Object[] row = new Object[names.length];
            System.arraycopy(values, 0, row, 0, Math.min(values.length, row.length));
            rows.addElement(new AmbryUpdateRow(user, band, null, null, row));
        }
        AgiDataRow[] newRows = new AgiDataRow[rows.size()];
        rows.copyInto(newRows);
        AgiDataUpdateRequest request = ((AmbryDataSource)m_dataSource).createUpdateRequest(band, new AgiDataRow[newRows.length], newRows);
        boolean done = false;
        try {
            request.write();
            request.commit();
            done = true;
        } catch (AgoException x) {
            throw new AmbryException(x, "Download " + m_name + ": " + x.getMessage());
        } finally {
            if (!done)
                request.rollback();
        }
        out.write((newRows.length + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Closes the data source and those of the children.
     */
    public void close()
    {
        for (Enumeration e = m_children.elements(); e.hasMoreElements();)
            ((AmbryDownload)e.nextElement()).close();
        try {
            if (null != m_dataSource)
                m_dataSource.close();
        } catch (AgoException x) {
            // the rows are given up either way
        }
    }

    private static void appendLine(StringBuffer text, Object[] values)
    {
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                text.append('\t');
            if (null == values[i]) {
                text.append("\\N");
                continue;
            }
            String s = values[i].toString();
            for (int j = 0; j < s.length(); j++) {
                char c = s.charAt(j);
                if ('\t' == c)
                    text.append("\\t");
                else if ('\n' == c)
                    text.append("\\n");
                else if ('\\' == c)
                    text.append("\\\\");
                else
                    text.append(c);
            }
        }
        text.append('\n');
    }

    private static String readLine(BufferedReader reader) throws IOException
    {
        StringBuffer line = new StringBuffer();
        int c;
        while (-1 != (c = reader.read()) && '\n' != c)
            line.append((char)c);
        return (-1 == c && 0 == line.length()) ? null : line.toString();
    }

    private static String[] split(String line)
    {
        Vector values = new Vector();
        StringBuffer value = new StringBuffer();
        boolean isNull = false;
        for (int i = 0; i <= line.length(); i++) {
            char c = (i < line.length()) ? line.charAt(i) : '\t';
            if ('\t' == c) {
                values.addElement(isNull ? null : value.toString());
                value.setLength(0);
                isNull = false;
            } else if ('\\' == c && i + 1 < line.length()) {
                char e = line.charAt(++i);
                if ('N' == e)
                    isNull = true;
                else
                    value.append('t' == e ? '\t' : 'n' == e ? '\n' : e);
            } else {
                value.append(c);
            }
        }
        String[] result = new String[values.size()];
        values.copyInto(result);
        return result;
    }
}
