package com.syrorio.rt.util;

/**
 * The version of the deployer that deployed an archive (WAR, EJB jar, EAR), as its deployment
 * metadata records it. Archives deployed before deployments carried a version have none.
 */
public class DeploymentVersion
{
    /** The metadata property that holds the version. */
    public static final String PROPERTY = "DeploymentVersion";

    /** The recorded version, or null when the archive has none. */
    public static String getDeploymentVersion(AgMetaData meta)
    {
        return (meta == null) ? null : meta.getStringValue(PROPERTY, null);
    }
}
