package com.syrorio.srv.busobj;

import com.syrorio.rt.toolkit.AgiClassLoader;

import java.io.FileDescriptor;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.security.AllPermission;

/**
 * Security manager that skips the default checks when no custom class loader
 * is on the stack or when the current class loader is an AgiClassLoader.
 */
public class AgoSecurityManager extends SecurityManager
{

  /**
   * Is Access allowed in current class loader.
   * Access is granted if no class loader is on the stack, or if the current
   * class loader is deeper than the given walk and is an AgiClassLoader.
   */
  boolean accessAllowed(int walk)
  {
    // classLoaderDepth returns -1 when no frame on the stack comes from a non-system class loader.
    int cl_depth = classLoaderDepth();
    if ( cl_depth < 0 ) return true;

    // The loader's frame must lie below the walk frames of this manager. For example, walk 2
    // requires a depth of at least 4.
    if ( cl_depth > walk+1  )
    {
      try
      {
        // The cast is the type test. A ClassCastException falls through to return false.
        ClassLoader l = currentClassLoader();
        //a loader that is not an AgiClassLoader is denied
        AgiClassLoader acl = (AgiClassLoader)l;
        return true;
      }
      catch( ClassCastException cce){ }
    }
    return false;
  }

  /**
   * The depth, counted from the caller, of the latest frame whose class comes from a class loader
   * that is neither the system class loader nor one of its ancestors; -1 when there is none.
   */
  private int classLoaderDepth()
  {
    Class[] ctx = getClassContext();
    for (int i = 1; i < ctx.length; i++)
      if (isNonSystem(ctx[i].getClassLoader()))
        return i - 1;
    return -1;
  }

  /** The class loader of the frame that classLoaderDepth finds, null when there is none. */
  private ClassLoader currentClassLoader()
  {
    Class[] ctx = getClassContext();
    for (int i = 1; i < ctx.length; i++)
      if (isNonSystem(ctx[i].getClassLoader()))
        return ctx[i].getClassLoader();
    return null;
  }

  private static boolean isNonSystem(ClassLoader l)
  {
    if (l == null)
      return false;
    for (ClassLoader s = ClassLoader.getSystemClassLoader(); s != null; s = s.getParent())
      if (s == l)
        return false;
    return true;
  }

  public void checkAccept(String host, int port)
  {
    // Each check runs the default SecurityManager check, which may throw SecurityException, only
    // when accessAllowed is false.
    if ( ! accessAllowed(2) ) super.checkAccept(host,port);
  }
  public void checkAccess(Thread t)
  {
    if ( ! accessAllowed(3) ) super.checkAccess(t);
  }
  public void checkAccess(ThreadGroup g) {
    if ( ! accessAllowed(3) ) super.checkAccess(g);
  }
  public void checkAwtEventQueueAccess()
  {
    if ( ! accessAllowed(2) ) checkPermission(new AllPermission());
  }
  public void checkConnect(String host, int port)
  {
    if ( ! accessAllowed(2) ) super.checkConnect(host,port);
  }
  public void checkConnect(String host, int port, Object context)
  {
    if ( ! accessAllowed(2) ) super.checkConnect(host,port,context);
  }
  public void checkCreateClassLoader()
  {
    if ( ! accessAllowed(2) ) super.checkCreateClassLoader();
  }
  public void checkDelete(String file)
  {
    if ( ! accessAllowed(2) ) super.checkDelete(file);
  }
  public void checkExec(String cmd)
  {
    if ( ! accessAllowed(2) ) super.checkExec(cmd);
  }
  public void checkExit(int status)
  {
    if ( ! accessAllowed(2) ) super.checkExit(status);
  }
  public void checkLink(String lib)
  {
    if ( ! accessAllowed(2) ) super.checkLink(lib);
  }
  public void checkListen(int port)
  {
    if ( ! accessAllowed(2) )  super.checkListen(port);
  }
  public void checkMemberAccess(Class clazz, int which)
  {
    if ( ! accessAllowed(3) ) if (which != Member.PUBLIC) checkPermission(new RuntimePermission("accessDeclaredMembers"));
  }
  public void checkMulticast(InetAddress a, byte ttl)
  {
    if ( ! accessAllowed(2) ) super.checkMulticast(a,ttl);
  }
  public void checkPackageAccess(String pkg)
  {
    if ( ! accessAllowed(2) ) super.checkPackageAccess(pkg);
  }
  public void checkPackageDefinition(String pkg)  {
    if ( ! accessAllowed(2) ) super.checkPackageDefinition(pkg);
  }
  public void checkPrintJobAccess()
  {
    if ( ! accessAllowed(2) ) super.checkPrintJobAccess();
  }
  public void checkPropertiesAccess()
  {
    if ( ! accessAllowed(2) ) super.checkPropertiesAccess();
  }
  public void checkPropertyAccess(String key)
  {
    if ( ! accessAllowed(2) ) super.checkPropertyAccess(key);
  }

  public void checkRead(FileDescriptor fd)
  {
    if ( ! accessAllowed(2) ) super.checkRead(fd);
  }
  public void checkRead(String file)
  {
    if ( ! accessAllowed(2) ) super.checkRead(file);
  }
  public void checkRead(String file, Object context)
  {
    if ( ! accessAllowed(2) ) super.checkRead(file,context);
  }

  public void checkSecurityAccess(String target)
  {
    if ( ! accessAllowed(2) ) super.checkSecurityAccess(target);
  }
  public void checkSetFactory()
  {
    if ( ! accessAllowed(2) ) super.checkSetFactory();
  }
  public void checkSystemClipboardAccess()
  {
    if ( ! accessAllowed(2) ) checkPermission(new AllPermission());
  }
  public boolean checkTopLevelWindow(Object window)
  {
    // Returns true without consulting the default check when access is allowed.
    if ( accessAllowed(3) ) return true;
    try
    {
      checkPermission(new AllPermission());
      return true;
    }
    catch (SecurityException e)
    {
      return false;
    }
  }
  public void checkWrite(FileDescriptor fd)
  {
    if ( ! accessAllowed(2) ) super.checkWrite(fd);
  }
  public void checkWrite(String file)
  {
    if ( ! accessAllowed(2) ) super.checkWrite(file);
  }
}
