/*
 * Builds mail-client exceptions from a numeric code, up to two detail strings and an optional
 * nested cause. Every constructor ends in a super call that takes its message resources from
 * MailResources.getIC().
 */
package com.syrorio.srv.mail;

import com.syrorio.rt.util.AgoException;

public class AgoInternetClientException extends AgoException {

public AgoInternetClientException(int code) {
  this(null, code);
}

/**
 * A single detail string goes through the four-argument form with a null second detail.
 */
public AgoInternetClientException(int code, String id) {
  this(null, code, id, null);
}

public AgoInternetClientException(int code, String id1, String id2) {
  this(null, code, id1, id2);
}

public AgoInternetClientException(Throwable nestedException, int code) {
  super(nestedException, MailResources.getIC(), code, null, null);
}

public AgoInternetClientException(Throwable nestedException, int code, String id) {
  super(nestedException, MailResources.getIC(), code, id, null);
}

public AgoInternetClientException(Throwable nestedException, int code, String id1, String id2) {
  super(nestedException, MailResources.getIC(), code, id1, id2);
}

}
