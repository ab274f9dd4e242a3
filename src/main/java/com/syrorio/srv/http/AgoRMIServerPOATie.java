/*
 * Adapts an AgoRMIServer to a CORBA portable object adapter so RMI-IIOP clients can call it. The
 * ORB passes _invoke an operation name, which methodTable maps to a case. That case reads the
 * arguments from the request stream, calls the target and writes the result or a declared
 * exception to a reply stream. The class also implements AgiRemoteServer by forwarding each call
 * straight to the target. setTarget must run, directly or through the one-argument constructor,
 * before any request arrives. The Class objects used for marshalling are resolved lazily and
 * cached in static fields.
 */
package com.syrorio.srv.http;

import com.syrorio.jbroker.POA.ServantDelegate;
import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgiRemoteServer;
import com.syrorio.rt.util.AgiRemoteSession;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.rt.util.AgoVersionUnsupportedException;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class AgoRMIServerPOATie extends Servant implements Tie, AgiRemoteServer
{
  private AgoRMIServer target;
  /**
   * Bean getters arrive under the Java-to-IDL attribute names with a _get_ prefix, so
   * getNamespaceURL is requested as _get_namespaceURL.
   */
  private static Map methodTable = new HashMap();
  static
  {
    methodTable.put("_get_namespaceURL",new Integer(0));
    methodTable.put("getSession",new Integer(1));
    methodTable.put("versionCheck",new Integer(2));
    methodTable.put("getAnonymousSession",new Integer(3));
    methodTable.put("verifyClientCredentials",new Integer(4));
    methodTable.put("_get_csiv2RealmMap",new Integer(5));
  }

  /**
   * Repository id of the AgiRemoteServer interface; _all_interfaces returns it for any POA and
   * object id.
   */
  private static final String[] typeIds = {
    "RMI:com.syrorio.rt.util.AgiRemoteServer:0000000000000000"
  };

  public AgoRMIServerPOATie()
  {
  }

  public AgoRMIServerPOATie(Remote target)
  {
    setTarget(target);
  }

  public org.omg.CORBA.Object thisObject() {
    return _this_object();
  }

  public ORB orb() {
    return _orb();
  }

  /**
   * Works only while the servant's delegate is a ServantDelegate; with any other delegate the cast
   * throws ClassCastException.
   */
  public void orb(ORB orb) {
    ((ServantDelegate)_get_delegate()).orb(this, orb);
  }

  public synchronized void deactivate() {
  }

  public void setTarget(Remote target) {
    // Any Remote other than an AgoRMIServer throws ClassCastException here.
    this.target = (AgoRMIServer)target;
  }

  public Remote getTarget() {
    return target;
  }

  /**
   * The streams are cast to the CORBA 2.3 types because read_value and write_value with a Class
   * argument are defined there. Each table entry has a case, so every request that passes the
   * lookup sets out.
   */
  public OutputStream _invoke(String method, InputStream _in,
                              ResponseHandler reply)
    {
        org.omg.CORBA_2_3.portable.InputStream in =
            (org.omg.CORBA_2_3.portable.InputStream) _in;

        org.omg.CORBA_2_3.portable.OutputStream out = null;
        try
        {
            // An unknown name raises BAD_OPERATION, which the SystemException catch below passes
            // on unchanged.
            Integer opIndex = (Integer) methodTable.get(method);
            if (opIndex == null)
                throw new BAD_OPERATION(method);

            switch (opIndex.intValue())
            {
                case 0: // _get_namespaceURL
                {
                    // getNamespaceURL declares only RemoteException, so this case has no exception
                    // reply and any failure reaches the outer catches.
                    String result = target.getNamespaceURL();
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    // The cache field is assigned inside the conditional on first use, so later
                    // calls skip the lookup.
                    out.write_value((Serializable)result,
                                    ( stringClass == null )?
                                      stringClass = classForName("java.lang.String") :
                                      stringClass);
                    break;
                }
                case 1: // getSession
                {
                try
                {
                    // Arguments are read in parameter order, login info then locale, which must
                    // match the order the client wrote them.
                    AgoUserLoginInfo loginInfo = (AgoUserLoginInfo)in.read_value(
                                                     ( userLoginInfoClass == null )?
                                                       userLoginInfoClass = classForName("com.syrorio.rt.util.AgoUserLoginInfo") :
                                                       userLoginInfoClass);
                    Locale locale = (Locale)in.read_value(
                                    ( localeClass == null )?
                                    localeClass = classForName("java.util.Locale") :
                                    localeClass);                 
                                                       
                    AgiRemoteSession result = target.getSession(loginInfo, locale);
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    // Sends the session as a remote reference, so the client receives a stub
                    // rather than a copy.
                    Util.writeRemoteObject(out, result);
                }
                catch (AgoApiException ex)
                {
                    // A declared API exception becomes a user-exception reply: first its
                    // repository id string, then the exception value.
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
                    out.write_string("IDL:com/syrorio/rt/util/AgoApiEx:1.0");
                    out.write_value(ex);
                }
                    break;
                }
                case 2: // versionCheck
                {
                try
                {
                    // This read fills versionNumberClass, so the write below always finds it
                    // cached.
                    AgVersionNumber verNo = (AgVersionNumber)in.read_value(
                                                ( versionNumberClass == null )?
                                                  versionNumberClass = classForName("com.syrorio.rt.util.AgVersionNumber") :
                                                  versionNumberClass);
                    AgVersionNumber result = target.versionCheck(verNo);
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    out.write_value((Serializable)result,
                                    ( versionNumberClass == null )?
                                      versionNumberClass = classForName("com.syrorio.rt.util.AgVersionNumber") :
                                      versionNumberClass);
                }
                catch (AgoVersionUnsupportedException ex)
                {
                    // A version refusal uses its own repository id, not the AgoApiEx id that the
                    // session and credential cases use.
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
                    out.write_string("IDL:com/syrorio/rt/util/AgoVersionUnsupportedEx:1.0");
                    out.write_value(ex);
                }
                    break;
                }
                case 3: // getAnonymousSession
                {
                try
                {
                   Locale locale = (Locale)in.read_value(
                                    ( localeClass == null )?
                                    localeClass = classForName("java.util.Locale") :
                                    localeClass);
                                          
                    AgiRemoteSession result = target.getAnonymousSession(locale);
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    Util.writeRemoteObject(out, result);
                }
                catch (AgoApiException ex)
                {
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
                    out.write_string("IDL:com/syrorio/rt/util/AgoApiEx:1.0");
                    out.write_value(ex);
                }
                    break;
                }
                case 4: // verifyClientCredentials
                {
                try
                {
                    // userId, password, then locale, in the order of the target method's
                    // parameters.
                    String userId = (String)in.read_value(
                                    (stringClass == null) ?
                                      stringClass = classForName("java.lang.String") :
                                      stringClass);
                    String password = (String)in.read_value(
                                      (stringClass == null ) ?
                                        stringClass = classForName("java.lang.String") :
                                        stringClass);
                    Locale locale = (Locale)in.read_value(
                                    ( localeClass == null )?
                                    localeClass = classForName("java.util.Locale") :
                                    localeClass);

                    boolean resultValid = target.verifyClientCredentials(userId, password, locale);
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    out.write_boolean(resultValid);
                }
                catch (AgoApiException ex)
                {
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createExceptionReply();
                    out.write_string("IDL:com/syrorio/rt/util/AgoApiEx:1.0");
                    out.write_value(ex);
                }
                    break;
                }
                case 5: // _get_csiv2RealmMap
                {
                    Map result = target.getCsiv2RealmMap();
                    out = (org.omg.CORBA_2_3.portable.OutputStream) reply.createReply();
                    // The cast needs the returned map to be Serializable; if it is not, the
                    // ClassCastException comes back to the client as UnknownException.
                    out.write_value((Serializable)result,
                                    ( mapClass == null )?
                                      mapClass = classForName("java.util.Map") :
                                      mapClass);
                    break;
                }
            }
        }
        catch (org.omg.CORBA.SystemException ex)
        {
            // CORBA system exceptions, BAD_OPERATION included, go back to the ORB as they are. Any
            // other throwable, such as a RemoteException or a runtime error from the target, is
            // wrapped in UnknownException.
            throw ex;
        }
        catch (Throwable ex)
        {
            throw new org.omg.CORBA.portable.UnknownException(ex);
        }
        return out;
    }

  /**
   * Local callers reach the target through these methods directly, without marshalling.
   */
  public String getNamespaceURL() throws java.rmi.RemoteException
  {
    return target.getNamespaceURL(); 
  }

  public AgiRemoteSession getSession(AgoUserLoginInfo loginInfo, Locale locale) throws com.syrorio.rt.util.AgoApiException, java.rmi.RemoteException
  {
    return target.getSession( loginInfo, locale);
  }

  public AgVersionNumber versionCheck(AgVersionNumber verNo) throws com.syrorio.rt.util.AgoVersionUnsupportedException, java.rmi.RemoteException
  {
    return target.versionCheck( verNo);
  }

  public AgiRemoteSession getAnonymousSession(Locale locale) throws com.syrorio.rt.util.AgoApiException, java.rmi.RemoteException
  {
    return target.getAnonymousSession( locale);
  }

  public boolean verifyClientCredentials(String userId, String password, Locale locale) throws com.syrorio.rt.util.AgoApiException, java.rmi.RemoteException
  {
    return target.verifyClientCredentials( userId, password, locale);
  }

  public java.util.Map getCsiv2RealmMap() throws java.rmi.RemoteException
  {
  return target.getCsiv2RealmMap();
  }

  public String[] _all_interfaces( POA poa, byte[] objectId )
  {
    return typeIds;
  }

  /**
   * Turns a missing class into NoClassDefFoundError, so callers need no checked-exception
   * handling; inside _invoke that error is wrapped in UnknownException.
   */
  static Class
classForName( String name )
  {
    try  {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Lazily filled caches of classForName results, shared by all instances and written without
   * locking.
   */
  static Class stringClass;

  static Class userLoginInfoClass;

  static Class localeClass;

  static Class versionNumberClass;

  static Class mapClass;

}
