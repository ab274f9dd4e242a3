package com.syrorio.srv.resources;

import javax.servlet.ServletException;

/**
 * Declares no constructors, so it carries no message or cause.
 */
public class AgReplyForwardedException extends ServletException {
 /* Marker exception indicating that the reply has already been sent.
  */
}
