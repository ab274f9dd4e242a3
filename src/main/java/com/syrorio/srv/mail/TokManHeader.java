package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Provides support for parsing and recognizing RFC822/MIME tokens.
 */
public class TokManHeader extends TokMan
{
  private Vector m_comments;

  /**
   * Provides helper constants for use with getListOf.
   */
  private static final int ADDRESSES = 0;
  private static final int ATDOMAINS = 1;
  private static final int MAILBOXES = 2;

  /**
   * Creates a new header token manager without an underlying reader.
   */
  public TokManHeader() {
      super();
      m_comments = new Vector();
  }

  /**
   * Creates a new header BufferingReader wrapped around the given reader.
   * @param _Reader reader to use as the basis for this instance.
   */
  public TokManHeader( AgoBufferingReader _Reader) {
      super( _Reader);
  }

  /**
   * Provides a helper function for getting a list of atdomains,
   * addresses, or mailboxes.
   */
  private Vector getListOf( int _What) throws IOException
  {
    Vector _List = new Vector();

    Tok _Tok;
    Tok _Comma;

    // The comma is read before the element is stored, and the loop runs again only while a comma
    // follows. A missing element between commas is dropped, so "x,,y" gives two entries. The
    // result is never null and is empty when nothing matched.
    do {
      switch (_What) {
        case ADDRESSES:
          _Tok = getADDRESS();
          break;

        case ATDOMAINS:
          _Tok = getATDOMAIN();
          break;

        case MAILBOXES:
          _Tok = getMAILBOX();
          break;

        // An unknown _What matches no element, so the loop only consumes commas and returns an
        // empty list.
        default:
          _Tok = null;
          break;
      }

      // Each element is tried once per comma. A failed element has already rewound itself, so this
      // comma search starts where that element began.
      _Comma = getCOMMA();

      if (_Tok != null) {
          _List.addElement(_Tok);
      }
    }
    while (_Comma != null);

    return _List;
  }

  /**
   * Parses an address list according to RFC822.
   * @return the resulting vector of Toks, possibly empty.
   */
  public Vector getAddressList() throws IOException
  {
    return getListOf(ADDRESSES);
  }

  /**
   * Parses a mailbox list according to RFC822.
   * @return the resulting vector of Toks, possibly empty.
   */
  public Vector getMailboxList() throws IOException
  {
    return getListOf(MAILBOXES);
  }

  /**
   * Parses an address according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getADDRESS() throws IOException
  {
    // Marks nest. Each alternative sets its own mark, so a failed mailbox attempt restores the
    // input before the group is tried.
    setMark();

    Tok _Tok;

    // mailbox
    _Tok = getMAILBOX();
    if (_Tok != null) {
      clearMark();
      return _Tok;
    }

    // group
    _Tok = getGROUP();
    if (_Tok != null) {
      clearMark();
      return _Tok;
    }

    // none
    unwindToMark();
    return null;
  }

  /**
   * Parses an addr-spec according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getADDRSPEC() throws IOException
  {
    setMark();

    Tok _Tok = new Tok();
    Tok _Tok2;

    _Tok2 = getLOCALPART();
    if (_Tok2 == null) {
      unwindToMark();
      return null;
    }
    _Tok.append(_Tok2);

    _Tok2 = getNextTok();
    if (!isTokSPECIALS(_Tok2, 5)) {
      unwindToMark();
      return null;
    }
    _Tok.append(_Tok2);

    _Tok2 = getDOMAIN();
    if (_Tok2 == null) {
      unwindToMark();
      return null;
    }
    _Tok.append(_Tok2);

    clearMark();

    return _Tok;
  }

  /**
   * Parses an atdomain according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getATDOMAIN() throws IOException
  {
    setMark();

    Tok Tok_At = getNextTok();
    if (!isTokSPECIALS(Tok_At, 5)) {
      unwindToMark();
      return null;
    }

    Tok Tok_Domain = getDOMAIN();
    if (Tok_Domain == null) {
      unwindToMark();
      return null;
    }

    clearMark();

    Tok Tok_AtDomain = new Tok();

    // The result holds the special followed by the whole domain text.
    Tok_AtDomain.append(Tok_At);
    Tok_AtDomain.append(Tok_Domain);

    return Tok_AtDomain;
  }

  /**
   * Parses an atom according to RFC822.
   * @return the resulting TokATOM or null if unsuccessful.
   * @see TokATOM
   */
  public TokATOM getATOM() throws IOException
  {
    // Peeking before reading means nothing is consumed on failure, so no mark is needed. At least
    // one atom character is required and the read is greedy.
    int _Input = peek();

    if (_Input != -1 && AgoRFC822.isATOM(_Input)) {
      TokATOM _Tok = new TokATOM();

      do {
        _Tok.append(read());
      }
      while ((_Input = peek()) != -1 && AgoRFC822.isATOM(_Input));

      return _Tok;
    }

    return null;
  }

  /**
   * Parses a comma according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getCOMMA() throws IOException
  {
    setMark();

    // Comments around the comma are consumed with it through getNextTok.
    Tok _Tok = getNextTok();
    if (!isTokSPECIALS(_Tok, 6)) {
      unwindToMark();
      return null;
    }

    clearMark();

    return _Tok;
  }

  /**
   * Parses a comment according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getCOMMENT() throws IOException
  {
    setMark();

    Tok _Tok;
    TokCOMMENT _Tok_Comment;

    skipLWSP();

    int _Input;

    _Input = read();
    if (_Input != '(') {
      unwindToMark();
      return null;
    }

    _Tok_Comment = new TokCOMMENT();

    // Each pass tries ctext, then a quoted pair, then an encoded word, then a nested comment. The
    // loop stops at the first position where none of them match.
    do {
      _Tok = getCTEXT();

      if (_Tok == null) {
        _Tok = getQUOTEDPAIR();
      }

      if (_Tok == null) {
        _Tok = getMIMEENCODEDWORD();
      }

      if (_Tok != null) {
        _Tok_Comment.append(_Tok);
      }
      else {
        _Tok = getCOMMENT();
        if (_Tok != null) {
          // A nested comment is flattened into this one as text rather than kept as a separate
          // Tok.
          _Tok_Comment.append(_Tok.toString());
        }
      }
    }
    while (_Tok != null);

    // The comment is accepted only if the stop was at a closing parenthesis. Otherwise everything
    // is rewound, including the whitespace skipped at the start.
    _Input = read();
    if (_Input != ')') {
      unwindToMark();
      return null;
    }

    clearMark();

    return _Tok_Comment;
  }

  /**
   * Parses ctext according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getCTEXT() throws IOException
  {
    // Same peek-first, greedy pattern as getATOM, using ctext characters.
    int _Input = peek();

    if (_Input != -1 && AgoRFC822.isCTEXT(_Input)) {
      Tok _Tok = new Tok();

      do {
        _Tok.append(read());
      }
      while ((_Input = peek()) != -1 && AgoRFC822.isCTEXT(_Input));

      return _Tok;
    }

    return null;
  }

  /**
   * Parses dtext according to the grammar from RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getDTEXT() throws IOException
  {
    // Same peek-first, greedy pattern as getATOM, using dtext characters.
    int _Input = peek();

    if (_Input != -1 && AgoRFC822.isDTEXT(_Input)) {
      Tok _Tok = new Tok();

      do {
        _Tok.append(read());
      }
      while ((_Input = peek()) != -1 && AgoRFC822.isDTEXT(_Input));

      return _Tok;
    }

    return null;
  }

  /**
   * Parses a domain according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getDOMAIN() throws IOException
  {
    // The domain is greedy. A separator is kept only when a subdomain follows it; otherwise it is
    // rewound and stays unread for the caller.
    Tok _SubDomainTok = getSUBDOMAIN();
    if (_SubDomainTok == null) {
      return null;
    }
    
    Tok _HostTok = new Tok( _SubDomainTok);

    do {
      setMark();
      Tok _SeperatorTok = getNextTok();

      if (!isTokSPECIALS(_SeperatorTok, 11)) {
        unwindToMark();
        break;
      }

      _SubDomainTok = getSUBDOMAIN();
      if (_SubDomainTok == null) {
        unwindToMark();
        break;
      }

      _HostTok.append(_SeperatorTok);
      _HostTok.append(_SubDomainTok);

      clearMark();
    }
    while (true);

    return _HostTok;
  }

  /**
   * Parses a domain literal according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getDOMAINLITERAL() throws IOException
  {
    setMark();

    int _Input;
    Tok _Tok;
    TokDOMAINLITERAL _Tok_DomainLiteral;

    _Input = read();
    if (_Input != '[') {
      unwindToMark();
      return null;
    }

    _Tok_DomainLiteral = new TokDOMAINLITERAL();
    // The brackets are stored in the token. An empty literal is accepted as two characters.
    _Tok_DomainLiteral.append((int) '[');

    do {
      _Tok = getDTEXT();

      if (_Tok == null) {
        _Tok = getQUOTEDPAIR();
      }

      if (_Tok != null) {
        _Tok_DomainLiteral.append(_Tok);
      }
    }
    while (_Tok != null);

    _Input = read();
    if (_Input != ']') {
      unwindToMark();
      return null;
    }

    _Tok_DomainLiteral.append((int) ']');

    clearMark();

    return _Tok_DomainLiteral;
  }

  /**
   * Parses a domain ref according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getDOMAINREF() throws IOException
  {
    setMark();

    Tok _Tok = getNextTok();
    // Only an atom is accepted. A domain literal read here is rewound so getSUBDOMAIN can try it
    // directly.
    if (_Tok != null && _Tok instanceof TokATOM) {
      clearMark();
      return _Tok;
    }

    unwindToMark();
    return null;
  }

  /**
   * Parses a group according to RFC822.
   * @return the resulting TokGROUP or null if unsuccessful.
   * @see TokGROUP
   */
  public TokGROUP getGROUP() throws IOException
  {
    setMark();

    Tok _Tok;
    TokGROUP _Tok_Group;

    _Tok = getPHRASE();
    if (_Tok == null) {
      unwindToMark();
      return null;
    }

    _Tok_Group = new TokGROUP();
    _Tok_Group.setPhrase(_Tok);

    _Tok = getNextTok();
    if (!isTokSPECIALS(_Tok, 8)) {
      unwindToMark();
      return null;
    }

    Vector _List;

    // The mailbox list may be empty, which still gives a valid group.
    _List = getListOf(MAILBOXES);
    if (_List != null) {
      _Tok_Group.setMailboxes(_List);
    }

    _Tok = getNextTok();
    if (!isTokSPECIALS(_Tok, 7)) {
      unwindToMark();
      return null;
    }
    
    clearMark();

    return _Tok_Group;
  }

  /**
   * Parses a localpart according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getLOCALPART() throws IOException
  {
    Tok _Tok = getWORD();
    if (_Tok == null) {
      return null;
    }

    Tok _LocalPartTok = new Tok(_Tok);

    // Same greedy pattern as getDOMAIN: a separator with no word after it is left unread and the
    // words so far are returned.
    do {
      setMark();

      Tok _Tok2 = getNextTok();
      if (!isTokSPECIALS(_Tok2, 11)) {
        // return word
        unwindToMark();
        break;
      }

      _Tok = getWORD();
      if (_Tok == null) {
        // return word
        unwindToMark();
        break;
      }

      _LocalPartTok.append(_Tok2);
      _LocalPartTok.append(_Tok);

      clearMark();
    }
    while (true);

    return _LocalPartTok;
  }

  /**
   * Parses a mailbox according to RFC822.
   * @return the resulting TokMAILBOX reference, if successful, null otherwise.
   */
  public TokMAILBOX getMAILBOX() throws IOException
  {
    setMark();

    Tok _Tok_AddrSpec;
    TokPHRASEROUTEADDR _Tok_PhraseRouteAddr;
    TokMAILBOX _Tok_Mailbox;

    // The bare addr-spec form is tried first. The phrase form is tried only after that has failed
    // and rewound.
    _Tok_AddrSpec = getADDRSPEC();
    if (_Tok_AddrSpec != null) {
      clearMark();
      _Tok_Mailbox = new TokMAILBOX(_Tok_AddrSpec);
      return _Tok_Mailbox;
    }

    _Tok_PhraseRouteAddr = getPHRASEROUTEADDR();
    if (_Tok_PhraseRouteAddr != null) {
      clearMark();
      _Tok_Mailbox = new TokMAILBOX(_Tok_PhraseRouteAddr);
      return _Tok_Mailbox;
    }

    unwindToMark();

    return null;
  }

  /**
   * Parses a MIME atom according to the grammar from RFC2045.
   * @return the resulting TokMIMEATOM or null if unsuccessful.
   * @see TokATOM
   */
  public TokMIMEATOM getMIMEATOM() throws IOException
  {
    int _Input = peek();

    if (_Input != -1 && AgoMIME.isATOM(_Input)) {
      TokMIMEATOM _Tok = new TokMIMEATOM();

      do {
        _Tok.append(read());
      }
      while ((_Input = peek()) != -1 && AgoMIME.isATOM(_Input));

      return _Tok;
    }

    return null;
  }

  /**
   * Parses a mime boundary according to RFC2045.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getMIMEBOUNDARY() throws IOException
  {
    setMark();

    Tok _Tok = new Tok();

    int _PrevInput = 32;
    int _Input;
    int _Index = 0;

    // At most 70 boundary characters are accepted. The character that ends the loop has already
    // been read and stays consumed, so a closing quote goes with it.
    while (_Index < 70 && (_Input = read()) != -1) {
      // While nothing has been accepted, every quote is skipped, so several leading quotes all
      // vanish.
      if (_Index == 0) {
        if (_Input == '"') {
          continue;
        }
      }

      if (AgoMIME.isBCHARS(_Input)) {
        _Index++;
        _PrevInput = _Input;
        _Tok.append(_Input);
      }
      else {
        break;
      }
    }

    // The boundary must hold at least one character, and its last character must pass
    // isBCHARSNOSPACE. Starting _PrevInput at 32 only matters when _Index is 0, which is rejected
    // anyway.
    if (_Index == 0 || !AgoMIME.isBCHARSNOSPACE(_PrevInput)) {
      unwindToMark();
      return null;
    }

    clearMark();

    return _Tok;
  }

  /**
   * Parses a mime charset according to the grammar from RFC2045.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getMIMECHARSET() throws IOException
  {
    return getMIMETOKEN();
  }

  /**
   * Parses a mime content according to RFC2045.
   * @return the resulting TokMIMECONTENT or null if unsuccessful.
   */
  public TokMIMECONTENT getMIMECONTENT() throws IOException
  {
    setMark();

    Tok _TypeTok;
    Tok _Tok;
    Tok _SubTypeTok;
    TokMIMEPARAMETER _ParameterTok;

    _TypeTok = getNextMIMETok(true);
    if (!(_TypeTok instanceof TokMIMEATOM)) {
      unwindToMark();
      return null;
    }

    _Tok = getNextMIMETok(true);
    if (!isTokMIMETSPECIALS(_Tok, 11)) {
      unwindToMark();
      return null;
    }

    _SubTypeTok = getNextMIMETok(true);
    if (!(_SubTypeTok instanceof TokMIMEATOM)) {
      unwindToMark();
      return null;
    }

    TokMIMECONTENT _Tok_MIMEContent;

    _Tok_MIMEContent = new TokMIMECONTENT(_TypeTok,_SubTypeTok);

    // Parameters are read until one fails. The failing parameter rewinds only itself, so the
    // content already parsed is kept.
    while ((_ParameterTok = getMIMEPARAMETER()) != null) {
      _Tok_MIMEContent.setParameter(_ParameterTok);
    }

    clearMark();

    return _Tok_MIMEContent;
  }

  /**
   * Parses a mime disposition according to the grammar from RFC2045.
   * @return the resulting Tok or null if unsuccessful.
   */
  public TokMIMEDISPOSITION getMIMEDISPOSITION() throws IOException
  {
    setMark();

    Tok _Tok;
    TokMIMEDISPOSITION _Tok_Disposition;
    
    _Tok = getMIMEDISPOSITIONTYPE();
    if( _Tok  == null) {
      unwindToMark();
      return null;
    }
    
    _Tok_Disposition = new TokMIMEDISPOSITION( _Tok);
    
    TokMIMEPARAMETER _ParameterTok;
    
    while( (_ParameterTok = getMIMEPARAMETER()) != null) {
      _Tok_Disposition.setParameter( _ParameterTok);
    }
    
    clearMark();
    
    return _Tok_Disposition;
  }

  /**
   * Parses a mime disposition type according to the grammar from RFC2045.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getMIMEDISPOSITIONTYPE() throws IOException
  {
    setMark();

    Tok _Tok;

    _Tok = getNextMIMETok(true);
    if (!(_Tok instanceof TokMIMEATOM)) {
      unwindToMark();
      return null;
    }

    clearMark();

    return _Tok;
  }

  /**
   * Parses a MIME Encoded Word according to the grammar from RFC2047.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getMIMEENCODEDWORD() throws IOException
  {
    // The structure is "=?" charset "?" encoding "?" text "?=". Any missing piece rewinds to
    // before the opening pair, so plain text starting with "=" is left unread.
    setMark();

    Tok _Text;
    int _Input1 = read();
    int _Input2 = read();

    if (_Input1 == '=' && _Input2 == '?') {
      Tok _CharSet, _Encoding;

      _CharSet = getMIMECHARSET();
      if (_CharSet == null) {
        unwindToMark();
        return null;
      }

      _Input1 = read();
      if (_Input1 != '?') {
        unwindToMark();
        return null;
      }

      _Encoding = getMIMEENCODING();
      if ( _Encoding == null) {
        unwindToMark();
        return null;
      }

      _Input1 = read();
      if (_Input1 != '?') {
        unwindToMark();
        return null;
      }

      _Text = getMIMEENCODEDTEXT();
      if (_Text == null) {
        unwindToMark();
        return null;
      }

      _Input1 = read();
      _Input2 = read();

      if (_Input1 == '?' && _Input2 == '=') {
        AgCharConversionReader _CharConversionReader;

        // The text is first decoded with the named encoding, then converted with the named
        // charset. The returned Tok holds the decoded characters, not the raw encoded word.
        InputStream _DecodedStream = 
          Util.getDecodedInputStream( 
            _Text.getReader(),
            _Encoding.toString());

        _CharConversionReader =
            AgoCharSetIdentifier.getCharConversionReader(
                _DecodedStream,
                _CharSet.toString());
          
        clearMark();
      
        return new Tok(Util.stringBufferFromReader(_CharConversionReader));
      }
      else {
        unwindToMark();
        return null;
      }
    }
    else {
      unwindToMark();
      return null;
    }
  }

  /**
   * Parses MIME Encoded Text according to the grammar from RFC2047.
   * @return the resulting TokATOM or null if unsuccessful.
   * @see TokATOM
   */
  public Tok getMIMEENCODEDTEXT() throws IOException
  {
    // The result is a TokATOM, not a TokMIMEATOM.
    int _Input = peek();

    if (_Input != -1 && AgoMIME.isENCODEDTEXT(_Input)) {
      Tok _Tok = new TokATOM();

      do {
        _Tok.append(read());
      }
      while ((_Input = peek()) != -1 && AgoMIME.isENCODEDTEXT(_Input));

      return _Tok;
    }

    return null;
  }

  /**
   * Parses a mime encoding according to the grammar from RFC2045.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getMIMEENCODING() throws IOException
  {
    return getMIMETOKEN();
  }

  /**
   * Parses a mime mechanism according to the grammar from RFC2045.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getMIMEMECHANISM() throws IOException
  {
    setMark();

    Tok _Tok;

    _Tok = getNextMIMETok(true);
    if (!(_Tok instanceof TokMIMEATOM)) {
      unwindToMark();
      return null;
    }

    clearMark();

    return _Tok;
  }

  /**
   * Parses a mime parameter according to RFC2045.
   * @return the resulting TokMIMEPARAMETER or null if unsuccessful.
   */
  public TokMIMEPARAMETER getMIMEPARAMETER() throws IOException
  {
    setMark();

    Tok _Tok;
    Tok _AttributeTok;
    Tok _ValueTok;

    _Tok = getNextMIMETok(true);
    if (!(isTokMIMETSPECIALS(_Tok, 7))) {
      unwindToMark();
      return null;
    }

    _AttributeTok = getNextMIMETok(true);
    if (!(_AttributeTok instanceof TokMIMEATOM)) {
      unwindToMark();
      return null;
    }

    _Tok = getNextMIMETok(true);
    if (!(isTokMIMETSPECIALS(_Tok, 15))) {
      unwindToMark();
      return null;
    }

    _ValueTok = getNextMIMETok(true);
    // The value is a MIME atom or a quoted string. A quoted-string value keeps its quotes.
    if (!(_ValueTok instanceof TokMIMEATOM ) && ! (_ValueTok instanceof TokQUOTEDSTRING)) {
      unwindToMark();
      return null;
    }

    clearMark();

    TokMIMEPARAMETER _Tok_Parameter;

    _Tok_Parameter = new TokMIMEPARAMETER(_AttributeTok,_ValueTok);

    return _Tok_Parameter;
  }

  /**
   * Parses a mime token according to the grammar from RFC2045.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getMIMETOKEN() throws IOException
  {
    int _Input = peek();

    if (_Input != -1 && AgoMIME.isTOKEN(_Input)) {
      // The charset and the encoding both come through here as TokATOM values.
      Tok _Tok = new TokATOM();

      do {
        _Tok.append(read());
      }
      while ((_Input = peek()) != -1 && AgoMIME.isTOKEN(_Input));

      return _Tok;
    }

    return null;
  }

  /**
   * Parses a MIME TSpecial according to the grammar from RFC2045.
   * @return the resulting TokMIMETSPECIALS or null if unsuccessful.
   */
  public TokMIMETSPECIALS getMIMETSPECIALS() throws IOException
  {
    int _Input = peek();

    if (!AgoMIME.isTSPECIALS( _Input)) {
      return null;
    }

    read();

    return new TokMIMETSPECIALS( _Input);
  }

  /**
   * Parses a mime version according to the grammar from RFC2045.
   * @return the resulting Tok or null if unsuccessful.
   */
  public TokMIMEVERSION getMIMEVERSION() throws IOException
  {
    setMark();

    Tok _Tok_Major;
    Tok _Tok_Minor;
    Tok _Tok;

    _Tok_Major = getNextTok();
    // Major and minor must both be atoms made only of digits, separated by special type 11.
    if (!(_Tok_Major instanceof TokATOM) || !AgoRFC822.isDIGITS(_Tok_Major.toString())) {
      unwindToMark();
      return null;
    }

    _Tok = getNextTok();
    if (!isTokSPECIALS(_Tok, 11)) {
      unwindToMark();
      return null;
    }

    _Tok_Minor = getNextTok();
    if (!(_Tok_Minor instanceof TokATOM) || !AgoRFC822.isDIGITS(_Tok_Minor.toString())) {
      unwindToMark();
      return null;
    }

    clearMark();

    TokMIMEVERSION _Tok_Version;

    _Tok_Version = new TokMIMEVERSION(_Tok_Major,_Tok_Minor);

    return _Tok_Version;
  }

  /**
   * Parses a phrase according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getPHRASE() throws IOException
  {
    Tok _Tok = getWORDORENCODEDWORD();
    if (_Tok == null) {
      return null;
    }
    
    Tok _PhraseTok = new Tok(_Tok);
    
    // The words are joined with exactly one space, whatever whitespace or comments separated them.
    // Three words give two inserted spaces.
    while( (_Tok = getWORDORENCODEDWORD()) != null) {
      _PhraseTok.append( (int)' ');
      _PhraseTok.append( _Tok);
    }
    
    return _PhraseTok;
  }

  /**
   * Parses a word or an encoded word according to the RFC2047 and RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  private Tok getWORDORENCODEDWORD() throws IOException
  {
    setMark();

    Tok _Tok;
    
    // An encoded word takes precedence over a plain word at the same position.
    _Tok = getMIMEENCODEDWORD();
    if( _Tok != null) {
      clearMark();
      return _Tok;
    }
    
    _Tok = getWORD();
    if( _Tok != null) {
      clearMark();
      return _Tok;
    }
    
    unwindToMark();
    
    return null;
  }

  /**
   * Parses a phrase route addr according to RFC822.
   * @return the resulting TokPHRASEROUTEADDR or null if unsuccessful.
   */
  public TokPHRASEROUTEADDR getPHRASEROUTEADDR() throws IOException
  {
    setMark();

    Tok _Tok_Phrase;
    TokROUTEADDR _Tok_RouteAddr;

    // The phrase is optional and may be null here. Only the route-addr is required.
    _Tok_Phrase = getPHRASE();
    _Tok_RouteAddr = getROUTEADDR();

    if (_Tok_RouteAddr == null) {
      unwindToMark();
      return null;
    }

    TokPHRASEROUTEADDR _Tok_PhraseRouteAddr;

    _Tok_PhraseRouteAddr = new TokPHRASEROUTEADDR(_Tok_Phrase,_Tok_RouteAddr);

    clearMark();

    return _Tok_PhraseRouteAddr;
  }

  /**
   * Parses a qtext according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getQTEXT() throws IOException
  {
    int _Input = peek();

    if (!AgoRFC822.isQTEXT(_Input)) {
      return null;
    }

    Tok _Tok = new Tok();

    do {
      _Tok.append(read());
    }
    while ((_Input = peek()) != -1 && AgoRFC822.isQTEXT(_Input));

    return _Tok;
  }

  /**
   * Parses a quoted pair according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getQUOTEDPAIR() throws IOException
  {
    setMark();

    int _Input1;
    int _Input2;

    _Input1 = read();
    if (_Input1 != -1 && _Input1 == '\\') {
      _Input2 = read();
      if (_Input2 != -1 && AgoRFC822.isCHAR(_Input2)) {
        Tok _Tok = new Tok();

        // The backslash is kept together with the escaped character. On failure the rewind leaves
        // a lone backslash unread.
        _Tok.append(_Input1);
        _Tok.append(_Input2);

        clearMark();

        return _Tok;
      }
    }

    unwindToMark();

    return null;
  }

  /**
   * Parses a quoted string according to RFC822.
   * @return the resulting TokQUOTEDSTRING or null if unsuccessful.
   * @see TokQUOTEDSTRING
   */
  public Tok getQUOTEDSTRING() throws IOException
  {
    setMark();

    int _Input;
    Tok _Tok;
    TokQUOTEDSTRING _Tok_QuotedString;

    _Input = read();
    if (_Input != '"') {
      unwindToMark();
      return null;
    }

    _Tok_QuotedString = new TokQUOTEDSTRING();
    // The delimiting quotes are stored in the token, so an empty quoted string yields two
    // characters.
    _Tok_QuotedString.append(_Input);

    do {
      _Tok = getQTEXT();

      if (_Tok == null) {
        _Tok = getQUOTEDPAIR();
      }

      if (_Tok != null) {
        _Tok_QuotedString.append(_Tok);
      }
    }
    while (_Tok != null);

    _Input = read();
    if (_Input != '"') {
      unwindToMark();
      return null;
    }

    _Tok_QuotedString.append(_Input);

    clearMark();

    return _Tok_QuotedString;
  }

  /**
   * Parses a route according to RFC822.
   * @return the resulting TokROUTE or null if unsuccessful.
   * @see TokROUTE
   */
  public TokROUTE getROUTE() throws IOException
  {
    setMark();

    Tok _Tok;

    // At least one atdomain is required. The list ends at the first element not followed by a
    // comma, and the next token must be special type 8.
    Vector _ATDomainList = getListOf(ATDOMAINS);

    if (_ATDomainList == null || _ATDomainList.size() == 0) {
      unwindToMark();
      return null;
    }

    _Tok = getNextTok();
    if (!isTokSPECIALS(_Tok, 8)) {
      unwindToMark();
      return null;
    }

    TokROUTE _Tok_Route = new TokROUTE();

    _Tok_Route.setDomains(_ATDomainList);

    clearMark();

    return _Tok_Route;
  }

  /**
   * Parses a route addr according to RFC822.
   * @return the resulting TokROUTEADDR or null if unsuccessful.
   * @see TokROUTEADDR
   */
  public TokROUTEADDR getROUTEADDR() throws IOException
  {
    setMark();

    Tok _Tok;
    Tok _Tok_Route;
    Tok _Tok_AddrSpec;

    _Tok = getNextTok();
    if (!isTokSPECIALS(_Tok, 3)) {
      unwindToMark();
      return null;
    }

    // The route is optional and may be null. The addr-spec and both enclosing specials are
    // required.
    _Tok_Route = getROUTE();
    _Tok_AddrSpec = getADDRSPEC();

    if (_Tok_AddrSpec == null) {
      unwindToMark();
      return null;
    }

    _Tok = getNextTok();
    if (!isTokSPECIALS(_Tok, 4)) {
      unwindToMark();
      return null;
    }

    clearMark();

    TokROUTEADDR _Tok_RouteAddr;

    _Tok_RouteAddr = new TokROUTEADDR(_Tok_Route,_Tok_AddrSpec);

    return _Tok_RouteAddr;
  }

  /**
   * Parses a SPECIALS according to RFC822.
   * @return the resulting TokSPECIALS or null if unsuccessful.
   * @see TokSPECIALS
   */
  public TokSPECIALS getSPECIALS() throws IOException
  {
    int _Input = peek();

    if (!AgoRFC822.isSPECIALS( _Input)) {
      return null;
    }

    // The character is consumed only after it is known to be a special.
    read();

    return new TokSPECIALS( _Input);
  }

  /**
   * Parses a subdomain according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getSUBDOMAIN() throws IOException
  {
    setMark();

    Tok _Tok;

    _Tok = getDOMAINREF();
    if (_Tok != null) {
      clearMark();
      return _Tok;
    }

    _Tok = getDOMAINLITERAL();
    if (_Tok != null) {
      clearMark();
      return _Tok;
    }

    unwindToMark();

    return null;
  }

  /**
   * Parses text according to the grammar from RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getTEXT() throws IOException
  {
    setMark();

    Tok _Tok = new Tok();

    Tok _EncodedWord;

    _EncodedWord = getMIMEENCODEDWORD();
    if (_EncodedWord != null) {
      _Tok.append(_EncodedWord);
    }

    int _Input;

    // Reading stops at end of input, at a non-CHAR, or at a CR immediately followed by LF. A lone
    // CR is kept as text.
    while ( (_Input = peek()) != -1
        && AgoRFC822.isCHAR( _Input)
        && ! (AgoRFC822.isCR(_Input) && AgoRFC822.isLF(peek(1)))) {

      _Input = read();
      _Tok.append(_Input);

      // An encoded word is looked for only at the start of the text and after a whitespace
      // character. Its decoded form is appended in place of the raw characters.
      if (AgoRFC822.isLWSPCHAR(_Input)) {
        _EncodedWord = getMIMEENCODEDWORD();
        if (_EncodedWord != null) {
          _Tok.append(_EncodedWord);
        }
      }
    }

    // Null is returned only when neither text nor an encoded word was read.
    if (_Tok.length() == 0) {
      unwindToMark();
      return null;
    }

    clearMark();

    return _Tok;
  }

  /**
   * Parses a word according to RFC822.
   * @return the resulting Tok or null if unsuccessful.
   */
  public Tok getWORD() throws IOException
  {
    setMark();

    Tok _Tok;

    _Tok = getNextTok();
    // Only an atom or a quoted string counts as a word. Any other token is rewound.
    if ( _Tok != null
        && (_Tok instanceof TokATOM
            || _Tok instanceof TokQUOTEDSTRING)) {

      clearMark();

      return _Tok;
    }

    unwindToMark();
    return null;
  }

  // Reads the next RFC822 token, attaching any surrounding comments to it.
  private final Tok getNextTok() throws IOException
  {
    // Comments before and after the token are all attached to it. Trailing comments are taken
    // greedily, so a comment between two tokens goes with the earlier one. If no token follows,
    // the leading comments are rewound as well.
    setMark();

    Vector _Comments = null;
    Tok _TokComment;

    while ( (_TokComment = getCOMMENT()) != null) {
      if( _Comments == null) {
        _Comments = new Vector();
      }
      
      _Comments.addElement( _TokComment);
    }

    Tok _Tok;

    if ( (_Tok = nextTok()) == null) {
      unwindToMark();
      return null;
    }

    while ( (_TokComment = getCOMMENT()) != null) {
      if( _Comments == null) {
        _Comments = new Vector();
      }
      
      _Comments.addElement( _TokComment);
    }

    clearMark();
    
    // When there were no comments, _Comments is still null at this point and null is what gets
    // set.
    _Tok.setComments( _Comments);
    return _Tok;
  }

  private final Tok nextTok() throws IOException
  {
    skipLWSP();

    Tok _Tok;

    // Alternatives are tried in a fixed order: atom, quoted string, domain literal, then specials.
    if( (_Tok = getATOM()) != null) {
      return _Tok;
    }

    if( (_Tok = getQUOTEDSTRING()) != null) {
      return _Tok;
    }

    if( (_Tok = getDOMAINLITERAL()) != null) {
      return _Tok;
    }

    if( (_Tok = getSPECIALS()) != null) {
      return _Tok;
    }

    return null;
  }

  private final Tok getNextMIMETok( boolean _IgnoreComments) throws IOException
  {
    setMark();

    Tok _Tok;

    skipLWSP();

    if( (_Tok = getMIMEATOM()) != null) {
      clearMark();
      return _Tok;
    }

    // When comments are not ignored, the comment itself is returned. Otherwise the token after it
    // is returned, and the comment is rewound too if none follows.
    if( (_Tok = getCOMMENT()) != null) {
      if( !_IgnoreComments) {
        clearMark();
        return _Tok;
      }

      if ( (_Tok = getNextMIMETok(true)) != null) {
        clearMark();
        return _Tok;
      }

      unwindToMark();
      return null;
    }

    if( (_Tok = getQUOTEDSTRING()) != null) {
      clearMark();
      return _Tok;
    }

    if( (_Tok = getDOMAINLITERAL()) != null) {
      clearMark();
      return _Tok;
    }

    if( (_Tok = getMIMETSPECIALS()) != null) {
      clearMark();
      return _Tok;
    }

    unwindToMark();

    return null;
  }

  /**
   * skips lwsp according to RFC822.
   */
  public void skipLWSP() throws IOException
  {
    while (AgoRFC822.isLWSPCHAR(peek())) {
      read();
    }
  }

  /**
   * A null or non-special token yields false, so callers can pass getNextTok results without
   * checking for null.
   */
  private boolean isTokSPECIALS( Tok _Tok, int _Type) {

    if( _Tok == null || !(_Tok instanceof TokSPECIALS)) {
      return false;
    }

    return ((TokSPECIALS) _Tok).getType() == _Type;
  }

  private boolean isTokMIMETSPECIALS( Tok _Tok, int _Type) {

    if( _Tok == null || !(_Tok instanceof TokMIMETSPECIALS)) {
      return false;
    }

    return ((TokMIMETSPECIALS) _Tok).getType() == _Type;
  }
}
