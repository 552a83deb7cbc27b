/*
 * Runs a background discovery loop that periodically hands every configured ping check (TCP, UDP
 * or HTTP) to a shared pool of worker threads. It also keeps those checks in conf/pings.xml and
 * answers servlet requests with XML fragments about them. Two static sorted maps, keyed by MAC
 * string, hold the state: pings is what run() processes, and testedPings is what lookups, status
 * updates and display output read. Both maps are created in the constructor, so an instance must
 * exist before any static method that touches them is called. Add, edit and delete requests change
 * both maps, rewrite the file and set flags that the run loop reads.
 */
package com.pelmetra.manager.plugins.discovery.pings;

import com.pelmetra.manager.alerts.Alert;
import com.pelmetra.manager.alerts.AlertingThread;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.DeviceDiscovery;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.discovery.ping.Ping;
import com.pelmetra.manager.discovery.threads.ThreadPool;
import com.pelmetra.manager.jdbc.DBLogger;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.plugins.discovery.devices.pings.HttpPing;
import com.pelmetra.manager.plugins.discovery.devices.pings.TCPPing;
import com.pelmetra.manager.plugins.discovery.devices.pings.UDPPing;
import com.pelmetra.manager.util.DMReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Text;

/**DeviceDiscovery class for Ping processing.
*/
public class PingDiscovery extends DeviceDiscovery {
  /**
   * Discovery-method code stamped on devices created by addPing; getDiscoveredType and
   * getDeviceDiscoveryType map the same value 4 back to a name.
   */
  public static int PING_DISCOVERED = 4;
  /**
   * Prefix for the device MAC that addPing builds from a ping id; findDevice, removeDevice and
   * updateAlertStatus cut the id off at this prefix's length.
   */
  public static final String PING_MAC = "65-86-84-69-67-";

  // should thread continue to run?
  private static boolean shouldRun = true;
  /**
   * running is true only while run() is executing; stillProcess is cleared by stopProcessing and
   * set again after each completed processPings pass.
   */
  private static boolean running = false;
  private static boolean stillProcess = true;

  /**
   * Seconds to wait between passes; the constructor can raise it from properties without a floor,
   * while setInterval enforces at least 15.
   */
  private static int PING_INTERVAL = 15;
  /**
   * Pings that run() processes on each pass, loaded from configuration and extended by addPing.
   */
  private static SortedMap<String, Device > pings;
  /**
   * Pings that callers see: getPings, getDiscovered, getPing and the status setters all work on
   * this map, not on pings.
   */
  private static SortedMap<String, Device > testedPings;
  /**
   * Set by refreshPings to cut the current wait in run() short; run() clears it after each pass.
   */
  private static boolean refresh = false;
  /**
   * Highest ping id handed out so far; the add action uses last_id + 1 for a new ping, and addPing
   * then advances the counter.
   */
  private static int last_id;
  private static boolean loaded;
  private static boolean scanned;
  /**
   * Pool of ten workers shared by every pass of processPings.
   */
  private static ThreadPool pool = new ThreadPool(10);

  /**
   * Replaces both shared maps with empty synchronized TreeMaps, so building a second instance
   * discards every ping already held.
   */
  public PingDiscovery() {
    pings = Collections.synchronizedSortedMap(new TreeMap<String, Device >());
    testedPings = Collections.synchronizedSortedMap(new TreeMap<String, Device >());
    last_id = 0;

    // The interval can come from either property; when both are positive, settings.ping_interval
    // is read second and wins.
    if (DMReader.newProps.getProperty("settings.disc_interval") != null) {
      int tst = Integer.valueOf(DMReader.newProps.getProperty("settings.disc_interval").toString()).intValue();

      if (tst > 0) {
        PING_INTERVAL = tst;
      }
    }

    if (DMReader.newProps.getProperty("settings.ping_interval") != null) {
      int tst = Integer.valueOf(DMReader.newProps.getProperty("settings.ping_interval").toString()).intValue();

      if (tst > 0) {
        PING_INTERVAL = tst;
      }
    }
  }

  /**
   * Loads the pings once, then repeats a pass and a wait until stopPingThread, setRunnable(false)
   * or the inherited stopped flag ends the loop.
   */
  public void run() {
    running = true;

    // A failure while loading is swallowed so the loop still starts, possibly with an empty map.
    try {
      loadPings();
    } catch (Exception e) {}

    while (shouldRun && !stopped) {
      Tracer.traceLog("PT", "****************************", Logger.INFO);
      Tracer.traceLog("PT", "Running Ping Process.", Logger.INFO);
      Tracer.traceLog("PT", "****************************", Logger.INFO);

      try {
        // stillProcess and scanned are set only after processPings returns without throwing.
        processPings(pings);
        stillProcess = true;
        scanned = true;

        Tracer.traceLog("PT", "****************************", Logger.INFO);
        Tracer.traceLog("PT", "Finished Running Ping Process.", Logger.INFO);
        Tracer.traceLog("PT", "****************************", Logger.INFO);

        // The wait is a countdown of one-second sleeps so refresh is checked each second; with an
        // interval of 15 the loop sleeps 15 times.
        int i = PING_INTERVAL;

        while (i > 0) {
          // When refresh is set, i becomes 0, is decremented to -1, one last second is slept, and
          // the loop exits, so a refresh ends the wait within about a second.
          if (refresh == true) {
            i = 0;
          }

          try {
            i--;
            Thread.sleep(1000);
          } catch (InterruptedException e) {}
        }
      } catch (Exception e) {
        Tracer.traceLog("PT", "Exception occurred!", Logger.ERROR);
        Logger.writeJava(e.getStackTrace(), e.getMessage());
      }

      // Clearing refresh here means a refreshPings call made during a pass does not shorten the
      // next wait.
      refresh = false;
    }

    running = false;
  }

  /**
   * True only while the loop is active and no stop has been requested, even if the current pass is
   * still finishing.
   */
  public boolean isRunning() {
    if (shouldRun && running) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Only clears the flag; the loop notices it at the top of the next iteration, after the current
   * pass and wait.
   */
  public static void stopPingThread() {
    shouldRun = false;
  }

  public static void setRunnable(boolean runnable) {
    shouldRun = runnable;
  }

  /**
   * Returns the live testedPings map itself, so callers must synchronize on it while iterating.
   */
  public static SortedMap<String, Device > getPings() {
    return testedPings;
  }

  /**
   * Checks the processing map, whereas getNumPings counts testedPings; the two can differ after
   * status updates or removals.
   */
  public static boolean hasPings() {
    if (pings.isEmpty()) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Stores the ping in both maps under its own getMac() key and registers a separate Device whose
   * MAC is PING_MAC followed by the ping id. For example, id 7 gives a device MAC of PING_MAC plus
   * "7", with status 1 and discovery method PING_DISCOVERED.
   */
  public static void addPing(Ping p) {
    // add it to pings
    pings.put(p.getMac(), p);

    String d_mac = "65-86-84-69-67-" + p.getId();
    Device d = new Device(p.getName(), d_mac, p.getIP(), Device.PING);
    d.setStatus(1);
    d.setDiscMeth(PING_DISCOVERED);
    d.setPort(p.getPort());
    GetData.addDevice(d);
    // last_id is incremented on every call, so consecutive adds that start from getLastID() + 1
    // get increasing ids.
    testedPings.put(p.getMac(), p);
    last_id++;
  }

  /**
   * Copies only the status onto the stored ping when one exists under that MAC; otherwise the
   * given ping itself is stored.
   */
  public static void updatePingStatus(Ping p) {
    Ping ping = (Ping)testedPings.get(p.getMac());

    if (ping != null) {
      ping.setStatus(p.getStatus());
      testedPings.put(ping.getMac(), ping);
    } else {
      testedPings.put(p.getMac(), p);
    }
  }

  /**
   * Looks up testedPings only when the text after the last '-' parses as an int. For example, a
   * MAC ending "-12" passes the check, while one ending "-ab", or a null MAC, leaves id at -1 and
   * returns null.
   */
  public static Device getPing(String mac) {
    int id = -1;

    try {
      String digits = mac.substring(mac.lastIndexOf("-") + 1);
      id = Integer.parseInt(digits);
    } catch (NullPointerException e) {}
    catch (Exception e) {}

    // The parsed id serves only as a format check; the lookup uses the full MAC string.
    if (id == -1) {
      return null;
    }

    return testedPings.get(mac);
  }

  /**
   * Removes the MAC from both maps and from GetData. Only the NullPointerException from the id
   * parse is caught, so a MAC whose last segment is not numeric throws NumberFormatException to
   * the caller.
   */
  public static boolean removePing(String mac) {
    int id = -1;

    try {
      String digits = mac.substring(mac.lastIndexOf("-") + 1);
      id = Integer.parseInt(digits);
    } catch (NullPointerException e) {}

    Ping p = (Ping)pings.remove(mac);
    Ping p2 = (Ping)testedPings.remove(mac);
    GetData.removeDevice(mac);

    // Returns true only when the ping was present in both maps; only then is the file rewritten
    // and the run loop woken.
    if (p != null && p2 != null) {
      savePings();
      refreshPings();

      return true;
    }

    return false;
  }

  /**
   * Reads last_id from the root of conf/pings.xml, then builds one ping object per entry returned
   * by DMReader.getPingsList. Each entry is keyed by its stored "mac" attribute. loaded stays
   * false until the whole method finishes.
   */
  public void loadPings() {
    Tracer.traceLog("loadPings", "Loading pings from pings.xml");
    loaded = false;

    FileInputStream is = null;
    Reader reader = null;

    try {
      try {
        // Path is relative to the working directory: conf/pings.xml.
        String filename = "conf" + System.getProperty("file.separator") + "pings.xml";
        is = new FileInputStream(new File(filename));
        reader = new InputStreamReader(is);

        // External general and parameter entities are switched off on the Xerces SAX parser before
        // parsing.
        SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = builder.build(reader); //Create the document object using the SAXBuilder
        Element parent = doc.getRootElement(); //Get the root of the xml tree (<pings>)

        // read the last used ping id from the root element
        String text = parent.getAttributeValue("last_id");

        // A missing attribute keeps the current last_id; a non-numeric one resets it to 0.
        if (text != null) {
          try {
            last_id = Integer.parseInt(text);
          } catch (NumberFormatException e) {
            last_id = 0;
          }
        }

        // close the stream and reader.
        is.close();
        // The streams are closed here and again in finally; the finally's own catches absorb a
        // second close or a null stream when the file could not be opened.
        reader.close();
      } catch (Exception e) {
        Logger.writeJava(e.getStackTrace(), e.getMessage());
      } finally {
        try {
          is.close();
        } catch (Exception e) {}

        try {
          reader.close();
        } catch (Exception e) {}
      }
    } catch (Exception e) {
      Tracer.traceLog("loadPings", "Exception occured within load of new params.", Logger.DEBUG);
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }

    // Ping definitions come from DMReader rather than from the document parsed above; a null list
    // loads nothing.
    List pingList = DMReader.getPingsList("pings", "ping");

    if (pingList != null) {
      // Loop through the list of <ping> elements.
      Iterator<Element> iter = pingList.iterator();

      while (iter.hasNext()) {
        Element ping = iter.next();

        try {
          // id, timeout, max_retry and port are required by every type, including HTTP. A missing
          // attribute makes parseInt(null) throw NumberFormatException, which skips only this
          // entry.
          int id = Integer.parseInt(ping.getAttributeValue("id"));
          String name = ping.getAttributeValue("name");
          String description = ping.getAttributeValue("description");
          // The type text is matched case-sensitively: "TCP" gives 1, "UDP" gives 2, "HTTP" gives
          // 3, and anything else, including a missing attribute, gives 0.
          String stype = ping.getAttributeValue("type");
          int type;

          if (stype != null) {
            if (stype.compareTo("TCP") == 0) {
              type = 1;
            } else if (stype.compareTo("UDP") == 0) {
              type = 2;
            } else if (stype.compareTo("HTTP") == 0) {
              type = 3;
            } else {
              type = 0;
            }
          } else {
            type = 0;
          }

          String ip = ping.getAttributeValue("ip");
          int timeout = Integer.parseInt(ping.getAttributeValue("timeout"));
          int max_retry = Integer.parseInt(ping.getAttributeValue("max_retry"));
          int port = Integer.parseInt(ping.getAttributeValue("port"));
          String d_mac = ping.getAttributeValue("mac");

          Tracer.traceLog("loadPings", "Attempting to load a ping named: " + name + " with ip: " + ip + " mac of: " + d_mac);

          // The number is matched against Ping's TCP_PING, UDP_PING and HTTP_PING constants; a
          // value matching none of them is traced and skipped.
          switch (type) {
            case Ping.TCP_PING: //TCP
            port = Integer.parseInt(ping.getAttributeValue("port"));

            String message = ping.getChildText("message");
            String response = ping.getChildText("response");
            pings.put(d_mac, new TCPPing(id, ip, port, timeout, max_retry, message, response, name, description));

            break;

            case Ping.UDP_PING: //UDP
            port = Integer.parseInt(ping.getAttributeValue("port"));

            message = ping.getChildText("message");
            response = ping.getChildText("response");
            pings.put(d_mac, new UDPPing(id, ip, port, timeout, max_retry, message, response, name, description));

            break;

            case Ping.HTTP_PING: //HTTP

            int http_method = Integer.parseInt(ping.getAttributeValue("method"));
            String page = ping.getAttributeValue("page");
            response = ping.getChildText("response");
            pings.put(d_mac, new HttpPing(id, ip, page, port, timeout, max_retry, http_method, response, name, description));

            break;

            default:
            Tracer.traceLog("loadPings", "Unknown Ping Type(" + type + "), skipping.");
          }
        } catch (NumberFormatException e) {
          // Any other exception for one entry is also logged and skipped, so a single bad entry
          // never stops the rest from loading.
          Tracer.traceLog("loadPings", "Invalid ping read, skipping");
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        } catch (Exception e) {
          Tracer.traceLog("loadPings", "Invalid ping read, skipping");
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
      }
    }

    Tracer.traceLog("loadPings", "loaded " + pings.size() + " pings.");
    Tracer.traceLog("loadPings", "Done loading pings.");

    loaded = true;
  }

  /**
   * Rebuilds conf/pings.xml from the pings map. The root element carries the count and last_id,
   * and each ping becomes a ping element with CDATA message and response children.
   */
  public static void savePings() {
    // failedAt records how far the current ping got (1: read, 2: attributes set, 3: message added,
    // 4: response added). It is reset to 0 at the start of each ping and after a success.
    int failedAt = 0;

    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      DocumentBuilder db = dbf.newDocumentBuilder();
      org.w3c.dom.Document dom = db.newDocument();

      org.w3c.dom.Element root = dom.createElement("pings");
      root.setAttribute("number", String.valueOf(pings.size()));
      // last_id is saved so loadPings can resume numbering after a restart.
      root.setAttribute("last_id", String.valueOf(getLastID()));

      Tracer.traceLog("savePings", "Saving Pings to pings.xml");

      // Iterating a synchronized map's values requires holding the map's lock; without it, a
      // concurrent add or remove could corrupt the iteration.
      synchronized (pings) {
        for (Device device : pings.values()) {
          // A ping that throws is left out of the file and logged, and the loop continues with the
          // next one.
          failedAt = 0;

          try {
            Ping ping = (Ping)device;

            Tracer.traceLog("SavePings", "Ping (" + ping.getName() + ") has a type of: " + ping.getType() + "(" + ping.getTypeStr() + ")");
            failedAt = 1;

            org.w3c.dom.Element pingElement = dom.createElement("ping");
            pingElement.setAttribute("id", String.valueOf(ping.getId()));
            pingElement.setAttribute("name", ping.getName());
            pingElement.setAttribute("description", ping.getDescription());
            pingElement.setAttribute("type", ping.getTypeStr());
            pingElement.setAttribute("ip", ping.getIP());
            pingElement.setAttribute("mac", ping.getMac());
            pingElement.setAttribute("port", String.valueOf(ping.getPort()));
            pingElement.setAttribute("timeout", String.valueOf(ping.getTimeout()));
            pingElement.setAttribute("max_retry", String.valueOf(ping.getMaxRetry()));

            // Only HTTP pings store page and method; loadPings reads both back for that type.
            if (ping.getPingType() == Ping.HTTP_PING) {
              HttpPing ping2 = (HttpPing)ping;
              pingElement.setAttribute("page", ping2.getPage());
              pingElement.setAttribute("method", String.valueOf(ping2.getMethod()));
            }

            failedAt = 2;

            org.w3c.dom.Element messageElement = dom.createElement("message");

            // CDATA keeps message and response text verbatim in the file.
            Text messageValue = dom.createCDATASection(ping.getMessage());
            messageElement.appendChild(messageValue);
            pingElement.appendChild(messageElement);

            failedAt = 3;

            org.w3c.dom.Element responseElement = dom.createElement("response");

            Text responseValue = dom.createCDATASection(ping.getResponse());
            responseElement.appendChild(responseValue);
            pingElement.appendChild(responseElement);

            failedAt = 4;

            root.appendChild(pingElement);
            failedAt = 0;
          } catch (Exception e) {
            Tracer.traceLog("savePings", "Exception caught while saving ping: " + e.getMessage());
            Logger.writeJava(e.getStackTrace(), e.getMessage());
          }

          // Because failedAt is reset for each ping, the check after the loop reflects only the
          // last ping written.
          if (failedAt > 0) {
            Tracer.traceLog("savePings", "There was an error saving the ping: " + failedAt);
          }
        }

        // The root is attached even when some pings failed, so the file always contains the pings
        // that succeeded.
        dom.appendChild(root);
      }

      OutputFormat format = new OutputFormat(dom);
      format.setIndenting(true);

      // Overwrites the configuration file in place, using indented output.
      XMLSerializer serializer = new XMLSerializer(new FileOutputStream("conf" + System.getProperty("file.separator") + "pings.xml"), format);

      serializer.serialize(dom);
    } catch (ParserConfigurationException e) {
      Tracer.traceLog("SavePings", "NullPointerException: " + e.getMessage());
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    } catch (NullPointerException e) {
      Tracer.traceLog("SavePings", "NullPointerException: " + e.getMessage());
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    } catch (Exception e) {
      Tracer.traceLog("SavePings", "Exception: " + e.getMessage());
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }

    if (failedAt > 0) {
      Tracer.traceLog("SavePings", "Failed save process at " + failedAt);
    }

    Tracer.traceLog("SavePings", "Done saving pings.");
  }

  public boolean isLoaded() {
    return loaded;
  }

  public boolean hasScanned() {
    return scanned;
  }

  /**
   * Only raises the flag; run() sees it within one second of its wait loop.
   */
  public static void refreshPings() {
    refresh = true;
  }

  public static int getNumPings() {
    return testedPings.size();
  }

  /**
   * Value before the next add; the add action uses last_id + 1.
   */
  public static int getLastID() {
    return last_id;
  }

  /**
   * Clears stillProcess, which run() sets again when the next pass completes; shouldProcess
   * exposes the flag.
   */
  public static void stopProcessing() {
    stillProcess = false;
  }

  /**
   * Hands each ping in the given map to the pool as a PingWorkerThread and then calls
   * pool.complete(). An exception for one ping is logged and does not stop the others.
   */
  public void processPings(SortedMap<String, Device > ppings) {
    Tracer.traceLog("processPings", "Pinging " + ppings.size() + " pings.", Logger.INFO);

    try {
      List<String> keys;

      // The keys are copied under the map's lock, so the loop can run without holding it while
      // other threads add or remove pings.
      synchronized (ppings) {
        keys = new ArrayList<String>(ppings.keySet());
      }

      Iterator<String> ips = keys.iterator();

      if (ppings.size() > 0) {
        int j = 0;
        Ping ping = null;

        while (ips.hasNext()) {
          try {
            // A key removed after the snapshot returns null and is skipped.
            ping = (Ping)ppings.get(ips.next());

            // hand the ping to a worker thread
            if (ping != null) {
              pool.assign(new PingWorkerThread(ping));
            }
          } catch (Exception e) {
            Tracer.traceLog("processPings", "Exception: " + e.getMessage());
            Logger.writeJava(e.getStackTrace(), e.getMessage());
          }

          j++;
        }

        // complete() is called only when the map had entries.
        pool.complete();
      }
    } catch (Exception e) {
      Tracer.traceLog("processPings", "Exception occurred!", Logger.ERROR);
      Logger.writeJava(e.getStackTrace(), e.toString());
    }

  }

  /**
   * False between a stopProcessing call and the end of the next completed pass.
   */
  public static boolean shouldProcess() {
    return stillProcess;
  }

  /**
   * Sets the ping discovery interval
   * @param value time in seconds
   */
  public void setInterval(int value) {
    // Values below 15 are raised to 15, so setInterval(5) stores 15.
    if (value < 15) {
      value = 15;
    }
    PING_INTERVAL = value;
  }

  /**
   * @return the ping discovery interval
   */
  public int getInterval() {
    return PING_INTERVAL;
  }

  /**
   * Scans every entry in testedPings and compares IPs by exact string. When several pings share an
   * IP, the last one in key order is returned; with no match it returns null.
   */
  public Device findByIP(String ip) {
    Device dev = null;

    SortedMap<String, Device > devices = getDiscovered();
    Set<String> keys = devices.keySet();
    Iterator<String> all = keys.iterator();

    while (all.hasNext()) {
      String current = (String)all.next();
      Device device = (Device)devices.get(current);

      if (device.getStringIp().compareTo(ip) == 0) {
        Tracer.traceLog("findByIP", "IP matched! ip found was " + ip, Logger.INFO);

        dev = device;
      }
    }

    return dev;
  }


  /**
   * Determines whether the device discovery plugin has the device being requested
   * @param mac Mac address of the device
   * @return a boolean value indicating whether the device was found
   */
  public boolean findDevice(String mac) {
    // Everything after the PING_MAC prefix length must parse as an int. For example, a MAC of
    // PING_MAC plus "12" yields "12" and is then looked up in testedPings. Any parse or substring
    // failure returns false.
    try {
      String i = mac.substring(PING_MAC.length());
      int id = Integer.parseInt(i);

      if (testedPings == null) {
        return false;
      }

      if (testedPings.isEmpty()) {
        return false;
      }

      return testedPings.containsKey(mac);
    } catch (Exception e) {}

    return false;
  }

  /**
   * Returns the device with the associated mac address if it exists
   * @param mac Physical address of the device
   * @return the device or null
   */
  public Device getDevice(String mac) {
    return getPing(mac);
  }

  /**
   * Retrieves the sensor data for the correct device
   * @param mac Physical address of the device
   * @return the sensor data
   */
  public String getAlertSensors(String mac) {
    // Returns a fragment that begins with the count "1\">", closing an attribute the caller
    // opened, followed by a single self-closing sensor element.
    String data = "";

    Device device = getPing(mac);
    // The count is always 1 because exactly one sensor is emitted, named after the ping or
    // "Unknown".
    data = "1\">";

    if (device != null) {
      String dname = StringEscapeUtils.escapeXml(device.getName());
      data += "<sensor name=\"" + dname + "-Ping" + "\"" + " slabel=\"" + dname + "\"" + " rlabel=\"Ping\" type=\"" + "112" + "\"" + " id=\"0-0\"/>";
    } else {
      data += "<sensor name=\"Unknown-Ping\" slabel=\"Unknown\"" + " rlabel=\"Ping\" type=\"" + "112" + "\"" + " id=\"0-0\"/>";
    }

    return data;
  }

  /**
   * Retrieves the data associated with the device specified by mac
   * @param mac Physical address of the device
   * @return The any extra data for a device that could be needed
   */
  public String getDiscoverData(String mac) {
    // Returns text to be spliced into the caller's device tag.
    String text = "";

    if (mac != null) {
      Ping ping = (Ping)getPing(mac);

      if (ping != null) {
        // The found case starts by closing the caller's open attribute and ends inside the last
        // attribute value, so the caller supplies the closing quote.
        text = "\" ping_status=\"" + ping.getPingStatus();
        text += "\" ping_type=\"" + ping.getTypeStr();
        text += "\" ping_id=\"" + ping.getId();

        if (ping.getPingType() == Ping.HTTP_PING) {
          HttpPing hping = (HttpPing)ping;
          text += "\" ping_page=\"" + StringEscapeUtils.escapeXml(hping.getPage());
        }
      } else {
        // The not-found and null cases return a complete attribute that begins with a space
        // instead.
        text = " ping_status=\"0\"";
      }
    } else {
      text = " ping_status=\"0\"";
    }

    return text;
  }

  /**
   * Builds a device start tag with the ping's attributes, followed by message and response
   * children, and leaves the device element open for the caller to close.
   */
  public String getSensorData(String mac) {
    String text = "";

    if (mac != null) {
      Ping ping = (Ping)getPing(mac);

      if (ping != null) {
        Tracer.traceLog("pings", "ping type: " + ping.getType(), Logger.DEBUG);
        // Name, IP, description and page are XML-escaped; the MAC and numeric fields are inserted
        // as they are.
        text = "<device name=\"" + StringEscapeUtils.escapeXml(ping.getName());
        text += ("\" ip=\"" + StringEscapeUtils.escapeXml(ping.getIP()));
        text += ("\" mac=\"" + ping.getMac() + "\"");
        text += (" port=\"" + ping.getPort() + "\"");

        text += (" version=\"" + "NA" + "\"" + " type=\"" + "112" + "\" ");
        text += "ping_status=\"" + ping.getPingStatus();
        text += "\" ping_type=\"" + ping.getTypeStr();
        text += "\" description=\"" + StringEscapeUtils.escapeXml(ping.getDescription()) + "\" ";
        text += ("timeout=\"" + ping.getTimeout() + "\"");
        text += (" max_retry=\"" + ping.getMaxRetry() + "\"");
        text += (" alerts_in_progress=\"" + AlertingThread.countAlertsInProgress(mac) + "\" ");

        text += (" status=\"" + ping.getStatus() + "\"");

        if (ping.getPingType() == Ping.HTTP_PING) {
          HttpPing hping = (HttpPing)ping;
          text += (" page=\"" + StringEscapeUtils.escapeXml(hping.getPage()) + "\"");
        }

        // Message and response are HTML-escaped and then wrapped in CDATA, so entity references
        // appear literally inside the section.
        String message = ping.getMessage();
        message = StringEscapeUtils.escapeHtml(message);
        String response = ping.getResponse();
        response = StringEscapeUtils.escapeHtml(response);

        text += ("><message><![CDATA[" + message + "]]></message><response><![CDATA[" + response + "]]></response>");
      } else {
        // An unknown MAC still produces a well-formed start tag with empty fields, status 0 and
        // the requested MAC.
        text = ("<device name=\"" + "" + "\" ip=\"" + "" + "\" port=\"" + "" + "\" ping_status=\"" + "" + "\" ping_type=\"" + "" + "\" timeout=\"" + "" + "\" status=\"" + "0" + "\" max_retry=\"" + "" + "\" alerts_in_progress=\"" + "0" + "\" version=\"" + "" + "\" type=\"" + "112" + "\" mac=\"" + mac + "\">");
      }
    } else {
      text = ("<device name=\"" + "" + "\" ip=\"" + "" + "\" port=\"" + "" + "\" ping_status=\"" + "" + "\" ping_type=\"" + "" + "\" timeout=\"" + "" + "\" status=\"" + "0" + "\" max_retry=\"" + "" + "\" alerts_in_progress=\"" + "0" + "\" version=\"" + "" + "\" type=\"" + "112" + "\" mac=\"" + mac + "\">");
    }

    return text;
  }

  public SortedMap<String, Device > getDiscovered() {
    return testedPings;
  }

  /**
   * Looks for a request attribute named "display", ignoring case, and returns getDisplayData's
   * output for it; otherwise it returns null.
   */
  public String getDiscoveryRequest(HttpServletRequest request) {
    String data = null;

    Enumeration enums = request.getAttributeNames();

    while (enums.hasMoreElements()) {
      Object e = enums.nextElement();

      if (e == null) {
        continue;
      }

      Tracer.traceLog("getDiscoveryRequest", "Request attribute named: " + e, Logger.INFO);

      try {
        // Each attribute value is cast to String before the name is checked. If the value of
        // "display" is not a String, the cast throws, the exception is swallowed, and no data is
        // built.
        String param = (String)request.getAttribute(e.toString());
        Tracer.traceLog("getDiscoveryRequest", "param value: " + param, Logger.INFO);

        if (e != null) {
          if (e.toString().compareToIgnoreCase("display") == 0) {
            data = getDisplayData(request);
          }
        }
      } catch (NumberFormatException e1) {}
      catch (Exception e1) {}
    }

    return data;
  }

  /**
   * Handles requests to return display type data. This should return more data than
   * would be returned for the sensor command. This should also return data for all
   * devices currently being monitored in the server.
   *
   * @param request the current request
   * @return the ping data
   */
  public String getDisplayData(HttpServletRequest request) {
    // Lists every ping in testedPings as a ping element, preceded by the total count, which closes
    // an attribute opened by the caller.
    String text = null;

    SortedMap<String, Device > dpings = getPings();

    if (dpings != null) {
      // For example, with three pings the text begins "3\">" and then has three ping elements.
      text = dpings.size() + "\">";

      for (Device thePing : dpings.values()) {
        try {
          int pstatus = 0;

          if (thePing != null) {
            Ping ping = (Ping)thePing;
            pstatus = thePing.getStatus();
            String pmac = ping.getMac();

            // A ping whose output throws is logged and skipped, although any text already appended
            // for it stays in the result.
            text += "<ping id=\"" + ping.getId();
            text += "\" name=\"" + StringEscapeUtils.escapeXml(ping.getName());
            text += "\" description=\"" + StringEscapeUtils.escapeXml(ping.getDescription());
            text += "\" type=\"" + ping.getTypeStr();
            text += "\" ip=\"" + StringEscapeUtils.escapeXml(ping.getIP());
            text += "\" mac=\"" + ping.getMac();
            text += "\" port=\"" + ping.getPort();
            text += "\" timeout=\"" + ping.getTimeout();
            text += "\" max_retry=\"" + ping.getMaxRetry();
            text += "\" ping_status=\"" + ping.getStatus();
            text += "\" alerts_in_progress=\"" + AlertingThread.countAlertsInProgress(pmac);
            text += "\" status=\"" + pstatus + "\"";

            if (ping.getPingType() == Ping.HTTP_PING) {
              HttpPing http = (HttpPing)ping;
              text += (" page=\"" + StringEscapeUtils.escapeXml(http.getPage()) + "\" method=\"" + http.getMethod() + "\"");
            } else {
              text += (" page=\"\" method=\"\"");
            }

            text += ">";

            // cdataContent keeps a "]]>" in the text from ending the section early.
            text += "<message><![CDATA[" + cdataContent(ping.getMessage());
            text += "]]></message><response><![CDATA[" + cdataContent(ping.getResponse());
            text += "]]></response>";

            // The getData attribute must be an Integer: 0 gives an empty sensors element, 1 gives
            // the alert data, and 2 gives both, sensors first. A null value also gives the empty
            // element.
            Integer data = (Integer)request.getAttribute("getData");

            if (data != null) {
              if ((data.intValue() == 0) || (data.intValue() == 2)) {
                text += "<sensors number=\"0\"/>";
              }

              if ((data.intValue() == 1) || (data.intValue() == 2)) {
                String atext = com.pelmetra.manager.alerts.AlertingThread.getAlertData(pmac, request);

                if (atext != null) {
                  text += atext;
                }
              }
            } else {
              text += "<sensors number=\"0\"/>";
            }

            text += "</ping>";
          }
        } catch (Exception e) {
          Tracer.traceLog("getDisplayData", "Excepiton in output of ping data: " + e.getMessage());
          Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
      }
    } else {
      text += "0\"></ping>";
    }

    return text;
  }

  /**
   * Splits every "]]>" across two CDATA sections. For example, "a]]>b" becomes
   * "a]]]]><![CDATA[>b", which reads back as the original text. Null is returned as null, and
   * string concatenation then writes it as "null".
   */
  private static String cdataContent(String value) {
    if (value == null) {
      return null;
    }

    return value.replace("]]>", "]]]]><![CDATA[>");
  }

  /**
   * Not supported by this plugin.
   *
   * @param request the request name
   * @param params the request parameters
   * @return always null
   */
  public String getDiscoveryRequest(String request, String[] params) {
    String data = null;

    return data;
  }

  public boolean getEnabled() {
    return true;
  }

  public String getType() {
    return "PING";
  }

  public String getPluginType() {
    return "PINGDiscovery";
  }

  /**
   * Only casts the looked-up ping; a non-Ping device throws ClassCastException.
   */
  public void performDeviceRequest(String request, String mac) {
    Ping dev = (Ping)getPing(mac);
  }

  /**
   * Handles discovery requests. An "update_settings" attribute set to "true"
   * triggers a settings update.
   * @param request the current request
   * @param response the current response
   * @return the request, possibly updated
   */
  public HttpServletRequest performDiscoveryRequest(HttpServletRequest request, HttpServletResponse response) {
    // Runs performSettingsUpdate when an attribute named "update_settings" (any case) holds
    // "true", and passes on the request object it returns. Exceptions from the update, such as bad
    // numbers, are swallowed here.
    Enumeration enums = request.getAttributeNames();

    while (enums.hasMoreElements()) {
      Object e = enums.nextElement();

      if (e == null) {
        continue;
      }

      Tracer.traceLog("performDiscoveryRequest", "Request attribute named: " + e, Logger.INFO);

      try {
        String param = (String)request.getAttribute(e.toString());
        Tracer.traceLog("performDiscoveryRequest", "param value: " + param, Logger.INFO);

        if (e.toString().compareToIgnoreCase("update_settings") == 0) {
          if (param != null && param.compareToIgnoreCase("true") == 0) {
            request = performSettingsUpdate(request, response);
          }
        }
      } catch (NumberFormatException e1) {}
      catch (Exception e1) {}
    }

    return request;
  }

  /**
   * Handles settings update for the plugin.
   * @param request the current request
   * @param response the current response
   * @return the request, possibly updated
   */
  public HttpServletRequest performSettingsUpdate(HttpServletRequest request, HttpServletResponse response) {
    // The action parameter must be present; a null action throws NullPointerException to the
    // caller.
    String action = request.getParameter("action");

    Tracer.traceLog("performSettingsUpdate", "Updating ping settings.", Logger.INFO);

    // Adding needs type, name, description, ip, port, timeout and max_retry; message, response,
    // page and method are optional.
    if (action.compareToIgnoreCase("add") == 0) {
      Tracer.traceLog("updatePingSettings", "received request to add ping...", Logger.INFO);

      Ping p = null;

      boolean add = false;


      String type = request.getParameter("type");
      String name = request.getParameter("name");
      String desc = request.getParameter("description");
      String ip = request.getParameter("ip");
      String port = request.getParameter("port");
      String timeout = request.getParameter("timeout");
      String retry = request.getParameter("max_retry");
      String message = request.getParameter("message");
      String pingResp = request.getParameter("response");

      if (type != null && name != null && desc != null && ip != null && port != null && timeout != null && retry != null) {
        // For example, with last_id 4 the new ping gets id 5, and addPing then raises last_id to
        // 5.
        int nextid = getLastID() + 1;

        if (type.compareToIgnoreCase("TCP") == 0) {
          p = new TCPPing(nextid, ip, Integer.valueOf(port).intValue(), Integer.valueOf(timeout).intValue(), Integer.valueOf(retry).intValue(), message, pingResp, name, desc);
          add = true;
        } else if (type.compareToIgnoreCase("UDP") == 0) {
          p = new UDPPing(nextid, ip, Integer.valueOf(port), Integer.valueOf(timeout), Integer.valueOf(retry), message, pingResp, name, desc);
          add = true;
        } else if (type.compareToIgnoreCase("HTTP") == 0) {
          String page = request.getParameter("page");
          String method = request.getParameter("method");

          Tracer.traceLog("performSettingsUpdate", "type =" + type + " name = " + name + " desc =" + desc + " ip=" + ip + " port=" + port + " timeout=" + timeout + " retry=" + retry + " message=" + message + " response=" + pingResp + " page=" + page + " method=" + method, Logger.INFO);

          if (message == null) {
            message = "";
          }

          if (pingResp == null) {
            pingResp = "";
          }

          p = new HttpPing(nextid, ip, page, Integer.valueOf(port).intValue(), Integer.valueOf(timeout).intValue(), Integer.valueOf(retry).intValue(), Integer.valueOf(method).intValue(), pingResp, name, desc);
          add = true;
        }
      }

      // A type other than TCP, UDP or HTTP, or a missing required field, leaves add false and
      // changes nothing.
      if (add) {
        // Clears stillProcess before the new ping enters the maps; it is set again after the next
        // completed pass.
        stopProcessing();
        addPing(p);
        savePings();
        request.setAttribute("change", "true");
      } else {
        Tracer.traceLog("performSettingsUpdate", "Unable add ping as not enough params were passed or incorrect ping type.", Logger.INFO);
      }
    } else if (action.compareToIgnoreCase("edit") == 0) {
      Tracer.traceLog("performSettingsUpdate", "received request to edit ping...", Logger.INFO);

      // Editing rebuilds the ping under its existing id. Any parameter that was not sent falls
      // back to the current value, and the type can change.
      String mac = request.getParameter("mac");
      boolean add = false;
      Ping p = null;

      if (mac != null) {
        p = (Ping)getPing(mac);

        if (p != null) {
          String type = request.getParameter("type");
          String name = request.getParameter("name");
          String desc = request.getParameter("description");
          String ip = request.getParameter("ip");
          String port = request.getParameter("port");
          String timeout = request.getParameter("timeout");
          String retry = request.getParameter("max_retry");
          String message = request.getParameter("message");
          String pingResp = request.getParameter("response");

          Tracer.traceLog("performSettingsUpdate", "type returned: " + type, Logger.INFO);

          // With type unchanged and only name sent, for example, ip, port, timeout, retries,
          // message and response all come from the stored ping.
          if (type == null) {
            type = p.getTypeStr();
          }

          if (name == null) {
            name = p.getName();
          }

          if (desc == null) {
            desc = p.getDescription();
          }

          if (ip == null) {
            ip = p.getIP();
          }

          if (port == null) {
            port = String.valueOf(p.getPort());
          }

          if (timeout == null) {
            timeout = String.valueOf(p.getTimeout());
          }

          if (retry == null) {
            retry = String.valueOf(p.getMaxRetry());
          }

          if (message == null) {
            message = p.getMessage();
          }

          if (pingResp == null) {
            pingResp = p.getResponse();
          }

          if (type.compareToIgnoreCase("TCP") == 0) {
            p = new TCPPing(p.getId(), ip, Integer.valueOf(port).intValue(), Integer.valueOf(timeout).intValue(), Integer.valueOf(retry).intValue(), message, pingResp, name, desc);
            add = true;
          } else if (type.compareToIgnoreCase("UDP") == 0) {
            p = new UDPPing(p.getId(), ip, Integer.valueOf(port), Integer.valueOf(timeout), Integer.valueOf(retry), message, pingResp, name, desc);
            add = true;
          } else if (type.compareToIgnoreCase("HTTP") == 0) {
            String page = request.getParameter("page");
            String method = request.getParameter("method");

            // Page and method fall back to the stored values only when the existing ping is
            // already HTTP; otherwise a missing method makes Integer.valueOf(null) throw.
            if (p.getType() == 3) {
              HttpPing p2 = (HttpPing)p;

              if (page == null) {
                page = p2.getPage();
              }

              if (method == null) {
                method = String.valueOf(p2.getMethod());
              }
            }

            Tracer.traceLog("updatePingSettings", "type =" + type + " name = " + name + " desc =" + desc + " ip=" + ip + " port=" + port + " timeout=" + timeout + " retry=" + retry + " message=" + message + " response=" + pingResp + " page=" + page + " method=" + method, Logger.INFO);

            if (message == null) {
              message = "";
            }

            if (pingResp == null) {
              pingResp = "";
            }

            // HttpPing is built without the message; only the response is passed.
            p = new HttpPing(p.getId(), ip, page, Integer.valueOf(port).intValue(), Integer.valueOf(timeout).intValue(), Integer.valueOf(retry).intValue(), Integer.valueOf(method).intValue(), pingResp, name, desc);
            add = true;
          }

        } else {
          Tracer.traceLog("performSettingsUpdate", "Unable to find ping with mac " + mac, Logger.INFO);
        }
      }

      // addPing stores the rebuilt ping under its own getMac() key and registers a new device for
      // it.
      if (add) {
        addPing(p);
        savePings();
        request.setAttribute("change", "true");
      } else {
        Tracer.traceLog("performSettingsUpdate", "Unable edit ping as ping was not found.", Logger.INFO);
      }
    } else if (action.compareToIgnoreCase("delete") == 0) {
      // Deleting without confirm=true is refused when any alert refers to this MAC; the request
      // then carries code 400 and a description listing those alerts.
      String mac = request.getParameter("mac");

      if (mac != null) {

        // Check if the Ping is currently tied to an Alert
        boolean confirm = false;
        String confirmStr = request.getParameter("confirm");
        if (confirmStr!=null && confirmStr.equalsIgnoreCase("true")) {
          confirm = true;
        }
        ArrayList<String> conflictNames = new ArrayList<String>();
        boolean conflict = false;
        // Only alerts whose MAC matches exactly count as conflicts; with confirm set, the check is
        // skipped entirely.
        if (!confirm) {
          SortedMap<Integer, Alert> alerts = AlertingThread.getAlerts();
          for (Alert theAlert : alerts.values()) {
            if (theAlert.getMac().equals(mac)) {
              conflictNames.add("'" + theAlert.getName() + "'");
              conflict = true;
            }
          }
        }
        if (!confirm && conflict) {
          StringBuilder errorBuilder = new StringBuilder();
          errorBuilder.append("Unable to delete the Ping. The selected Ping is currently used by the following Alerts:\n\n");
          for (String str : conflictNames) {
            errorBuilder.append(str);
            errorBuilder.append("\n");
          }
          errorBuilder.append("\nIn order to delete the Ping you must first remove it from the above Alerts, or delete the Alerts.");

          String errorString = errorBuilder.substring(0, errorBuilder.length() - 1);

          // Set code 400 (bad request), and list the conflicting alerts in the description
          request.setAttribute("code", "400");
          request.setAttribute("desc", errorString);
          return request;
        }

        // removePing saves and refreshes only when the ping was in both maps, and the device is
        // also removed from MainDiscovery.
        Tracer.traceLog("performSettingsUpdate", "removing ping with mac " + mac + " from pings", Logger.INFO);
        removePing(mac);

        // also remove the pings device.
        MainDiscovery.removeDevice(mac);

        // The file is rewritten here whether or not removePing found the ping.
        savePings();
        request.setAttribute("change", "true");

      } else {
        Tracer.traceLog("performSettingsUpdate", "MAC address was not passed. Unable to remove ping.", Logger.INFO);
      }
    } else {
      Tracer.traceLog("performSettingsUpdate", "Unknown action passed: " + action, Logger.INFO);
    }

    return request;
  }

  /**
   * Not used by this plugin.
   * @param request the request name
   * @param param the request parameters
   */
  public void performDiscoveryRequest(String request, String[] param) {}

  /**
   * Handles changing of settings; only "interval" is supported.
   * @param param the name of the setting
   * @param value the new value of the setting
   */
  public void performSettingsRequest(String param, String value) {
    // Only "interval" is acted on; a non-numeric value makes parseInt throw NumberFormatException
    // to the caller.
    if (param != null) {
      if (param.compareToIgnoreCase("interval") == 0) {
        this.setInterval(Integer.parseInt(value));
      }
    }
  }

  /**
   * Removes the device with the associated mac address
   * @param mac Physical address of the device
   * @return a boolean indicating whether it was a success or not
   */
  public boolean removeDevice(String mac) {
    // Removes the MAC from GetData, DBLogger and both maps, then checks that none of them still
    // holds it.
    Tracer.traceLog("P-removeDevice", "Request received to remove device with MAC address of " + mac, Logger.INFO);
    try {
      boolean gdrem = com.pelmetra.manager.discovery.GetData.removeDevice(mac);
      DBLogger.removeDevice(mac);

      // A MAC shorter than the prefix plus one character throws StringIndexOutOfBoundsException,
      // which the catch below turns into a false result.
      String id = mac.substring((PING_MAC.length() + 1));
      Tracer.traceLog("P-removeDevice", "id is: " + id, Logger.INFO);

      Ping prem = (Ping)testedPings.remove(mac);
      pings.remove(mac);

      Tracer.traceLog("P-removeDevice", "Removed from getdata: " + gdrem, Logger.INFO);

      Ping delConf = (Ping)testedPings.get(mac);
      Ping delConf2 = (Ping)pings.get(mac);
      Device delConf3 = GetData.getDevData(mac);

      // Success needs the ping to have been present in testedPings and to be absent from every
      // store afterwards.
      if (prem != null && (delConf == null) && (delConf2 == null) && (delConf3 == null)) {
        Tracer.traceLog("P-removeDevice", "successfully removed from PingDiscovery", Logger.INFO);
        return true;
      } else {
        Tracer.traceLog("P-removeDevice", "Failed to remove device with MAC address of " + mac, Logger.INFO);
      }
    } catch (NullPointerException e) {
      Tracer.traceLog("P-removeDevice", "NullPointerException occured.", Logger.INFO);
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    } catch (Exception e) {
      Tracer.traceLog("P-removeDevice", "Exception occured.", Logger.INFO);
      Logger.writeJava(e.getStackTrace(), e.getMessage());
    }

    return false;
  }

  /**
   * Stores the given ping in the tested pings.
   * @param dev the current device with the relevant details
   */
  public void setDevice(Device dev) {
    // Any device that is not a Ping throws ClassCastException here.
    Ping ping = (Ping)dev;

    Tracer.traceLog("P-setDevice", "device with mac: " + dev.getMacAddress() + " and ip of: " + dev.getStringIp() + " has an id of " + ping.getId(), Logger.INFO);
    testedPings.put(ping.getMac(), ping);
  }

  /**
   * Updates the Alert status in relation to the device provided
   * @param dev the current device with the necessary information
   * updated
   */
  public void updateAlertStatus(Device dev) {
    // Copies the status from the given device onto the stored ping found by its MAC and stores
    // that ping back.
    if (dev != null) {
      // getDevice goes through getPing, so a MAC without a numeric last segment is treated as
      // unknown.
      Device update = getDevice(dev.getMacAddress());

      if (update != null) {
        update.setStatus(dev.getStatus());
        setDevice(update);
        String id = dev.getMacAddress().substring((PING_MAC.length() + 1));
        Tracer.traceLog("P-updateAlertStatus", "id is: " + id, Logger.INFO);

        if (id != null) {
          testedPings.put(dev.getMacAddress(), (Ping)update);
        }
      } else {
        String id = dev.getMacAddress().substring((PING_MAC.length() + 1));
        Tracer.traceLog("P-updateAlertStatus", "id is: " + id, Logger.INFO);

        if (id != null) {
          testedPings.put(dev.getMacAddress(), (Ping)update);
        }

      }
    }
  }

  /**
   * Updates the device status of the device specified in the request.
   * @param mac Physical address of the device
   * @param newStatus the new state of the device
   */
  public synchronized void updateDeviceStatus(String mac, int newStatus) {
    // Synchronized on the instance, so two status updates through this method cannot interleave;
    // an unknown MAC is ignored.
    Device d = (Device)getPing(mac);

    if (d != null) {
      d.setStatus(newStatus);
      setDevice(d);
    }

  }

  /**
   * Handles device specific requests. An "update_alert" request returns the
   * alert information for the device given in param[0]; otherwise null.
   * @param request The string used to request a specific device
   * @param param The required parameter to perform the given alert request.
   * @return a string array with the data being requested.
   */
  public String[] getDeviceRequest(String request, String[] param) {
    String[] arr = (String[])null;

    // An "update_alert" request needs a param array with at least three elements; any other
    // request returns null.
    if ((request != null) && (request.compareToIgnoreCase("update_alert") == 0)) {
      arr = updateAlertInfo(param[0], param[1], param[2]);
    }

    return arr;
  }

  /**
   * Returns three strings: whether the MAC is known, then the ping's IP (or its name when the IP
   * is null), then the sensor type. For example, an unknown MAC yields ["false", "Unknown",
   * "112"].
   */
  public String[] updateAlertInfo(String mac, String senid, String valid) {
    String[] ret = new String[3];
    Tracer.traceLog("updateAlertInfo", "within ping plugin, checking alert info");

    Device device = getDevice(mac);
    ret[0] = "true";

    if (device != null) {
      Ping p = (Ping)device;

      if (p != null && p.getIP() != null) {
        ret[1] = p.getIP();
      } else {
        ret[1] = device.getName();
      }
    } else {
      ret[0] = "false";
      ret[1] = "Unknown";
    }

    ret[2] = "112";

    return ret;
  }

  /**
   * Maps the discovery-method code that addPing sets to a display name; any other code returns
   * null.
   */
  public String getDiscoveredType(int dType) {
    switch (dType) {
      case 4:
      return "Ping";
      default:
      return null;
    }
  }

  public String getDeviceDiscoveryType(int dType) {
    switch (dType) {
      case 4:
      return getPluginType();
      default:
      return null;
    }
  }

  /**
   * Reads only settings.ping_interval, unlike the constructor, and applies it through setInterval,
   * so the 15-second floor holds.
   */
  public void updateDiscoverySettings(HttpServletRequest request) {
    if (DMReader.newProps.getProperty("settings.ping_interval") != null) {
      int val = Integer.valueOf(DMReader.newProps.getProperty("settings.ping_interval").toString()).intValue();

      if (val > 0) {
        setInterval(val);
      }
    }
  }
}
