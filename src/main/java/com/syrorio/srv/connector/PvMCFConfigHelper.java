package com.syrorio.srv.connector;

import com.syrorio.srv.rm.AgLogger;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Passes configuration properties to a bean (a ManagedConnectionFactory or a
 * JDBC data source) through its setters: property "serverName" calls
 * setServerName, with the value converted to the setter's parameter type.
 */
public class PvMCFConfigHelper {

	/**
	 * Sets every property on the bean; a property that cannot be set is logged
	 * and skipped.
	 */
	public static void configure(Object bean, Properties props, AgLogger logger) {
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			try {
				setProperty(bean, name, props.getProperty(name));
			} catch (Exception ex) {
				logger.log(AgLogger.LOGGING_LOW, new StringBuffer().append("(exception) setting property ").append(name)
						.append(", description: ").append(ex.getMessage()).toString());
			}
		}
	}

	/**
	 * Calls the bean's one-argument setter for the property.
	 *
	 * @exception NoSuchMethodException when the bean has no setter of a
	 * convertible type for the property.
	 */
	public static void setProperty(Object bean, String name, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method[] methods = bean.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (!methods[i].getName().equals(setter) || methods[i].getParameterTypes().length != 1)
				continue;
			Object arg = convert(methods[i].getParameterTypes()[0], value);
			if (null != arg) {
				methods[i].invoke(bean, new Object[] { arg });
				return;
			}
		}
		throw new NoSuchMethodException(bean.getClass().getName() + "." + setter);
	}

	private static Object convert(Class type, String value) {
		if (type == String.class || type == Object.class)
			return value;
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value.trim());
		if (type == long.class || type == Long.class)
			return Long.valueOf(value.trim());
		if (type == short.class || type == Short.class)
			return Short.valueOf(value.trim());
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value.trim());
		if (type == char.class || type == Character.class)
			return value.length() > 0 ? Character.valueOf(value.charAt(0)) : null;
		return null;
	}
}
