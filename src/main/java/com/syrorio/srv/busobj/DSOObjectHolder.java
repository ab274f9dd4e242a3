package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;

import java.util.Enumeration;

/**
 * A customized ObjectHolder which implements the listAsMeta interface
 * based on a DSO.
 */
public class DSOObjectHolder extends ObjectHolder
{
	public DSOObjectHolder(String name)
	{
		super(name);
	}
	
	public DSOObjectHolder(String name, int rsrctype)
	{
		super(name, rsrctype);
	}
	
	// Is it assignable to an AgiDataUpdateRequestFactory
	private boolean isUpdatable(ObjectHolderEntry ohe)
	{
		return ohe.isAssignableFrom("com.syrorio.rt.util.AgiDataUpdateRequestFactory");
	}
	
	// Lists the entries, optionally only the updatable ones,
	// for a particular database reference
	public AgMetaData listAsMeta(String dbname, boolean justupdatable)
	{
		AgMetaData list = new AgMetaData();
		list.setType("List");

		ObjectHolderEntry ohe;
		// Enumerate through the objects and get the ones
		// for particular databases and maybe the updatable only ones
		Enumeration enumeration = m_objects.elements();
		while (enumeration.hasMoreElements())
		{
			ohe = (ObjectHolderEntry) enumeration.nextElement();
			if (dbname != null && !ohe.matchDatabase(dbname))
				continue;

			// defaults to true
			boolean yup = true;
			if (justupdatable)
			{
				yup = isUpdatable(ohe);
			}
			if (yup)
			{
				AgMetaData meta = new AgMetaData();
				meta.setType("AGENT");
				meta.setProperty("Name", ohe.getName());
				meta.setProperty("_DbName", ohe.getDatabase());
				list.addChild(meta);
			}
		}
		return list;
	}

	// Lists the entries with their names and read only values.
	public AgMetaData listAsMeta(String dbname)
	{
		AgMetaData list = new AgMetaData();
		list.setType("List");

		ObjectHolderEntry ohe;
		// Enumerate through the objects and get the ones
		// for particular databases
		Enumeration enumeration = m_objects.elements();
		while (enumeration.hasMoreElements())
		{
			ohe = (ObjectHolderEntry) enumeration.nextElement();
			if (dbname != null && !ohe.matchDatabase(dbname))
				continue;

			AgMetaData meta = new AgMetaData();
			meta.setType("AGENT");
			meta.setProperty("Name", ohe.getName());
			meta.setProperty("_DbName", ohe.getDatabase());
			meta.setValue("ReadOnly", !isUpdatable(ohe));
			list.addChild(meta);
		}
		return list;
	}
}
