/*
 * Creates two in-memory H2 tables, parses the invoice file named by the first argument, prints it
 * and persists it. It then builds an XMLableStructure of invoice with customer, and item with sku
 * and qty, and reads the invoice back through unPersist and prints it. The same keyMap is used for
 * both calls, so the read-back is limited to whatever key persist left in that map.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import JavaAPI.XMLable.XMLable;
import JavaAPI.XMLable.XMLableStructure;

/**
 * The README's example: the caller's part. Parses the invoice file named on the command line,
 * stores it in an H2 in-memory database and reads it back.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // A named in-memory H2 database lives only while a connection to it is open, so closing conn
    // at the end discards the tables.
    Connection conn = DriverManager.getConnection("jdbc:h2:mem:example");
    Statement stmt = conn.createStatement();
    stmt.execute("create table invoice(invoice_id varchar(10), customer varchar(40))");
    stmt.execute("create table item(invoice_id varchar(10), item_id varchar(10), sku varchar(10), qty varchar(10))");
    stmt.close();

    XMLable invoice = new XMLable(Files.readString(Path.of(args[0])));
    System.out.print(invoice);

    Map keyMap = new HashMap();
    // A null value asks persist to fill in invoice_id; the persist test expects it to hold the
    // document's value afterwards, for example "7".
    keyMap.put("invoice_id", null);
    Vector keys = new Vector();
    keys.add(keyMap);
    invoice.persist(conn, keys);

    XMLableStructure structure = new XMLableStructure("invoice");
    structure.add(new XMLableStructure("customer"));
    XMLableStructure item = new XMLableStructure("item");
    item.add(new XMLableStructure("sku"));
    item.add(new XMLableStructure("qty"));
    structure.add(item);
    System.out.print(XMLable.unPersist(conn, structure, keyMap));
    conn.close();
  }
}
