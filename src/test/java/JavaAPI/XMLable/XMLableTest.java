/*
 * Tests XMLable on its own, without a database. They cover parsing from strings and streams,
 * attribute errors and their messages, and indented output with configurable indent and newline
 * strings. They also cover building and editing trees, deep copy, and validation messages.
 * assertFails checks both that parsing throws and the exact message.
 */
package JavaAPI.XMLable;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class XMLableTest
{
  private static void assertFails(String xml, String message)
  {
    try
    {
      new XMLable(xml);
      // fail throws AssertionError, which is not an Exception, so it escapes the catch below and
      // fails the test instead of being compared as a message.
      fail("parsed: " + xml);
    }
    catch(Exception e)
    {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void parsesFromString() throws Exception
  {
    XMLable x = new XMLable("<?xml version=\"1.0\"?>\n<a>\n  <b>1</b>\n  <c id=\"9\"><d>two words</d></c>\n  <e/>\n</a>");
    assertEquals("a", x.getElementName());
    // The declaration and the whitespace between tags are not children; a holds b, c and e, so the
    // length is 3.
    assertEquals(3, x.getChildren().length);
    assertEquals("1", x.getField("b"));
    assertEquals("9", x.getFirstByTagName("c").getAttribute("id"));
    assertEquals("two words", x.getFirstByTagName("c").getField("d"));
    assertEquals(XMLable.EMPTY, x.getFirstByTagName("e").getXMLableType());

    assertFails("just text", "Bad root element!");
    // The closing </a> tag is missing.
    assertFails("<a><b>1</b>", "Malformed XML");
  }

  @Test
  public void readsAttributes() throws Exception
  {
    XMLable order = new XMLable("<order id=\"7\" kind=\"web\"><customer>Bob</customer></order>");
    assertEquals("7", order.getAttribute("id"));
    assertEquals("web", order.getAttribute("kind"));
    assertEquals("Bob", order.getField("customer"));

    assertFails("<a x=\"1\" x=\"2\"><b>1</b></a>", "Duplicate attribute 'x' found");
    assertFails("<a x=\"1\" junk><b>1</b></a>", "Extra characters(s) found in attributes!");
  }

  @Test
  public void readsStreamPieceByPiece() throws Exception
  {
    XMLable reader = new XMLable(new ByteArrayInputStream("<?xml version=\"1.0\"?>\n<list><x>1</x><x>2</x></list>".getBytes()));
    // Reads past the XML declaration to the root's start tag, from which getTagName takes "list".
    String name = XMLable.getTagName(reader.readSkippingPrologueXMLToken());
    assertEquals("list", name);
    Vector data = new Vector();
    // Each call returns the next child of the named element, and null when none remains, which
    // ends the loop after "1" and "2".
    for(XMLable child = reader.readXMLChild(name); child != null; child = reader.readXMLChild(name))
    {
      data.add(child.getSimpleElementData());
    }
    assertEquals("[1, 2]", data.toString());
  }

  @Test
  public void writesXml() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XMLable("<a><b>1</b><e/></a>").doXml(out);
    // Default output starts with a UTF-8 declaration, indents two spaces per level, and ends every
    // line, including the last, with "\n".
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a>\n  <b>1</b>\n  <e/>\n</a>\n", out.toString());

    XMLable request = new XMLable("<request><id>1</id></request>");
    request.reTry = true;
    // Setting reTry makes the output gain a retry element just before the closing tag.
    assertTrue(request.toString().endsWith("<retry>true</retry></request>\n"));

    // Indent and newline strings are static, so they are restored in the finally block to keep
    // other tests on the default output.
    XMLable.setIndentChar("\t");
    XMLable.setNewLineChar("\r\n");
    try
    {
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<a>\r\n\t<b>1</b>\r\n\t<c>\r\n\t\t<d>2</d>\r\n\t</c>\r\n</a>\r\n",
          new XMLable("<a><b>1</b><c><d>2</d></c></a>").toString());
    }
    finally
    {
      XMLable.setIndentChar("  ");
      XMLable.setNewLineChar("\n");
    }
  }

  @Test
  public void buildsEditsAndQueriesTree()
  {
    XMLable root = new XMLable("root", XMLable.CONTAINER);
    XMLable b = XMLable.makeSimpleElement("b", "1");
    XMLable a = XMLable.makeSimpleElement("a", "0");
    root.addChild(b);
    // Inserting at index 0 puts a in front, so b moves from 0 to 1.
    root.addChild(0, a);
    root.addChild(XMLable.makeSimpleElement("b", "2"));
    Map attributes = new HashMap();
    attributes.put("k", "v");
    root.addChild(new XMLable("e", attributes, XMLable.EMPTY));

    assertEquals(0, root.indexOf(a));
    assertEquals(1, root.indexOf(b));
    // The search starts at index 2, past b at index 1, so it finds nothing and returns -1.
    assertEquals(-1, root.indexOf(b, 2));
    assertEquals(2, root.getByTagName("b").size());
    assertEquals("v", root.getFirstByTagName("e").getAttribute("k"));
    assertTrue(b.isSimple());
    assertFalse(root.isSimple());

    // getField on root then sees "one", because root holds b itself.
    b.setSimpleElementData("one");
    assertEquals("one", root.getField("b"));
    Iterator it = root.iterator("b");
    it.next();
    assertEquals("2", ((XMLable)it.next()).getSimpleElementData());

    assertTrue(root.removeChild(b));
    assertNull(b.getParent());
    assertEquals("2", root.getField("b"));
    assertSame(a, root.removeChild(0));
    // getByTagName returns null, not an empty Vector, when nothing matches, while getField returns
    // "".
    assertNull(root.getByTagName("a"));
    assertEquals("", root.getField("a"));
  }

  @Test
  public void copyIsDeep() throws Exception
  {
    XMLable original = new XMLable("<a k=\"v\"><b>1</b></a>");
    String before = original.toString();
    // Changes to the copy's child data, child list and attribute map must leave the original's
    // text unchanged.
    XMLable copy = new XMLable(original);
    copy.getFirstByTagName("b").setSimpleElementData("2");
    copy.addChild(XMLable.makeSimpleElement("c", "3"));
    copy.getAttributes().put("k", "w");
    assertEquals(before, original.toString());
    assertEquals("2", copy.getField("b"));
  }

  @Test
  public void keepsFirstValidationMessage()
  {
    XMLable x = new XMLable("a", XMLable.CONTAINER);
    x.setValidationMessage("first");
    // Once a message is set, later calls keep the first one.
    x.setValidationMessage("second");
    assertEquals("first", x.getValidationMessage());
  }
}
