package com.syrorio.srv.ejb;

import java.io.PrintStream;

/**
 * What the container knows of one deployed EJB 1.1 bean: the jar it came from,
 * its names, its home interface and the cipher suites its POA requires (null for
 * none declared).
 */
public class AgoEJBBeanInfo
{
	private String m_jarFileName;
	private String m_beanName;
	private String m_jndiName;
	private String m_homeInterfaceName;
	private int[]  m_cipherSuites;

	public AgoEJBBeanInfo(String jarFileName, String beanName, String jndiName,
		String homeInterfaceName, int[] cipherSuites)
	{
		m_jarFileName = jarFileName;
		m_beanName = beanName;
		m_jndiName = jndiName;
		m_homeInterfaceName = homeInterfaceName;
		m_cipherSuites = cipherSuites;
	}

	public String getJarFileName()		{ return m_jarFileName; }
	public String getBeanName()			{ return m_beanName; }
	public String getJNDIName()			{ return m_jndiName; }
	public String getHomeInterfaceName()	{ return m_homeInterfaceName; }
	public int[]  getCipherSuites()		{ return m_cipherSuites; }

	/**
	 * Prints the bean's description, indented by the given number of spaces.
	 */
	public void dump(PrintStream out, int indent)
	{
		StringBuffer pad = new StringBuffer();
		for (int i = 0; i < indent && i < 40; i++)
			pad.append(' ');
		out.println(pad + "EJB " + m_beanName + " (jar " + m_jarFileName + ")");
		out.println(pad + "  JNDI name: " + m_jndiName);
		out.println(pad + "  home interface: " + m_homeInterfaceName);
		if (null != m_cipherSuites) {
			out.print(pad + "  cipher suites:");
			for (int i = 0; i < m_cipherSuites.length; i++)
				out.print(" " + m_cipherSuites[i]);
			out.println();
		}
	}
}
