/*
 * Describes one column of an indexed table. The constructor maps the SQL type name to a
 * java.sql.Types code through SQLInfo and derives a maximum text length when no width is given. It
 * also classifies the column as blob, clob or long char from its type and control value.
 * FullTextSearch builds these for both text and key columns, and package fields and getters expose
 * them.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.rts.rtsutil.SQLInfo;

import java.sql.Types;

public class FullTextSearchColumn
{
   String name;
   String dbname;
   int type;
   Integer width;
   int maxlen;
   int cntrl;
   boolean isblob;
   boolean isclob;
   boolean islongchar;

   FullTextSearchColumn(String name, String dbname, String stype, Object cntrl,
                        Integer width)
   {
      this.name=name;
      this.dbname=dbname;
      this.type=typeOf(stype);
      this.width=width;
      // A null width becomes -1 and is then replaced by a type default: 20 for BIT to SMALLINT, 40
      // for the other numeric types, 80 for dates and times. Other types keep -1.
      maxlen=(width==null)?-1:width.intValue();
      if (maxlen==-1)
      {
         switch (type)
         {
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
               maxlen=20;
               break;
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
               maxlen=40;
               break;
            case Types.NUMERIC:
            case Types.DECIMAL:
               maxlen=40;
               break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
               maxlen=80;
               break;
            default:
               break;
         }
      }
      // A missing or non-Integer control is stored as -1.
      if ((cntrl!=null)&&(cntrl instanceof Integer))
         this.cntrl=((Integer)cntrl).intValue();
      else
         this.cntrl=-1;


      isblob=false;
      islongchar=false;
      isclob=false;
      // Long text and CLOB columns count as blobs only when their control is 3 or 4; binary and
      // BLOB types always do.
      if (type==Types.LONGVARCHAR)
      {
         if ((this.cntrl==4)||(this.cntrl==3))
            isblob=true;
         islongchar=true;
      }
      else if (type==Types.CLOB)
      {
         if ((this.cntrl==4)||(this.cntrl==3))
            isblob=true;
         isclob=true;
      }
      else if ((type==Types.BINARY)||
               (type==Types.LONGVARBINARY)||
               (type==Types.VARBINARY))
      {
         isblob=true;
      }
      else if (type==Types.BLOB)
      {
         isblob=true;
      }
   }

   public String getName()
   {
      return name;
   }

   public int getType()
   {
      return type;
   }

   public String getTypeString()
   {
      return SQLInfo.getSQLTypeString(type);
   }
   public Integer getWidth()
   {
      return width;
   }

   public boolean isBlob()
   {
      return isblob;
   }

   public boolean isClob()
   {
      return isclob;
   }

   public boolean isLongChar()
   {
      return islongchar;
   }

   /**
    * Only CHAR and VARCHAR columns report a declared width.
    */
   public boolean hasWidth()
   {
      return (type == Types.CHAR) || (type == Types.VARCHAR);
   }

   int typeOf(String s)
   {
      //
      // use SQLInfo to convert from SQL type names to java sql types.
      //
         return SQLInfo.getJavaSQLTypeFromSQLString(s);
   }

}
