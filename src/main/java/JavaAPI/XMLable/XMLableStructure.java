/*
 * A tree of table and column names that tells XMLable.unPersist what to select and how to nest the
 * rows it reads.
 */
package JavaAPI.XMLable;

import java.util.Vector;

/**
 * Describes a table that XMLable.unPersist reads: its name, and as elements
 * its sub-structures, each a plain column or a sub-table with its own select.
 */
public class XMLableStructure extends Vector
{
  private String name = null;

  public XMLableStructure(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /**
   * An added sub-structure turns a column into a sub-table.
   */
  public boolean isSimple()
  {
    return size() == 0;
  }
}
