/*
 * Each test opens an unnamed in-memory H2 database with invoice, item and address tables, plus
 * invoice_-prefixed copies of item and address. The tests persist documents into these tables and
 * compare the stored rows as text built by rows(). keys() builds the key list that persist takes:
 * one map naming invoice_id with a null value.
 */
package JavaAPI.XMLable;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XMLablePersistTest
{
  /**
   * The customer value contains an apostrophe that must be stored unchanged, two item elements
   * must become two rows, and address is a nested child.
   */
  private static final String INVOICE = "<invoice><invoice_id>7</invoice_id><customer>O'Brien</customer>"
      + "<item><sku>A1</sku><qty>2</qty></item><item><sku>B2</sku><qty>1</qty></item>"
      + "<address><city>Cork</city></address></invoice>";

  private Connection conn;

  @Before
  public void openDatabase() throws Exception
  {
    // An H2 URL with no database name gives this connection a private database, so each test
    // starts from empty tables.
    conn = DriverManager.getConnection("jdbc:h2:mem:");
    Statement stmt = conn.createStatement();
    for(String prefix : new String[] {"", "invoice_"})
    {
      stmt.execute("create table " + prefix + "item(invoice_id varchar(10), item_id varchar(10), sku varchar(10), qty varchar(10))");
      stmt.execute("create table " + prefix + "address(invoice_id varchar(10), city varchar(20))");
    }
    // INVOICE has no note element, so its row stores null in note, while the second document's
    // empty <note/> is stored as an empty string; this gives "7,O'Brien,null;8,null,;".
    stmt.execute("create table invoice(invoice_id varchar(10), customer varchar(20), note varchar(10))");
    stmt.close();
  }

  @After
  public void closeDatabase() throws Exception
  {
    conn.close();
  }

  private static Vector keys()
  {
    Map keyMap = new HashMap();
    keyMap.put("invoice_id", null);
    Vector keys = new Vector();
    keys.add(keyMap);
    return keys;
  }

  private String rows(String sql) throws Exception
  {
    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery(sql);
    StringBuffer sb = new StringBuffer();
    while(rs.next())
    {
      for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
      {
        // Columns are joined with "," and every row ends with ";"; a SQL null is appended as the
        // text "null".
        sb.append(rs.getString(i) + (i < rs.getMetaData().getColumnCount() ? "," : ";"));
      }
    }
    stmt.close();
    return sb.toString();
  }

  @Test
  public void persistsIntoTables() throws Exception
  {
    Vector keys = keys();
    assertTrue(new XMLable(INVOICE).persist(conn, keys));
    // persist writes the document's invoice_id into the map that arrived with a null value.
    assertEquals("7", ((Map)keys.get(0)).get("invoice_id"));
    // A new key list is used because the first map now holds "7".
    assertTrue(new XMLable("<invoice><invoice_id>8</invoice_id><note/></invoice>").persist(conn, keys()));
    assertEquals("7,O'Brien,null;8,null,;", rows("select * from invoice order by invoice_id"));
    // Each item row gets the parent's invoice_id and an item_id of 1, 2 in document order.
    assertEquals("7,1,A1,2;7,2,B2,1;", rows("select * from item order by item_id"));
    assertEquals("7,Cork;", rows("select * from address"));
  }

  @Test
  public void persistsIntoParentChildTables() throws Exception
  {
    // With true, child elements go into tables named parent_child, here invoice_item and
    // invoice_address, and the plain item table stays empty.
    assertTrue(new XMLable(INVOICE).persist(conn, keys(), true));
    assertEquals("7,1,A1,2;7,2,B2,1;", rows("select * from invoice_item order by item_id"));
    assertEquals("7,Cork;", rows("select * from invoice_address"));
    assertEquals("", rows("select * from item"));
  }

  @Test
  public void unPersistReadsDocumentBack() throws Exception
  {
    new XMLable(INVOICE).persist(conn, keys());
    XMLableStructure invoice = new XMLableStructure("invoice");
    invoice.add(new XMLableStructure("customer"));
    XMLableStructure item = new XMLableStructure("item");
    item.add(new XMLableStructure("sku"));
    item.add(new XMLableStructure("qty"));
    XMLableStructure address = new XMLableStructure("address");
    address.add(new XMLableStructure("city"));
    // Address is placed under item although the document has it under invoice; the test expects
    // the second item to read the Cork row, which is keyed only by invoice_id.
    item.add(address);
    invoice.add(item);
    Map pKeys = new HashMap();
    // Supplying "7" selects the invoice that was just persisted.
    pKeys.put("invoice_id", "7");

    XMLable back = XMLable.unPersist(conn, invoice, pKeys);
    assertEquals("O'Brien", back.getField("customer"));
    Vector items = back.getByTagName("item");
    assertEquals(2, items.size());
    assertEquals("B2", ((XMLable)items.get(1)).getField("sku"));
    assertEquals("Cork", ((XMLable)items.get(1)).getFirstByTagName("address").getField("city"));
  }
}
