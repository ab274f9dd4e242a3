package com.syrorio.rts.expreval;

import com.syrorio.rt.util.UUID;

/**
 * Supplies the values an expression reads while it is evaluated: column data by column id, and
 * the current user and the groups for the user and group functions.
 */
public interface GetData
{
    /** The data of the column with the given id. */
    public Object getData(int colid);

    /** The id of the current user. */
    public UUID getUserID();

    /** The id of the named user. */
    public UUID getUserID(String userName);

    /** The qualified name of the current user. */
    public String getUserName();

    /** The id of the named group. */
    public UUID getGroupID(String groupName);

    /** The name of the group with the given id. */
    public String getGroupName(UUID uuid);

    /** The qualified names of the users in the named group. */
    public String[] getGroupUsers(String groupName);
}
