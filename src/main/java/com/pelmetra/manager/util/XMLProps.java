package com.pelmetra.manager.util;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Properties read from and written to an XML file. Nested elements
 * become dotted keys that include the root element, so
 * &lt;settings&gt;&lt;http_port&gt;8080&lt;/http_port&gt;&lt;/settings&gt;
 * gives settings.http_port. A key part that can't be an element name
 * (Base64 text) is written as &lt;entry name="..."&gt;.
 */
public class XMLProps extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * Reads an XML file and flattens it to dotted keys.
	 * @param in - the XML stream
	 * @param comment - not used
	 */
	public synchronized void load(InputStream in, String comment) throws IOException {
		try {
			Element root = build().build(in).getRootElement();
			flatten(root, name(root));
		} catch (JDOMException e) {
			throw new IOException(e.getMessage());
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the properties as nested XML that load reads back.
	 * @param out - where to write
	 * @param comment - written as an XML comment
	 */
	public synchronized void store(PrintWriter out, String comment) {
		Map tree = new TreeMap();
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			String[] parts = key.split("\\.");
			Map node = tree;
			for (int i = 0; i < parts.length - 1; i++) {
				Object child = node.get(parts[i]);
				if (!(child instanceof Map)) {
					child = new TreeMap();
					node.put(parts[i], child);
				}
				node = (Map) child;
			}
			if (!(node.get(parts[parts.length - 1]) instanceof Map)) {
				node.put(parts[parts.length - 1], getProperty(key));
			}
		}
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		if (comment != null && comment.trim().length() > 0) {
			out.println("<!--" + comment + "-->");
		}
		write(out, tree, "");
		out.flush();
	}

	/**
	 * Returns the root's node children of conf/nodes.xml.
	 * @param nodes - the file name and root element
	 * @param node - the children's name
	 * @return a list of org.jdom.Element, empty when there are none
	 */
	public List getList(String nodes, String node) {
		return getList(new File(System.getProperty("user.dir") + File.separator + "conf"
				+ File.separator + nodes + ".xml"), node);
	}

	/**
	 * Returns the root's node children of an XML file.
	 * @param file - the XML file
	 * @param node - the children's name
	 * @return a list of org.jdom.Element, empty when there are none
	 */
	public List getList(File file, String node) {
		try {
			Document doc = build().build(file);
			return new ArrayList(doc.getRootElement().getChildren(node));
		} catch (Exception e) {
			Tracer.traceLog("XMLProps", "Could not read " + file + ": " + e.getMessage(), Logger.WARN);
			return new ArrayList();
		}
	}

	private static SAXBuilder build() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	private void flatten(Element e, String key) {
		List children = e.getChildren();
		if (children.isEmpty()) {
			setProperty(key, e.getTextTrim());
			return;
		}
		for (Iterator it = children.iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			flatten(child, key + "." + name(child));
		}
	}

	private static String name(Element e) {
		String n = e.getAttributeValue("name");
		return e.getName().equals("entry") && n != null ? n : e.getName();
	}

	private static void write(PrintWriter out, Map node, String indent) {
		for (Iterator it = node.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = (String) entry.getKey();
			boolean plain = key.matches("[A-Za-z_][A-Za-z0-9_\\-]*") && !key.equals("entry");
			String open = plain ? key : "entry name=\"" + escape(key) + "\"";
			String close = plain ? key : "entry";
			if (entry.getValue() instanceof Map) {
				out.println(indent + "<" + open + ">");
				write(out, (Map) entry.getValue(), indent + "\t");
				out.println(indent + "</" + close + ">");
			} else {
				out.println(indent + "<" + open + ">" + escape((String) entry.getValue()) + "</" + close + ">");
			}
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
