/*
 * Stand-in for the ORB's custom policy state (the ORB is not rebuilt here): the state an HTTP
 * session keeps between requests and hands to the thread that serves it.
 */
package com.syrorio.orb.util;

public class AgoCustomPolicyStateHolder implements java.io.Serializable
{
}
