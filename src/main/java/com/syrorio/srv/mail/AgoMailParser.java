/*
 * Parses an RFC 822 / MIME mail message from an AgoBufferingReader into a tree of AgoMIMEPart
 * objects. parseMessage reads the header fields, checks MIME-Version and hands off to
 * parseAgMIMEPart, which picks a per-type parser from the Content-Type. Multipart parts loop over
 * boundaries and recurse through parseHeaders and parseAgMIMEPart, and message parts recurse into
 * parseMessage. The parser keeps one header tokenizer and one body tokenizer and re-points them at
 * each field body or stream before every use. Because of that shared state, an instance parses one
 * stream at a time.
 */
package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class AgoMailParser
{
	/**
	 * When true, debug() prints progress lines to standard output. Otherwise tracing is silent.
	 */
	private boolean m_debug = false;

	/**
	 * Body tokenizer, used only by the multipart loop to recognise delimiter lines. It is attached
	 * to the stream through setReader at the start of each multipart.
	 */
	private TokManBody m_tokmanbody = new TokManBody ();
	/**
	 * Header tokenizer shared by every field-body helper. Each helper calls setReader on its own
	 * field body before reading tokens, so a helper must finish before the next one runs.
	 */
	private TokManHeader m_tokmanheader = new TokManHeader ();

	public AgoMailParser ()
	{
	}

	public AgoMailParser (boolean debug)
	{
		this ();
		m_debug = debug;
	}

	/**
	 * For a non-MIME message the whole body becomes text/plain. A null content token there means
	 * the charset falls back to us-ascii and the transfer encoding to 7bit.
	 */
	public AgoMIMEPart parseMessage (AgoBufferingReader abr)
		throws IOException
	{
		debug ("Parsing message");
		Vector headerfields = this.parseHeaders (abr);

		if (this.isMIMEMessage (headerfields))
		{
			// The message is MIME, parse the Headers and Body
			return this.parseAgMIMEPart ("text", "plain", abr, headerfields);
		}
		else
		{
			// The message is not MIME but plain text
			return this.parseAgMIMEPartText (abr, headerfields, "plain", null);
		}
	}

	/**
	 * A new unfolding tokenizer is built on each call, so folded continuation lines are joined
	 * before each TokFIELD is produced. Fields are kept in arrival order, duplicates included,
	 * until getFIELD returns null.
	 */
	public Vector parseHeaders (AgoBufferingReader abr)
		throws IOException
	{
		debug ("Parsing headers");
		TokManUnfoldedHeader tokmanuf
			= new TokManUnfoldedHeader (abr);

		TokFIELD fieldtoken = null;
		Vector headerfields = new Vector ();

		while ((fieldtoken = tokmanuf.getFIELD ()) != null)
		{
			headerfields.addElement (fieldtoken);
		}

		// The text/plain defaults matter only for the multipart test. A part with no Content-Type
		// therefore counts as non-multipart, and its blank separator line is consumed.
		Vector contenttype
			= this.getContentType (headerfields, "text", "plain");
		String type = (String) contenttype.elementAt (1);

		// For multipart, the blank line is left in the stream. The multipart loop drains
		// everything up to the first delimiter anyway, so the blank line is discarded there as
		// preamble.
		if (type.equals ("multipart"))
		{
			// Leave headers and boundaries for multipart's
		}
		else
		{
			// Read empty line
			tokmanuf.getCRLF ();
		}

		return headerfields;
	}

	/**
	 * Takes the first MIME-Version field, tokenizes its body, and compares the major and minor
	 * parts as strings. For example, "MIME-Version: 1.0" returns true, while "1.1", a missing
	 * field or an unparseable body returns false.
	 */
	public boolean isMIMEMessage (Vector headerfields) throws IOException
	{
		// Only MIME-Version 1.0 is recognised as MIME
		TokFIELD mimeversionfield
			= this.findField (headerfields, "MIME-Version");
		if (mimeversionfield == null)
		{
			return false;
		}
		Tok body = mimeversionfield.getBody ();
		if (body == null)
		{
			return false;
		}
		m_tokmanheader.setReader (body.getReader ());
		TokMIMEVERSION mimeversiontoken
			= m_tokmanheader.getMIMEVERSION ();

		if (mimeversiontoken != null &&
			mimeversiontoken.major ().toString ().equals ("1") &&
			mimeversiontoken.minor ().toString ().equals ("0"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns a three-element Vector: the parsed content token (possibly null), the lower-cased
	 * type, and the lower-cased subtype. For example, "Content-Type: Text/HTML" yields [token,
	 * "text", "html"]. With no usable field, the result is [null, defaulttype, defaultsubtype]. A
	 * type that has no subtype keeps the default subtype.
	 */
	private Vector getContentType (Vector headerfields,
		String defaulttype, String defaultsubtype)
			throws IOException
	{
		TokFIELD contenttypefield = this.findField (headerfields, "Content-Type");

		// Defaults
		TokMIMECONTENT contenttoken = null;
		String type = defaulttype;
		String subtype = defaultsubtype;

		// Get Content-Type field
		if (contenttypefield != null)
		{
			// Read Content-Type
			Tok ctbody = contenttypefield.getBody ();
			if (ctbody != null)
			{
				m_tokmanheader.setReader (ctbody.getReader ());
				contenttoken = m_tokmanheader.getMIMECONTENT ();
				// May still be null
			}
		}
		// Try to finish getting the information
		if (contenttoken != null)
		{
			Tok typetoken;
			if ((typetoken = contenttoken.getType ()) != null)
			{
				String typestr = typetoken.toString ();
				if (typestr != null)
				{
					type = typestr.toLowerCase ();
					Tok subtypetoken;
					if ((subtypetoken = contenttoken.getSubtype ()) != null)
					{
						String subtypestr = subtypetoken.toString ();
						if (subtypestr != null)
						{
							subtype = subtypestr.toLowerCase ();
						}
					}
				}
			}
		}
		Vector returnvector = new Vector (3);
		returnvector.addElement (contenttoken); // May be null
		returnvector.addElement (type);
		returnvector.addElement (subtype);

		return returnvector;
	}

	/**
	 * Linear, case-insensitive search by name that returns the first match. A later field with the
	 * same name is never seen by the callers that use this method.
	 */
	public TokFIELD findField (Vector headerfields, String name)
	{
		Enumeration e = headerfields.elements ();

		while (e.hasMoreElements ())
		{
			TokFIELD field = (TokFIELD) e.nextElement ();
			if (field.getName ().toString ().equalsIgnoreCase (name))
			{
				return field;
			}
		}
		return null;
	}

	/**
	 * Dispatches on the lower-cased type from getContentType. The defaults apply only when the
	 * part has no usable Content-Type. For example, a digest member with no header falls to
	 * message/rfc822 and is parsed as an embedded message.
	 */
	public AgoMIMEPart parseAgMIMEPart
		(
		String defaulttype,
		String defaultsubtype,
		AgoBufferingReader abr,
		Vector headerfields
		) throws IOException
	{
		debug ("Parsing MIME part");
		Vector contenttype
			= this.getContentType (headerfields, defaulttype, defaultsubtype);

		TokMIMECONTENT contenttoken = (TokMIMECONTENT) contenttype.elementAt (0);
		String type = (String) contenttype.elementAt (1);
		String subtype = (String) contenttype.elementAt (2);

		if (type.equals ("text"))
		{
			return this.parseAgMIMEPartText (abr, headerfields, subtype, contenttoken);
		}
		else if (type.equals ("multipart"))
		{
			return this.parseAgMIMEPartMultipart (abr, headerfields, subtype, contenttoken);
		}
		else if (type.equals ("application"))
		{
			return this.parseAgMIMEPartApplication (abr, headerfields, subtype, contenttoken);
		}
		else if (type.equals ("message"))
		{
			return this.parseAgMIMEPartMessage (abr, headerfields, subtype, contenttoken);
		}
		else if (type.equals ("image"))
		{
			return this.parseAgMIMEPartImage (abr, headerfields, subtype, contenttoken);
		}
		else if (type.equals ("audio"))
		{
			return this.parseAgMIMEPartAudio (abr, headerfields, subtype, contenttoken);
		}
		else if (type.equals ("video"))
		{
			return this.parseAgMIMEPartVideo (abr, headerfields, subtype, contenttoken);
		}
		// Any other top-level type is treated as application/octet-stream
		return this.parseAgMIMEPartApplication (abr, headerfields, "octet-stream", contenttoken);
	}

	/**
	 * Builds the text part from the stream layered in this order: transfer decoding first, then
	 * charset conversion. The part keeps a character store over that reader rather than a string
	 * that has already been read.
	 */
	public AgoMIMEPartText parseAgMIMEPartText
	(
		AgoBufferingReader abr,
		Vector headerfields,
		String subtype,
		TokMIMECONTENT contenttoken
	) throws IOException
	{
		debug ("Parsing text/" + subtype);

		// Defaults to "7bit" if no Content-Transfer-Encoding header field is present
		String mechanism = this.getMechanism (headerfields);

		// Default charset value is us-ascii
		String charset = "us-ascii";

		if (contenttoken != null)
		{
			// Default to us-ascii if charset is absent
			Tok charsettoken = contenttoken.getParameter ("charset");
			if (charsettoken != null)
			{
				// Any charset parameter replaces the us-ascii default verbatim, with no case
				// folding. For example, charset="ISO-8859-1" is passed on as ISO-8859-1.
				charset = charsettoken.toString ();
			}
		}
		// set-up decoding (if any)
		InputStream decodedinputstream =
			Util.getDecodedInputStream (abr, mechanism);

		AgCharConversionReader charconversionreader =
			AgoCharSetIdentifier.getCharConversionReader (decodedinputstream, charset);

		AgoMIMEPartText part = new AgoMIMEPartText
		(
			subtype,
			this.processHeaders (headerfields),
			new AgoCharSetIdentifier (charset),
			new AgoEncodingIdentifier (mechanism),
			new AgoCharStoreDyna (charconversionreader)
		);
		return part;
	}

	/**
	 * Returns null when there is no content token, no boundary parameter, or an untokenizable
	 * boundary. In each of those cases the body is left unread. Given a boundary parameter of abc,
	 * the delimiters compared are "--abc" and "--abc--".
	 */
	public AgoMIMEPartMultipart parseAgMIMEPartMultipart
		(
		AgoBufferingReader abr,
		Vector headerfields,
		String subtype,
		TokMIMECONTENT contenttoken
		) throws IOException
	{
		debug ("Parsing multipart/" + subtype);
		AgoMIMEPartMultipart multipart =
			new AgoMIMEPartMultipart (subtype, processHeaders (headerfields));

		if (contenttoken == null) // without contenttoken we don't even know the boundary
		{
			return null;
		}
		Tok boundaryparamtoken = contenttoken.getParameter ("boundary");

		if (boundaryparamtoken == null)
		{
			return null;
		}

		m_tokmanheader.setReader (boundaryparamtoken.getReader ());
		Tok boundarytoken;
		if ((boundarytoken = m_tokmanheader.getMIMEBOUNDARY ()) == null)
		{
			return null;
		}
		String boundarystring = boundarytoken.toString ();

		String boundary = "--" + boundarystring;
		String finalboundary = "--" + boundarystring + "--";

		// The body tokenizer reads the same buffered stream. setBoundary is applied before the
		// drain loop, so reads stop at the first delimiter and the preamble is skipped.
		m_tokmanbody.setReader (abr);
		abr.setBoundary (boundarystring);

		// A digest message subpart may begin with a blank line
		// followed by the delimiter line, in which case it will default to
		// being of type "message/rfc822".

		// The default for digest is different from the default for mixed (et al.)
		// Default for digest must be exactly message/rfc822.
		// Default for others is text/plain
		String defaulttype;
		String defaultsubtype;

		// Only the subtype "digest" changes the default for parts that have no header. mixed,
		// alternative and every other subtype default to text/plain.
		if (subtype.equals ("digest"))
		{
			defaulttype = "message";
			defaultsubtype = "rfc822";
		}
		else
		{
			defaulttype = "text";
			defaultsubtype = "plain";
		}

		Tok token;
		while (true)
		{
			// Skip to the next boundary (the first pass ignores the preamble)
			int ch;
			// Drains abr until read() returns -1. With a boundary set on abr, that is where the
			// next delimiter line is expected. This also discards anything a child part left
			// unread.
			while ((ch =  abr.read ()) != -1)
			{
				// do nothing
			}

			// The boundary is cleared so that the body tokenizer can read the delimiter line
			// itself, instead of seeing the end of the stream.
			abr.clearBoundary ();
			// The closing delimiter is tried first, so that "--abc--" ends the loop rather than
			// being taken as the start of another part.
			if ((token = m_tokmanbody.getBOUNDARY (finalboundary)) != null)
			{
				// Final boundary, the epilogue is ignored
				return multipart;
			}
			// If neither delimiter matches, the input is treated as ended. The parts collected so
			// far are returned instead of throwing.
			if ((token = m_tokmanbody.getBOUNDARY (boundary)) == null)
			{
				// Unexpected end, end of document
				return multipart; // no "exceptions"
			}

			// The boundary is re-armed before the child's headers and body are read. This stops
			// the child from reading past its own delimiter.
			abr.setBoundary (boundarystring);

			headerfields = this.parseHeaders (abr);

			AgoMIMEPart part =
				this.parseAgMIMEPart (defaulttype, defaultsubtype, abr, headerfields);
			// An unusable nested multipart yields null. That
			// part is left out, and its unread body is skipped on the next pass.
			if (part != null)
			{
				multipart.addPart (part);
			}
		}
	}

	/**
	 * Stores the transfer-decoded bytes in a byte store, with no charset handling. The content
	 * token is not consulted here, so its parameters reach the result only through processHeaders.
	 */
	public AgoMIMEPartApplication parseAgMIMEPartApplication
		(
		AgoBufferingReader abr,
		Vector headerfields,
		String subtype,
		TokMIMECONTENT contenttoken
		) throws IOException
	{
		debug ("Parsing application/" + subtype);

		String mechanism = this.getMechanism (headerfields);

		return new AgoMIMEPartApplication
		(
		subtype,
		this.processHeaders (headerfields),
		new AgoEncodingIdentifier (mechanism),
		new AgoByteStoreDyna (Util.getDecodedInputStream (abr, mechanism))
		);
	}

	/**
	 * The embedded message is parsed by calling parseMessage on the same stream. The inner
	 * headers, MIME check and body are read just as for a top-level message, and the boundary set
	 * by an enclosing multipart still limits the read.
	 */
	public AgoMIMEPartMessage parseAgMIMEPartMessage
		(
		AgoBufferingReader abr,
		Vector headerfields,
		String subtype,
		TokMIMECONTENT contenttoken
		) throws IOException
	{
		debug ("Parsing message/" + subtype);

		AgoMIMEPartMessage message =
			new AgoMIMEPartMessage (subtype, this.processHeaders (headerfields));

		message.setPart (this.parseMessage (abr));

		return message;
	}

	/**
	 * Same layout as the application parser: the decoded bytes go into a byte store, tagged with
	 * the transfer encoding.
	 */
	public AgoMIMEPartImage parseAgMIMEPartImage
		(
		AgoBufferingReader abr,
		Vector headerfields,
		String subtype,
		TokMIMECONTENT contenttoken
		) throws IOException
	{

		debug ("Parsing image/" + subtype);

		String mechanism = this.getMechanism (headerfields);
		return new AgoMIMEPartImage
			(
			subtype,
			this.processHeaders (headerfields),
			new AgoEncodingIdentifier (mechanism),
			new AgoByteStoreDyna (Util.getDecodedInputStream (abr, mechanism))
			);
	}

	/**
	 * Same layout as the application parser, with the audio subtype.
	 */
	public AgoMIMEPartAudio parseAgMIMEPartAudio
		(
		AgoBufferingReader abr,
		Vector headerfields,
		String subtype,
		TokMIMECONTENT contenttoken
		) throws IOException
	{
		debug ("Parsing audio/" + subtype);

		String mechanism = this.getMechanism (headerfields);
		return new AgoMIMEPartAudio
			(
			subtype,
			this.processHeaders (headerfields),
			new AgoEncodingIdentifier (mechanism),
			new AgoByteStoreDyna (Util.getDecodedInputStream (abr, mechanism))
			);
	}

	/**
	 * Same layout as the application parser, with the video subtype.
	 */
	public AgoMIMEPartVideo parseAgMIMEPartVideo
		(
		AgoBufferingReader abr,
		Vector headerfields,
		String subtype,
		TokMIMECONTENT contenttoken
		) throws IOException
	{
		debug ("Parsing video/" + subtype);

		String mechanism = this.getMechanism (headerfields);
		return new AgoMIMEPartVideo
			(
			subtype,
			this.processHeaders (headerfields),
			new AgoEncodingIdentifier (mechanism),
			new AgoByteStoreDyna (Util.getDecodedInputStream (abr, mechanism))
			);
	}

	/**
	 * Takes the first Content-Transfer-Encoding field, tokenizes its body, and lower-cases the
	 * mechanism. For example, "BASE64" becomes "base64". A missing field, missing body or
	 * unparseable body gives "7bit".
	 */
	private String getMechanism (Vector headerfields) throws IOException
	{
		Tok mechanismtoken = null;

		// Get Transfer-Encoding field
		TokFIELD transferfield =
			this.findField (headerfields, "Content-Transfer-Encoding");

		if (transferfield != null)
		{
			Tok transbody = transferfield.getBody ();
			if (transbody != null)
			{
				m_tokmanheader.setReader (transbody.getReader ());
				mechanismtoken = m_tokmanheader.getMIMEMECHANISM ();
			}
		}
		if (mechanismtoken != null)
		{
			return mechanismtoken.toString ().toLowerCase ();
		}
		// If no Content-Transfer-Encoding header field is present, then a
		// value of "7BIT" is assumed.
		return "7bit";
	}

	/**
	 * Converts every raw field in order into a typed header object. Fields for which processHeader
	 * returns null are skipped instead of being stored.
	 */
	private AgoRFC822HeaderFieldSet processHeaders (Vector headers) throws IOException
	{
		AgoRFC822HeaderFieldSet headerfieldset = new AgoRFC822HeaderFieldSet ();
		TokFIELD field;
		AgoRFC822HeaderField headerfield;

		Enumeration e = headers.elements ();

		while (e.hasMoreElements ())
		{
			field = (TokFIELD) e.nextElement ();
			if ((headerfield = this.processHeader (field)) != null)
			{
				headerfieldset.add (headerfield);
			}
		}
		return headerfieldset;
	}

	/**
	 * Chooses the converter by case-insensitive field name. Each structured converter re-tokenizes
	 * the field body with the shared header tokenizer, and a field with an empty or null name
	 * yields null.
	 */
	private AgoRFC822HeaderField processHeader (TokFIELD field) throws IOException
	{
		String fieldname = field.getName ().toString ();
		if (fieldname == null || fieldname.length () == 0)
		{
			return null;
		}

		if (fieldname.equalsIgnoreCase ("Subject"))
		{
			return this.processUnstructuredTextField (fieldname, field.getBody ());
		}
		else if (fieldname.equalsIgnoreCase ("Organization"))
		{
			return this.processUnstructuredTextField (fieldname, field.getBody ());
		}

		else if (fieldname.equalsIgnoreCase ("To") ||
			fieldname.equalsIgnoreCase ("cc") ||
			fieldname.equalsIgnoreCase ("bcc") ||
			fieldname.equalsIgnoreCase ("Reply-To") ||
			fieldname.equalsIgnoreCase ("Resent-To") ||
			fieldname.equalsIgnoreCase ("Resent-cc") ||
			fieldname.equalsIgnoreCase ("Resent-bcc"))
		{
			return this.processAddressListField (fieldname, field.getBody ());
		}

		else if (fieldname.equalsIgnoreCase ("From") ||
			fieldname.equalsIgnoreCase ("Sender") ||
			fieldname.equalsIgnoreCase ("Resent-From") ||
			fieldname.equalsIgnoreCase ("Resent-Sender"))
		{
			return this.processMailboxListField (fieldname, field.getBody ());
		}
		else if (fieldname.equalsIgnoreCase ("Sender"))
		{
			return this.processMailboxField (fieldname, field.getBody ());
		}

		else if (fieldname.equalsIgnoreCase ("Content-Type"))
		{
			return this.processMIMEContentTypeField (fieldname, field.getBody ());
		}
		else if (fieldname.equalsIgnoreCase ("Content-Disposition"))
		{
			return this.processMIMEContentDispositionField (fieldname, field.getBody ());
		}

		// Any other field keeps its raw body text; a missing body becomes ""
		Tok body = field.getBody ();
		String bodyString;
		if (body == null)
		{
			bodyString = "";
		}
		else
		{
			bodyString = body.toString ();
		}
		return
			new AgoRFC822HeaderFieldString (field.getName().toString(), bodyString);
	}

	/**
	 * A missing body or untokenizable text gives a string field whose value is null. This differs
	 * from the generic path, which uses "" for a missing body.
	 */
	private AgoRFC822HeaderFieldString processUnstructuredTextField
		(String name, Tok body) throws IOException
	{
		if (body == null)
		{
			return new AgoRFC822HeaderFieldString (name, null);
		}

		m_tokmanheader.setReader (body.getReader ());

		Tok texttoken = m_tokmanheader.getTEXT ();
		if (texttoken != null)
		{
			return new AgoRFC822HeaderFieldString (name, texttoken.toString ());
		}
		return new AgoRFC822HeaderFieldString (name, null);
	}

	/**
	 * Each parsed address is added in order. A missing body gives an empty list field rather than
	 * null.
	 */
	private AgoRFC822HeaderFieldList processAddressListField (String name, Tok body)
		throws IOException
	{
		AgoRFC822HeaderFieldList field = new AgoRFC822HeaderFieldList (name);
		if (body != null)
		{
			m_tokmanheader.setReader (body.getReader ());
			Vector addresses = m_tokmanheader.getAddressList ();
			Enumeration e = addresses.elements ();
			while (e.hasMoreElements ())
			{
				this.processAddress ((Tok) e.nextElement (), field);
			}
		}
		return field;
	}

	/**
	 * A plain mailbox becomes one entry. A group becomes one group entry holding its member
	 * mailboxes, and any other token kind is dropped without error.
	 */
	private void processAddress (Tok addresstoken, AgoRFC822HeaderFieldList field)
	{
		if (addresstoken == null)
		{
			return;
		}

		if (addresstoken instanceof TokMAILBOX)
		{
			TokMAILBOX mailboxtoken = (TokMAILBOX) addresstoken;
			field.add
				(new AgoMailAddressMailbox
					(mailboxtoken.phraseString (), mailboxtoken.addressString ()));
			return;
		}
		if (addresstoken instanceof TokGROUP)
		{
			TokGROUP grouptoken = (TokGROUP) addresstoken;
			AgoMailAddressGroup groupaddress =
				new AgoMailAddressGroup (grouptoken.getPhrase ().toString ());

			Enumeration e = ((TokGROUP) addresstoken).mailboxes ();
			while (e.hasMoreElements ())
			{
				TokMAILBOX mailbox = (TokMAILBOX) e.nextElement ();
				groupaddress.add
					(new AgoMailAddressMailbox
						(mailbox.phraseString (), mailbox.addressString ()));
			}
			field.add (groupaddress);
			return;
		}
	}

	/**
	 * Works like the address-list converter but accepts only mailboxes. A missing body gives an
	 * empty list field.
	 */
	private AgoRFC822HeaderFieldList processMailboxListField (String fieldname, Tok fieldbody)
		throws IOException
	{
		AgoRFC822HeaderFieldList field = new AgoRFC822HeaderFieldList (fieldname);
		if (fieldbody != null)
		{
			m_tokmanheader.setReader (fieldbody.getReader ());
			Vector mailboxes = m_tokmanheader.getMailboxList ();
			Enumeration e = mailboxes.elements ();
			while (e.hasMoreElements ())
			{
				this.processMailbox ((Tok) e.nextElement (), field);
			}
		}
		return field;
	}

	/**
	 * Only TokMAILBOX tokens are added. Null and any other token kind are ignored.
	 */
	private void processMailbox (Tok mailboxtoken, AgoRFC822HeaderFieldList field)
	{
		if (mailboxtoken == null)
		{
			return;
		}

		if (mailboxtoken instanceof TokMAILBOX)
		{
			field.add (new AgoMailAddressMailbox
				(((TokMAILBOX) mailboxtoken).phraseString (),
				((TokMAILBOX) mailboxtoken).addressString ()));
			return;
		}
	}

	/**
	 * Returns null when the body is missing or does not tokenize as a single mailbox.
	 * processHeaders then leaves the field out.
	 */
	private AgoRFC822HeaderFieldMailBox processMailboxField (
	String fieldname, Tok fieldbody) throws IOException
	{
		if (fieldbody == null)
		{
			return null;
		}

		m_tokmanheader.setReader (fieldbody.getReader ());
		TokMAILBOX mailbox;
		if ((mailbox = m_tokmanheader.getMAILBOX ()) == null)
		{
			return null;
		}
		return new AgoRFC822HeaderFieldMailBox (fieldname,
		new AgoMailAddressMailbox
		(mailbox.phraseString (), mailbox.addressString ()));
	}

	/**
	 * The value is rebuilt as the type/subtype string, and each parameter is copied in order
	 * through setParameter. A missing or unparseable body gives text/plain with charset us-ascii.
	 */
	private AgoMIMEHeaderField processMIMEContentTypeField (
		String fieldname, Tok fieldbody) throws IOException
	{
		TokMIMECONTENT contenttoken = null;
		if (fieldbody != null)
		{
			m_tokmanheader.setReader (fieldbody.getReader ());
			contenttoken = m_tokmanheader.getMIMECONTENT ();
			// Leave default if contenttoken == null
		}
		if (contenttoken == null)
		{
			// Default is text/plain; charset=us-ascii
			AgoMIMEHeaderField field =
				new AgoMIMEHeaderField ("Content-Type", "text/plain");
			field.setParameter ("charset", "us-ascii");
			return field;
		}

		AgoMIMEHeaderField field =
			new AgoMIMEHeaderField ("Content-Type", contenttoken.getTypeSubtypeString());

		Enumeration e = contenttoken.parameters ();

		while (e.hasMoreElements ())
		{
			TokMIMEPARAMETER parameter = (TokMIMEPARAMETER) e.nextElement ();
			field.setParameter
				(parameter.getAttribute ().toString (), parameter.getValue ().toString ());
		}
		return field;
	}

	/**
	 * A missing or unparseable body gives "attachment" with no parameters. Otherwise the
	 * disposition token and each of its parameters are copied in order.
	 */
	private AgoMIMEHeaderField processMIMEContentDispositionField (
		String fieldname, Tok fieldbody) throws IOException
	{
		TokMIMEDISPOSITION dispositiontoken = null;
		if (fieldbody != null)
		{
			m_tokmanheader.setReader (fieldbody.getReader ());
			dispositiontoken = m_tokmanheader.getMIMEDISPOSITION ();
			// Leave default if dispositiontoken == null
		}
		if (dispositiontoken == null)
		{
			// The default is "attachment."
			return new AgoMIMEHeaderField ("Content-Disposition", "attachment");
		}

		AgoMIMEHeaderField field =
			new AgoMIMEHeaderField
				("Content-Disposition", dispositiontoken.getDisposition ().toString ());

		Enumeration e = dispositiontoken.parameters ();

		while (e.hasMoreElements ())
		{
			TokMIMEPARAMETER parameter = (TokMIMEPARAMETER) e.nextElement ();
			field.setParameter
				(parameter.getAttribute ().toString (), parameter.getValue ().toString ());
		}
		return field;
	}

	/**
	 * Every trace line is prefixed with the class name so that its output can be told apart on
	 * standard output.
	 */
	public void debug (String string)
	{
		if (m_debug)
		{
			System.out.println ("AgoMailParser: " + string);
		}
	}

} // AgoMailParser
