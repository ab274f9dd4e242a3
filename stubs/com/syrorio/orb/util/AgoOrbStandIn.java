/*
 * Stand-in for the ORB that the server would run (the ORB is not rebuilt here): it offers no
 * initial services and no remote calls, so EJB homes cannot be exported over IIOP; every CORBA
 * operation throws NO_IMPLEMENT. As the ORB does, it hears when a class loader is released.
 */
package com.syrorio.orb.util;

import com.syrorio.jbroker.orb.ClassLoaderListener;

class AgoOrbStandIn extends org.omg.CORBA.ORB implements ClassLoaderListener
{
    /** This ORB caches no classes, so a released loader leaves nothing behind. */
    public void releaseClassLoader(ClassLoader loader)
    {
    }

    protected void set_parameters(java.lang.String[] a0, java.util.Properties a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("set_parameters");
    }

    protected void set_parameters(java.applet.Applet a0, java.util.Properties a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("set_parameters");
    }

    public java.lang.String[] list_initial_services()
    {
        return new String[0];
    }

    public org.omg.CORBA.Object resolve_initial_references(java.lang.String a0) throws org.omg.CORBA.ORBPackage.InvalidName
    {
        throw new org.omg.CORBA.ORBPackage.InvalidName(a0);
    }

    public java.lang.String object_to_string(org.omg.CORBA.Object a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("object_to_string");
    }

    public org.omg.CORBA.Object string_to_object(java.lang.String a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("string_to_object");
    }

    public org.omg.CORBA.NVList create_list(int a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_list");
    }

    public org.omg.CORBA.NamedValue create_named_value(java.lang.String a0, org.omg.CORBA.Any a1, int a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_named_value");
    }

    public org.omg.CORBA.ExceptionList create_exception_list()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_exception_list");
    }

    public org.omg.CORBA.ContextList create_context_list()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_context_list");
    }

    public org.omg.CORBA.Context get_default_context()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_default_context");
    }

    public org.omg.CORBA.Environment create_environment()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_environment");
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_output_stream");
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("send_multiple_requests_oneway");
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("send_multiple_requests_deferred");
    }

    public boolean poll_next_response()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("poll_next_response");
    }

    public org.omg.CORBA.Request get_next_response() throws org.omg.CORBA.WrongTransaction
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_next_response");
    }

    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("get_primitive_tc");
    }

    public org.omg.CORBA.TypeCode create_struct_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.StructMember[] a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_struct_tc");
    }

    public org.omg.CORBA.TypeCode create_union_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.TypeCode a2, org.omg.CORBA.UnionMember[] a3)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_union_tc");
    }

    public org.omg.CORBA.TypeCode create_enum_tc(java.lang.String a0, java.lang.String a1, java.lang.String[] a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_enum_tc");
    }

    public org.omg.CORBA.TypeCode create_alias_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.TypeCode a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_alias_tc");
    }

    public org.omg.CORBA.TypeCode create_exception_tc(java.lang.String a0, java.lang.String a1, org.omg.CORBA.StructMember[] a2)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_exception_tc");
    }

    public org.omg.CORBA.TypeCode create_interface_tc(java.lang.String a0, java.lang.String a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_interface_tc");
    }

    public org.omg.CORBA.TypeCode create_string_tc(int a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_string_tc");
    }

    public org.omg.CORBA.TypeCode create_wstring_tc(int a0)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_wstring_tc");
    }

    public org.omg.CORBA.TypeCode create_sequence_tc(int a0, org.omg.CORBA.TypeCode a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_sequence_tc");
    }

    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int a0, int a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_recursive_sequence_tc");
    }

    public org.omg.CORBA.TypeCode create_array_tc(int a0, org.omg.CORBA.TypeCode a1)
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_array_tc");
    }

    public org.omg.CORBA.Any create_any()
    {
        throw new org.omg.CORBA.NO_IMPLEMENT("create_any");
    }
}
