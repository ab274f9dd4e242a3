package com.syrorio.srv.resources;

/**
 * Interface for objects that act as proxies to other resources.
 * It gives its implementors a simple way to obtain the shadowed resource,
 * and get/set access to attributes and values on that shadowed resource.
 * <ul>
 * <li> definesTargetAttribute methods tell whether the target defines the attribute.
 * <li> The getTargetValue and setTargetValue() methods provide access to
 * attribute values of the target.
 * <li> The getTargetAttributes() method returns the attributes of the
 * shadowed resource.
 * <li> The getTargetResource() method returns the target/shadowed resource.
 * </ul>
 */
public interface ResourceShadower
{
    /**
     * The shadowed resource that the other methods read and write through.
     */
    Resource      getTargetResource();
    Attribute[]   getTargetAttributes();
    Object        getTargetValue(int inID, Object defaultValue);
    Object        getTargetValue(String  inName, Object defaultValue);
    void          setTargetValue(int inID, Object inValue);
    void          setTargetValue(String inName, Object inValue);
    /**
     * Each operation exists in two forms: by registered attribute index and by attribute name.
     */
    boolean       definesTargetAttribute(int inID);
    boolean       definesTargetAttribute(String inName);
};
