package $core$teltetix$50$1074;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document read with the JDK's DOM parser and walked by path. parse collects the bytes and
 * finish parses them. A path such as "/Envelope/Body/[1]/[2]" names a child element at each step,
 * by name or by its 1-based place among the child elements. With namespaceAware, names are local
 * names (no prefix). The items (getCount, getName(i)...) are the child nodes of the current
 * element, 0-based.
 */
public class XmlParser {

  public boolean namespaceAware;
  /** The number of bytes handed to parse since the last reset. */
  public int position;

  private boolean buildTree = true;
  private ByteArrayOutputStream input = new ByteArrayOutputStream();
  private Document document;
  private Node node;
  private String path = "";

  public XmlParser(Object listener, Object lock) {
  }

  /** false only checks that the document is well formed, and keeps no tree to walk. */
  public void configure(boolean buildTree) throws ClientException {
    this.buildTree = buildTree;
  }

  public void reset() {
    input.reset();
    position = 0;
    document = null;
    node = null;
    path = "";
  }

  public void parse(byte[] data) throws ClientException {
    input.write(data, 0, data.length);
    position += data.length;
  }

  public void finish() throws ClientException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(namespaceAware);
    try {
      Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(input.toByteArray()));
      document = buildTree ? doc : null;
    } catch (Exception e) {
      throw new ClientException(101, "XML parse error: " + e.getMessage());
    }
  }

  /** Fails with 102 when no element is at the path; the current element then stays. */
  public void setPath(String path) throws ClientException {
    Node at = document;
    String[] steps = path.split("/");
    for (int i = 1; at != null && i < steps.length; i++) {
      String step = steps[i];
      int wanted = step.startsWith("[") && step.endsWith("]") ? Integer.parseInt(step.substring(1, step.length() - 1)) : 0;
      Node found = null;
      int count = 0;
      for (Node c = at.getFirstChild(); c != null && found == null; c = c.getNextSibling()) {
        if (c.getNodeType() == Node.ELEMENT_NODE && (wanted > 0 ? ++count == wanted : name(c).equals(step))) {
          found = c;
        }
      }
      at = found;
    }
    if (at == null || at == document) {
      throw new ClientException(102, "No element at " + path);
    }
    node = at;
    this.path = path;
  }

  public String getPath() {
    return path;
  }

  /** The number of child elements of the current element. */
  public int getNodeCount() {
    int count = 0;
    for (Node c = node == null ? null : node.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.ELEMENT_NODE) {
        count++;
      }
    }
    return count;
  }

  public String getNodeName() {
    return node == null ? "" : name(node);
  }

  /** All the text inside the current element, its descendants' included. */
  public String getNodeText() {
    return node == null ? "" : node.getTextContent();
  }

  /** The text directly inside the current element. */
  public String getNodeValue() {
    StringBuffer text = new StringBuffer();
    for (Node c = node == null ? null : node.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(c.getNodeValue());
      }
    }
    return text.toString();
  }

  public String getNodeType() {
    return node == null ? "" : type(node);
  }

  public String getNodeNamespace() {
    String ns = node == null ? null : node.getNamespaceURI();
    return ns == null ? "" : ns;
  }

  public int getCount() {
    return node == null ? 0 : node.getChildNodes().getLength();
  }

  public String getText(int i) {
    Node c = item(i);
    return c == null ? "" : c.getTextContent();
  }

  public String getName(int i) {
    Node c = item(i);
    return c == null ? "" : name(c);
  }

  public String getValue(int i) {
    Node c = item(i);
    return c == null || c.getNodeValue() == null ? "" : c.getNodeValue();
  }

  public String getType(int i) {
    Node c = item(i);
    return c == null ? "" : type(c);
  }

  private Node item(int i) {
    NodeList children = node == null ? null : node.getChildNodes();
    return children == null ? null : children.item(i);
  }

  private String name(Node n) {
    return namespaceAware && n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  private static String type(Node n) {
    switch (n.getNodeType()) {
    case Node.ELEMENT_NODE:
      return "element";
    case Node.TEXT_NODE:
      return "text";
    case Node.CDATA_SECTION_NODE:
      return "cdata";
    case Node.COMMENT_NODE:
      return "comment";
    default:
      return "other";
    }
  }
}
