package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resources.AttributeHolder;
import com.syrorio.srv.resources.AttributeRegistry;
import com.syrorio.srv.resources.StringAttribute;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * A system database for the catalog tools: the tables of conf/dbboot/masterschema.meta, made by
 * PvDatabase, its own AgInfo entry (InfoHelper, credentials in the registry of the current
 * application root) and resources whose attributes are a Root holder.
 */
public class SystemDb {
  public static final String SCHEMA = "conf/dbboot/masterschema.meta";

  /** The stored attributes of the test resources: the name they are known by. */
  public static class Root extends AttributeHolder {
    static {
      AttributeRegistry.registerAttribute(Root.class, new StringAttribute("identifier", null, 0));
      AttributeRegistry.registerAttribute(Root.class, new StringAttribute("child-webbase-name", null, 0));
    }
  }

  public static AgConnection open(String db) throws Exception {
    AgDBMSPlatformMgr.initialize(ToolTestDb.PLATFORMS);
    return AgConnectionFactory.create(dbEnv.create(db, ToolTestDb.USER, ToolTestDb.PASSWORD, ToolTestDb.LDS_KEY, ToolTestDb.URL + db, null, null), false);
  }

  /** Makes db afresh with its AgInfo entry and a root resource named after it; the root's SID. */
  public static int make(String db) throws Exception {
    ToolTestDb.create(db);
    AgConnection c = open(db);
    PvDatabase.createTablesFromFile(c, SCHEMA, null);
    AgMetaData schema = MetaDataParser.fromFile(SCHEMA);
    schema.setProperty("Name", db);
    InfoHelper.insert(c, db, null, UUID.generate(), "system database", ToolTestDb.URL + db, null, ToolTestDb.LDS_KEY, null, null, 1, 1, 2,
        "4.0", schema, ToolTestDb.USER, ToolTestDb.PASSWORD);
    c.close();
    int root = addResource(db, db, 0, null);
    try (Connection j = ToolTestDb.connect(db); Statement s = j.createStatement()) {
      s.executeUpdate("UPDATE AgResources SET Parent_SID=Resource_SID WHERE Resource_SID=" + root);
    }
    return root;
  }

  /** Adds a resource under parent (0 for a new root); its SID. */
  public static int addResource(String db, String name, int parent, String childWebbase) throws Exception {
    Root r = new Root();
    r.initialize((Object[]) null);
    r.setValue("identifier", name);
    if (childWebbase != null)
      r.setValue("child-webbase-name", childWebbase);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    r.pickle(d);
    d.flush();
    try (Connection j = ToolTestDb.connect(db);
        PreparedStatement s = j.prepareStatement("INSERT INTO AgResources (Parent_SID, Resource_Name, Resource_UUID, Attributes) VALUES (?, ?, ?, ?)",
            Statement.RETURN_GENERATED_KEYS)) {
      s.setInt(1, parent);
      s.setString(2, name);
      s.setString(3, UUID.generate().toString());
      s.setBytes(4, b.toByteArray());
      s.executeUpdate();
      java.sql.ResultSet k = s.getGeneratedKeys();
      k.next();
      return k.getInt(1);
    }
  }
}
