/*
 * Holds an XML element tree in memory and reads it from a stream or string using regular
 * expressions. It writes the tree back as indented XML and maps it to and from database tables.
 * Parsing pulls one token at a time from a byte buffer that is refilled from the input stream,
 * then recurses through readXMLChildren until each element's matching end tag. Containers keep
 * their children both in order and grouped by element name for tag lookups. persist walks the tree
 * inserting one row per complex element and passes key values down through a shared keys map.
 * unPersist builds an XML string from query results and parses it back into a tree.
 */
package JavaAPI.XMLable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * A node is one of three kinds, chosen by type: CONTAINER with element, attributes and children;
 * EMPTY with element and attributes only; PCDATA with text only. Fields a kind does not use stay
 * null.
 */
public class XMLable {


/**
 * Type codes stored in type and passed to initXMLable; any value other than the first three makes
 * initXMLable print an error and leave the node uninitialised.
 */
public static final int CONTAINER = 0;
public static final int  PCDATA   = 1;
public static final int  EMPTY    = 2;
public static final int  ATTRIBUTE = 3;
public static final int ANY = 47;


  /**
   * Number of bytes read from the input per call while searching for the next token.
   */
  static final int INPUT_BUFFER_SIZE = 1024;

  private static PatternCompiler compiler     = new Perl5Compiler();

  /**
   * SINGLELINE lets '.' match newlines, so prologues and attribute values may span lines.
   */
  private static int       COMPILE_OPTS     = Perl5Compiler.SINGLELINE_MASK;

  /**
   * Matches a processing instruction such as the XML declaration, with surrounding whitespace;
   * such tokens are skipped when a document is read.
   */
  private static String PROLOGUE = "\\s*<\\?\\s*[^\\s\\?]+\\s*.*?\\s*\\?>\\s*";
  /**
   * The first alternative is a bare start tag (name in group 1). The second has attributes (name
   * in group 2, attribute text in group 3) whose last character may not be '/', so a self-closing
   * tag with attributes is left for EMPTY_ELEMENT.
   */
  private static String START_ELEMENT = "\\s*<([^\\s/>]+)>\\s*|\\s*<([^\\s/>]+)\\s+(\\S[^>]+?[^/])>\\s*";

  private static String END_ELEMENT = "\\s*</([^\\s>]+)>\\s*";
  /**
   * Same group layout as START_ELEMENT, for tags ending in '/>'.
   */
  private static String EMPTY_ELEMENT = "\\s*<([^\\s/>]+)/>\\s*|\\s*<([^\\s/>]+)\\s+(\\S[^>]+?)/>\\s*";
  /**
   * Text up to the next '<'. Group 1 excludes that '<', so it stays buffered for the next token,
   * and text is only recognised once the following '<' has been read.
   */
  private static String PCDATA_PATTERN = "(\\s*[^<]+\\s*)<";

  /**
   * One name="value" pair; only double-quoted values are accepted.
   */
  private static String ATTR_PATTERN = "(\\S+?)=\"(.*?)\"";

  /**
   * Used to require whitespace between attribute pairs.
   */
  private static String LEADING_WS_PATTERN = "\\s+.*";

  /**
   * Compiled once in the static block and shared by all instances; each use creates its own
   * Perl5Matcher, since a matcher holds its last match.
   */
  protected static   Pattern prologuePattern;
  protected  static   Pattern startPattern;
  protected  static   Pattern endPattern;
  protected  static   Pattern emptyPattern;
  protected  static   Pattern pcdataPattern;
  protected  static   Pattern attributePattern;
  protected  static   Pattern leadingWsPattern;

  /**
   * Output formatting shared by every instance because the fields are static; the setters change
   * all later doXml output.
   */
  protected static String newLineChar = "\n";
  protected static String indentChar = "  ";


/**
 * When set on an element named request (in any case), doXml adds a retry element just before its
 * closing tag.
 */
public boolean reTry = false;


/**
 * Keeps only the first validation message; see setValidationMessage.
 */
private String message = null;
  
protected String pcdata = null;

protected String element = null;

private XMLable parent = null;

/**
 * Children in document order; null unless the node is a CONTAINER.
 */
protected Vector children = null;

/**
 * Maps an element name to the CONTAINER and EMPTY children with that name, in the order they were
 * added. It is created on the first such child, and a name is removed once its list empties.
 */
protected Map childrenMap = null;
private Map attributes = null;

/**
 * -1 until one of the init methods sets a type code.
 */
protected int type = -1;

/**
 * Parsing state: bytes read from input but not yet consumed as tokens sit in bout.
 */
private InputStream input = null;
private ByteArrayOutputStream bout = null;

  /**
   * If a pattern fails to compile, the message is printed and that pattern stays null.
   */
  static
  {
    try
    {
      prologuePattern = compiler.compile(PROLOGUE, COMPILE_OPTS);
      startPattern = compiler.compile(START_ELEMENT, COMPILE_OPTS);
      endPattern = compiler.compile(END_ELEMENT, COMPILE_OPTS);
      emptyPattern = compiler.compile(EMPTY_ELEMENT, COMPILE_OPTS);
      pcdataPattern = compiler.compile(PCDATA_PATTERN, COMPILE_OPTS);
      attributePattern = compiler.compile(ATTR_PATTERN, COMPILE_OPTS);
      leadingWsPattern = compiler.compile(LEADING_WS_PATTERN, COMPILE_OPTS);
    }
    catch(MalformedPatternException m)
    {
      System.err.println("Could not compile static expression: " + m.getMessage());
    }

  }




  /**
   * Leaves type at -1 and all fields null.
   */
  public XMLable()
  {
  }

  public XMLable(String value, Map attributes, int type)
  {
    initXMLable(value, attributes, type);
  }

  public XMLable(String value, int type)
  {
    this.initXMLable(value, null, type);
  }



  /**
   * Only prepares the stream and buffer; nothing is parsed until a read method is called.
   */
  public XMLable(InputStream in)
  {
    initXMLableInputStream(in);
  }


  /**
   * Deep copy: child nodes are copied recursively and attributes go into a new map.
   */
  public XMLable(XMLable copy)
  {
    initXMLableFromXMLable(copy);
  }

  /**
   * Parses a complete document. It skips prologue tokens and requires a start tag as the first
   * real token. It copies that element into this node, then reads children until the matching end
   * tag. Only the first root element is consumed.
   */
  public XMLable(String xmlString) throws Exception
  {
    initXMLableInputStream(new ByteArrayInputStream(xmlString.getBytes()));
    String token = readSkippingPrologueXMLToken();
    PatternMatcher matcher = new Perl5Matcher();

    if(! matcher.matches(token, startPattern))
    {
      throw new XMLableException("Bad root element!");
    }

    XMLable root = readXMLElement(matcher, CONTAINER);

    initXMLableFromXMLable(root);

    XMLable[] children = readXMLChildren(getElementName());

    addChildren(children);

  }

  /**
   * initXMLable applies the copy's type before the CONTAINER check, so the check sees the copied
   * type. Each child becomes a new node through the copy constructor and addChild, which sets its
   * parent to this node and registers it in childrenMap.
   */
  protected void initXMLableFromXMLable(XMLable copy)
  {

   if(copy.type == PCDATA)
    {
    initXMLable(copy.pcdata, null, PCDATA);


      return;
    }
    initXMLable(copy.getElementName(), copy.getAttributes(), copy.type);



  if(type == CONTAINER)
   {

     Iterator it = copy.children.iterator();
     while(it.hasNext())
     {
       XMLable child = (XMLable) it.next();
       XMLable copyChild = new XMLable(child);

       addChild(copyChild);
     }
     return;
   }




  }

  protected void initXMLableInputStream(InputStream in)
  {
    input = in;
    bout = new ByteArrayOutputStream();
  }

  protected void initXMLable(String nameOrData, Map attributes, int type)
  {
    switch(type)
    {
      case CONTAINER:
        initContainer(nameOrData, attributes);
        break;
      case PCDATA:
        initPcData(nameOrData);
        break;
      case EMPTY:
        initEmpty(nameOrData, attributes);
        break;
      default:
        System.err.println("Invalid XMLable type!");
    }
  }

  /**
   * Copies the entries into a new map, so later changes to the caller's map don't reach this node;
   * a null map leaves attributes null.
   */
  protected void initAttributes(Map attributes)
  {
    if(attributes != null)
    {
      this.attributes = new HashMap();
      this.attributes.putAll(attributes);
    }
  }

  protected void initContainer(String element, Map attributes)
  {
    type = CONTAINER;
    this.element = element;
    initAttributes(attributes);
    // Containers always get an empty child list; the other kinds keep children null.
    children = new Vector();
  }

  protected void initPcData(String pcdata)
  {
    type = PCDATA;
    this.pcdata = pcdata;
  }



  protected void initEmpty(String element, Map attributes)
  {
    type = EMPTY;
    this.element = element;
    initAttributes(attributes);
  }


  protected boolean isStartTag(String token)
  {
    boolean isStartTag = false;

    PatternMatcher matcher = new Perl5Matcher();

    if(matcher.matches(token, startPattern))
    {
      isStartTag = true;
    }

    return isStartTag;
  }
  public int getXMLableType()
  {
    return type;
  }

  /**
   * Tries the start, end and empty patterns in turn, and getMatch returns the last successful
   * match. The name is in group 1 for a bare tag and in group 2 for a tag with attributes; e.g. <a
   * x="1"> gives a. Returns null for text.
   */
  public static String getTagName(String token)
  {
    PatternMatcher matcher = new Perl5Matcher();
    String tagName = null;

    if(!matcher.matches(token, startPattern) &&
        !matcher.matches(token, endPattern) &&
        !matcher.matches(token, emptyPattern))
    {
      return null;
    }

    MatchResult result = matcher.getMatch();

    tagName = result.group(1);

    if(tagName == null)
    {
      tagName = result.group(2);
    }

    return tagName;
  }
  
  public static String getIndentChar() {
      
      
      return indentChar;
  }
  
  public static String getNewLineChar() {
      
      return newLineChar;
  }
  
  public static void setIndentChar(String c) {

      indentChar = c;

  }

  public static void setNewLineChar(String c) {

      newLineChar = c;

  }
  
  /**
   * Writes from indent level 0.
   */
  public void doXml(OutputStream out) throws IOException
  {
      doXml(out, 0);
  }

  /**
   * Writes this node and its subtree. A node with no parent first writes the XML declaration, so
   * only the top of a tree gets one. Each level adds one indentChar; e.g. indentNum 2 with the
   * default gives four spaces.
   */
  public void doXml(OutputStream out, int indentNum) throws IOException
  {
    if(parent == null)
    {
      out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + getNewLineChar()).getBytes());
    }


    StringBuffer indentBuffer = new StringBuffer();
    
    for(int i = 0; i < indentNum; i++) {
        indentBuffer.append(getIndentChar());
    }
    String indent = indentBuffer.toString();
    
    

    switch(type)
    {
      case CONTAINER:
        String newLineStr = "";
        String indentStr = "";

        
        //if there is only one child and it is PCDATA we don't want to break
        //the line and indent the tag on a new line.
        if(children.size() == 1 && getChild(0).getXMLableType() == PCDATA)
        {
            indentStr = "";
            newLineStr = "";
        }
        else
        {
            indentStr = indent;
            newLineStr = getNewLineChar();
        }
        
            
            

        // The open tag is always indented. With a single text child, the closing tag follows on
        // the same line with no indent, giving <a>text</a>.
        out.write((indent + "<" + element + getAttributesString() + ">" + newLineStr).getBytes());

        for(int j = 0; j < children.size(); j++)
        {
          ((XMLable)children.get(j)).doXml(out, indentNum + 1);
        }

        
        String retry = "";
        if(this.element != null && this.element.equalsIgnoreCase("request")  && reTry) {
            retry = "<retry>true</retry>";
        }

        
        
            out.write((indentStr + retry + "</" + element + ">" + getNewLineChar()).getBytes());

        break;
      case PCDATA:
          
        // Text is written exactly as stored, with no indent or newline.
        out.write(pcdata.getBytes());
        break;
      case EMPTY:
        out.write((indent + "<" + element + getAttributesString() + "/>" + getNewLineChar()).getBytes());
    }

  }

  protected void setParent(XMLable parent)
  {
    this.parent = parent;
  }

 
 /**
  * Only element children are indexed, so text nodes can't be found by tag name.
  */
 private void addToChildrenMap(XMLable child)
 {
     if(child.type != CONTAINER && child.type != EMPTY)
     {
         return;
     }
     if(childrenMap == null)
     {
         childrenMap = new HashMap();
     }
     if(childrenMap.get(child.element) == null)
     {
         childrenMap.put(child.element, new Vector());
     }
     ((Vector)childrenMap.get(child.element)).add(child);
 }

 /**
  * Drops the name's list when it becomes empty, so getByTagName reports null rather than an empty
  * list.
  */
 private boolean removeFromChildrenMap(XMLable child)
 {
     if(child.type != CONTAINER && child.type != EMPTY)
     {
         return false;
     }
     if(childrenMap == null)
     {
         return false;
     }
     if(childrenMap.get(child.element) == null)
     {
         return false;
     }
     Vector links = ((Vector)childrenMap.get(child.element));
     boolean ret = links.remove(child);
     if(links.size() == 0)
  {
   childrenMap.remove(child.element);
  }
     return ret;
 }

  /**
   * index is a position in children. The per-name list in childrenMap always appends, so its order
   * follows the calls to addChild, not the index.
   */
  public void addChild(int index, XMLable child)
  {
    child.setParent(this);
    children.add(index, child);
    addToChildrenMap(child);
  }
  
  public void addChild(XMLable child)
  {
    addChild(children.size(), child);
  }


  /**
   * The parent is cleared and the node unindexed even if it wasn't a child here; the return value
   * comes from the child list only.
   */
  public boolean removeChild(XMLable child)
  {
      child.setParent(null);
      removeFromChildrenMap(child);
      return children.remove(child);
  }
  
  
  public XMLable removeChild(int index)
  {
      XMLable child = (XMLable)children.get(index);
      removeFromChildrenMap(child);
       child.setParent(null);
   return (XMLable)children.remove(index);
  
  }

  /**
   * Inserts in array order starting at index, so the nodes keep their relative order.
   */
  public void addChildren(int index, XMLable [] children)
  {
    for(int i = 0; i < children.length; i++)
    {
      addChild(index + i, children[i]);
    }
  }

  public void addChildren(XMLable [] children)
  {
    addChildren(this.children.size(), children);
  }


  public XMLable getChild(int index)
  {
    return (XMLable)children.get(index);
  }

  /**
   * Returns an empty array for PCDATA and EMPTY nodes, which have no child list.
   */
  public XMLable [] getChildren()
  {
  if(children==null){
    return new XMLable[0];
  }
    XMLable [] ret = new XMLable[children.size()];
    return (XMLable [])children.toArray(ret);
  }
  
  public XMLable getParent()
  {
      return parent;
  }



  /**
   * Builds <element>data</element>: a container whose single child is text.
   */
  public static XMLable makeSimpleElement(String element, String data)
  {
    XMLable pcdata = new XMLable(data, PCDATA);
    XMLable ret = new XMLable(element, CONTAINER);
    ret.addChild(pcdata);
    return ret;
  }

  /**
   * Expects the first child to be a text node. For <a></a>, parsing adds an empty text child, so
   * this returns an empty string.
   */
  public String getSimpleElementData()
  {
    return getChild(0).pcdata;
  }

  public void setSimpleElementData(String data) {
      getChild(0).pcdata = data;
  }
  
  public String getElementName()
  {
    return element;
  }

  /**
   * Returns the next token from the buffered input. Buffered bytes are checked first; only when no
   * token starts the buffer are chunks read and appended until one does. The matched bytes are
   * then cut from the front of the buffer. E.g. with the buffer <a>hi</a>, one call returns <a>
   * and the next returns hi, leaving </a>. Returns an empty string when input ends without a
   * token.
   */
  protected String readXMLToken() throws XMLableException
  {
    String token = null;



    try
    {
      String tempString = bout.toString();

      PatternMatcher matcher = new Perl5Matcher();

      int foundToken = foundToken(tempString, matcher);

      if(foundToken == -1) //then we haven't found a token yet, read from input and append to buffer
      {
        byte [] buf = new byte[INPUT_BUFFER_SIZE];

        // End of input with nothing usable buffered is reported as malformed.
        int bytesRead = input.read(buf, 0, buf.length);

        if(bytesRead == -1)
        {
          throw new Exception("Malformed XML");
        }

        for(;bytesRead != -1;
              bytesRead = input.read(buf, 0, buf.length))
        {
          bout.write(buf, 0, bytesRead);

          tempString = bout.toString();

          foundToken = foundToken(tempString, matcher);

          if(foundToken != -1)
          {
            break;
          }
        }


      }

      // getMatch holds the result of the last successful prefix match inside foundToken.
      MatchResult mr = matcher.getMatch();

      if(foundToken != -1)
      {
        // Tags and prologues consume the whole match, including surrounding whitespace; text
        // consumes only group 1, leaving the '<' in place.
        if(foundToken != PCDATA)
        {
          token = mr.toString();
        }
        else
        {
          token = mr.group(1);
        }
        // The length is counted in bytes because the buffer holds bytes; e.g. a 3-byte token
        // leaves bytes 3 onward as the new buffer.
        int bytesToGetEnd = token.getBytes().length;

        byte [] buffered = bout.toByteArray();

        bout.reset();

        bout.write(buffered, bytesToGetEnd, buffered.length - bytesToGetEnd);
      }
    }
    catch(Exception e)
    {
      throw new XMLableException(e.getMessage());
    }

    if(token == null)
    {
      token = "";
    }


    return token;


  }
  /**
   * Classifies the start of the buffer. Tags are tried before text, and start and end tags both
   * report CONTAINER. The prologue gets a code distinct from every type, so readXMLToken takes its
   * full match.
   */
  private int foundToken(String buf, PatternMatcher matcher)
  {
    int foundToken = -1;


    if(matcher.matchesPrefix(buf, startPattern) ||
        matcher.matchesPrefix(buf, endPattern))
    {
      foundToken = CONTAINER;
    }
    else if(matcher.matchesPrefix(buf, emptyPattern))
    {
      foundToken = EMPTY;
    }
    else if(matcher.matchesPrefix(buf, prologuePattern)) {
        
        // prologue token
        foundToken  = 1000;
        
        
    }
    else if(matcher.matchesPrefix(buf, pcdataPattern))
    {
      foundToken = PCDATA;
    }

    return foundToken;

  }


  /**
   * Discards processing instructions such as the XML declaration and returns the first other
   * token.
   */
  public String readSkippingPrologueXMLToken() throws XMLableException
  {
    String token = readXMLToken();
    PatternMatcher matcher = new Perl5Matcher();

    while(token != null && matcher.matches(token, prologuePattern))
    {
      token = readXMLToken();
    }

    return token;
  }

  /**
   * Reads one child of myElement. The token is trimmed first because tokens carry surrounding
   * whitespace. The expected end tag returns null, which ends readXMLChildren. A start tag
   * recurses into the child's own children, and anything else that is not an empty tag becomes a
   * text node.
   */
  public XMLable readXMLChild(String myElement) throws XMLableException
  {
    String token = readXMLToken().trim();

    if(token.equals("</" + myElement + ">"))
    {
      return null;
    }
    else
    {
      if(token == null)
          return null;

      PatternMatcher matcher = new Perl5Matcher();

      if(matcher.matches(token, startPattern))
      {
        return readXMLChildCONTAINER(matcher);
      }
      else if(matcher.matches(token, emptyPattern))
      {
        return readXMLChildEMPTY(matcher);
      }
      else
      {
        return new XMLable(token, PCDATA);
      }
    }

  }

  /**
   * Collects children until the parent's end tag. An element with no children gets one empty text
   * child, so it counts as simple and getSimpleElementData returns an empty string.
   */
  public XMLable [] readXMLChildren(String parentElement) throws XMLableException
  {


    Vector children = new Vector();

    XMLable child = readXMLChild(parentElement);

    while(child != null)
    {
      children.add(child);

      child = readXMLChild(parentElement);
    }


    if(children.size() == 0)
    {
      children.add(new XMLable("", PCDATA));
    }

    XMLable[] ret = new XMLable[children.size()];

    return (XMLable[])children.toArray(ret);
  }

  private XMLable readXMLChildCONTAINER(PatternMatcher matcher) throws XMLableException
  {
    XMLable child = readXMLElement(matcher, CONTAINER);

    XMLable[] grandChildren = readXMLChildren(child.getElementName());

    child.addChildren(grandChildren);

    return child;
  }

  private XMLable readXMLChildEMPTY(PatternMatcher matcher) throws XMLableException
  {
    return readXMLElement(matcher, EMPTY);
  }

  /**
   * Uses the match left in matcher by the caller. For both the start and empty patterns, the last
   * group holds attribute text. It is parsed only when it has non-whitespace; otherwise the node
   * has no attributes.
   */
  protected XMLable readXMLElement(PatternMatcher matcher, int type) throws XMLableException
  {
    MatchResult mr = matcher.getMatch();

    String element = mr.group(1);

    if(element == null)
    {
      element = mr.group(2);
    }

    Map attributes = null;

    XMLable ret;

    if(mr.groups() >= 3)
    {
      String attributeString = mr.group(mr.groups() - 1);

      if(attributeString != null && !attributeString.matches("^\\s*$"))
      {

        attributes = readAttributes(attributeString);

        ret = new XMLable(element, attributes, type);
      }
      else
      {
        ret = new XMLable(element, type);
      }
    }
    else
    {
      ret = new XMLable(element, type);
    }

    return ret;
  }

  /**
   * Parses name="value" pairs from the front of the string. Each pair must be followed by
   * whitespace before the next, or the loop stops. Any text left over then raises an error, as
   * does a repeated name. E.g. a="1" b="2" gives {a=1, b=2}, while a="1"b="2" fails. Returns null,
   * not an empty map, when no pair is found.
   */
  protected static Map readAttributes(String attributeString) throws XMLableException
  {
    PatternMatcher matcher = new Perl5Matcher();



    Map attributes = new HashMap();



    String tempAttribString = attributeString.trim();

    while(matcher.matchesPrefix(tempAttribString, attributePattern))
    {

      MatchResult mr = matcher.getMatch();

      String attribName = mr.group(1);

      String attribValue = mr.group(2);


    if(attributes.containsKey(attribName)) {

        throw new XMLableException("Duplicate attribute '" + attribName + "' found");
    }


      attributes.put(attribName, attribValue);

      // Drops the matched pair but keeps any following whitespace, so the next check can see it.
      tempAttribString = tempAttribString.substring(
          (mr.group(0)).length(), tempAttribString.length()
          );

      if(!matcher.matches(tempAttribString, leadingWsPattern)) {
          break;
      }

      tempAttribString = tempAttribString.trim();



    }


    if(!tempAttribString.trim().equals("")) {
      throw new XMLableException("Extra characters(s) found in attributes!");
    }


    if(attributes.size() == 0)
    {
      attributes = null;
    }

    return attributes;
  }

  public Map getAttributes()
  {
    return attributes;
  }

  /**
   * Builds name="value", each preceded by a space, for every attribute in the map's iteration
   * order; values are written as stored.
   */
  private String getAttributesString()
  {


    StringBuffer sb = new StringBuffer("");

    if(attributes != null) {


        for(Iterator it = attributes.keySet().iterator(); it.hasNext();) {
            String key = (String)it.next();
            String value = (String)attributes.get(key);
            sb.append(" " +  key+ "="+ "\"" + value +"\"");
        }
    }

    return sb.toString();
  }

  public String getAttribute(String name)
  {
    return attributes == null ? null : (String)attributes.get(name);
  }

  public boolean persist(Connection conn, Vector keys) throws SQLException {
      return persist(conn, keys, false);


  }
  
  /**
   * Inserts this element's simple children as one row, then recurses into its complex children.
   * keys.get(0) is a shared map of column values added to every row and updated by executeInsert,
   * so values flow from a parent row to its descendants. Children named item or extension get a
   * counter key name_id while they are persisted. The counter is shared by both names: item,
   * extension, item get item_id 1, extension_id 2, item_id 3. Returns false as soon as an insert
   * affects no rows.
   */
  public boolean persist(Connection conn, Vector keys, boolean append)
  throws SQLException
  {


    XMLable[] children = getChildren();
    
    
    XMLable [] firstLevelCols = executeInsert(conn, getTableName(append), keys, children);
    
    if(firstLevelCols != null)
    {
      
      int count = 0;
      
      for(int i = 0; i < firstLevelCols.length; i++)
      {
          String name = firstLevelCols[i].getElementName();
          
          if(name.equals("item") || name.equals("extension")) {
              
              count++;
              
            
              ((Map)keys.get(0)).put(name + "_id", String.valueOf(count));
              
          }
          
          if(!firstLevelCols[i].persist(conn, keys, append))
          {
              return false;
         }
          
          ((Map)keys.get(0)).remove(name + "_id");
          
       }
    }
    else
    {
      return false;
    }

    return true;

  }

  /**
   * With append, ancestor names are prefixed using '_'; e.g. detail inside item inside order
   * becomes order_item_detail. Without append, only the element name is used.
   */
  private String getTableName(boolean append) {

      StringBuffer tableName = new StringBuffer();
      tableName.append(getElementName());

      XMLable current = this;
      XMLable next = null;

      if(append)
      {
          while((next = current.getParent()) != null)
          {
              tableName.insert(0,next.getElementName() + "_");
              current = current.getParent();
          }
      }

      return tableName.toString();


  }

  /**
   * Builds and runs one INSERT. Its columns are the key entries plus one per child: an EMPTY
   * element gets an empty value and a simple element gets its text. A child with the same name as
   * a key replaces that key's value. Other children are returned for recursion. Returns null when
   * no row is inserted.
   */
  private XMLable[] executeInsert(Connection conn, String tableName, Vector keys, XMLable[] columns)
  throws SQLException
  {
    Map keysMap = (Map)keys.get(0);
    
    StringBuffer insertBuf = new StringBuffer("INSERT INTO ");
    insertBuf.append(tableName + "\n");
    Map firstLevelMap = new HashMap();
    Vector secondLevel = new Vector();
    
    for(Iterator it = keysMap.keySet().iterator(); it.hasNext();)
    {
      String key = (String)it.next();
      String value = (String)keysMap.get(key);
      firstLevelMap.put(key, value);
    }
    
    
    for(int i = 0; i < columns.length; i++)
    {
        if(columns[i].getXMLableType() == EMPTY)
        {
            firstLevelMap.put(columns[i].getElementName(), "");
        }
        else if(((columns[i].getChild(0)).getXMLableType()) == PCDATA)
        {
            firstLevelMap.put(columns[i].getElementName(), columns[i].getSimpleElementData());
        }
        else
        {
            secondLevel.add(columns[i]);
        }
    }
    

    Iterator firstLevelIt = firstLevelMap.keySet().iterator();
    //and now let's get the first one
    insertBuf.append("\t\t(" + firstLevelIt.next());

    //now for the rest...
    while(firstLevelIt.hasNext())
    {
      String key = (String)firstLevelIt.next();

      insertBuf.append("," + key);
    }


    // One placeholder per map entry; values are bound by position from values() of the same map
    // that produced the column list.
    insertBuf.append(")\n\tVALUES\n\t(?");

    for(int i=1; i<firstLevelMap.values().size(); i++)
    {
      insertBuf.append(",?");
    }

    insertBuf.append(")");

    PreparedStatement updateStmt = conn.prepareStatement(insertBuf.toString());
    int updateCount;
    try
    {
      Iterator firstLevelValuesIt = firstLevelMap.values().iterator();
      int i = 0;
      while(firstLevelValuesIt.hasNext())
      {
        updateStmt.setObject(i+1, firstLevelValuesIt.next());
        i++;
      }
    
      updateCount = updateStmt.executeUpdate();
    }
    finally
    {
      updateStmt.close();
    }
    
    if(updateCount == 0)
    {
      return null;
    }
    
    
    // Writes the row's values back into the shared key map, so a key overridden by a child element
    // carries its new value into nested rows.
    if(keys.size() > 0)
    {
            for(Iterator it2 = keysMap.keySet().iterator(); it2.hasNext();)
            {
                String key = (String)it2.next();
                keysMap.put(key, firstLevelMap.get(key));
            }
    }

    XMLable [] array = new XMLable[secondLevel.size()];
    return (XMLable [])secondLevel.toArray(array);

  }

  /**
   * Builds the SELECT for one structure. Simple children become columns, and each nested structure
   * is first turned into its XML string by a recursive call with the same where clause. E.g. order
   * with id, total and items gives select  id, total from order  where followed by the clause.
   */
  private static String unPersist(Connection conn, 
                                  XMLableStructure dbColumn, 
                                  String query) 
  throws SQLException
  {
    String element = dbColumn.getName();
    
    StringBuffer selectBuffer = new StringBuffer("select ");
    Vector secondLevel = new Vector();
    int i = 0;
    
    for (int l = 0; l < dbColumn.size(); l++)

    {
      XMLableStructure child = (XMLableStructure)dbColumn.get(l);
      
      if(child.isSimple())
      {
        if(++i > 1)
        {
          selectBuffer.append(",");
        }
        selectBuffer.append(" " + child.getName());
      }
      else
      {
        secondLevel.add(unPersist(conn, child, query));
      }
    }
    
    selectBuffer.append(" from " + element + " ");
    selectBuffer.append(" where " + query);
    
    
    return unPersist(conn, dbColumn, selectBuffer.toString(), secondLevel);
  }

  /**
   * Runs the query and writes one element per row. Simple children are filled from the row's
   * columns by name, and nested children come from secondLevel in structure order. The nested
   * strings were built once, so every row gets the same nested content.
   */
  private static String unPersist(Connection conn, 
                                  XMLableStructure dbColumn, 
                                  String query, 
                                  Vector secondLevel)
  throws SQLException
  {

    String element = dbColumn.getName();
    
    Statement stmt = conn.createStatement();
    StringBuffer xmlBuffer = new StringBuffer();
    try
    {
      ResultSet rs = stmt.executeQuery(query);
    
      while(rs.next())
      {
        int i = 0;
        xmlBuffer.append("<" + element + ">");

        for(int k = 0; k < dbColumn.size(); k++)
        {
          XMLableStructure child = (XMLableStructure)dbColumn.get(k);
        
          if(child.isSimple())
          {
            String data = rs.getString(child.getName());
            xmlBuffer.append("<" + child.getName() + ">" + data + "</" + child.getName() + ">");
          }
          else
          {
            xmlBuffer.append(secondLevel.get(i));
            i++;
          }
        }
        xmlBuffer.append("</" + element + ">");
      }
    
      rs.close();
    }
    finally
    {
      stmt.close();
    }
    
    return xmlBuffer.toString();
  }

  
  
  /**
   * Joins each key as key= 'value' using " and "; e.g. {id=7} gives id= '7'. The resulting XML
   * string is then parsed into a tree.
   */
  public static XMLable unPersist(Connection conn, XMLableStructure dbColumn, Map pKeys)
  throws Exception
  {
    StringBuffer whereBuffer = new StringBuffer();
    int i = 0;
    
    for(Iterator it = pKeys.keySet().iterator(); it.hasNext();)
    {
      if(i > 0)
      {
        whereBuffer.append(" and ");
      }
      
      String key = (String)it.next();
      String value = (String)pKeys.get(key);
      
      // quotes in values are doubled so they stay inside the SQL literal
      whereBuffer.append(key + "= '" + String.valueOf(value).replace("'", "''")  + "'");
      
      i++;
    }
    
    return new XMLable(unPersist(conn, dbColumn, whereBuffer.toString()));
  }

  public static boolean isElement(XMLable xml)
  {
    return (xml.type == CONTAINER || xml.type == EMPTY);
  }
  
  public boolean isElement() {
      
      return isElement(this);
  }
  
  /**
   * Returns the XML text of this subtree, including the declaration when this node has no parent;
   * returns null if writing fails.
   */
  public String toString()
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    
    try {
    this.doXml(bout);
    }
    catch(IOException iox) {
        
        return null;
        
    }
    
    return bout.toString();
  }




/**
 * Later calls are ignored once a message is set.
 */
public void setValidationMessage(String msg) {

    if(message == null){
        message = msg;
    }

}

public String getValidationMessage() {

  return message;


}

public String getPcData() {

    return pcdata;
}

/**
 * Returns the live list held in childrenMap, or null when no child has that name.
 */
public Vector getByTagName(String tag) {
    
    if(childrenMap == null) {
     return null;
    }
    
    
    return (Vector)childrenMap.get(tag);
        
    
}

/**
 * Returns the first child with that name in add order, or null.
 */
public XMLable getFirstByTagName(String tag) {
        
   Vector children = getByTagName(tag);
   
   if(children == null) {
       
       return null;
   }
   
   return (XMLable)children.get(0);
}

/**
 * True only for a container with exactly one text child, the shape made by makeSimpleElement.
 */
public boolean isSimple()
{
  if(type == CONTAINER && children.size() == 1 && getChild(0).getXMLableType() == PCDATA)
  {
    return true;
  }
  else
  {
    return false;
  }
}

/**
 * Returns null rather than an empty iterator when no child matches.
 */
public Iterator iterator(String tag) {
    
    Vector children = getByTagName(tag);

    if(children == null) {


        return null;
    }

    return children.iterator();
}

/**
 * Returns an empty string when no child has that name; otherwise returns the text of the first
 * match's first child.
 */
public static String getField(XMLable containerElement, String fieldName) {
        
   XMLable firstElement = containerElement.getFirstByTagName(fieldName);
   
   if(firstElement == null) {
       
     return "";  
       
    }
   
    return firstElement.getSimpleElementData();
}


public  String getField(String fieldName) {
        
   return getField(this, fieldName);
}

/**
 * Returns -1 for nodes without a child list. Matching uses equals, which this class does not
 * override, so it compares identity.
 */
public int indexOf(XMLable obj) {
    
    if(children == null) {
        
        return -1;
    }
    
    return children.indexOf(obj);
    
}

public int indexOf(XMLable obj, int pos) {
    
    if(children == null) {
        
        return -1;
    }
    
    return children.indexOf(obj, pos);
    
}

}
