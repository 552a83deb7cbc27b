<%@ page contentType="text/xml; charset=UTF-8" session="false" trimDirectiveWhitespaces="true" %>
<%!
	static String x(Object o) {
		if (o == null) return "";
		return o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	static String sensors(com.pelmetra.manager.discovery.Device d, boolean alert) {
		StringBuilder b = new StringBuilder();
		com.pelmetra.manager.json.devicedata.DeviceData s = d == null ? null : d.getStructure();
		for (int i = 1, miss = 0; s != null && miss < 8; i++) {
			com.pelmetra.manager.json.devicedata.Sensor o = s.getSensor(i);
			if (o == null) o = s.getRelays().getBasicSensor(i);
			if (o == null) o = s.getTowers().getBasicSensor(i);
			if (o == null) { miss++; continue; }
			miss = 0;
			java.util.Map<Integer, com.pelmetra.manager.json.devicedata.SignalTowerSensor> lights = o instanceof com.pelmetra.manager.json.devicedata.SignalTower ? ((com.pelmetra.manager.json.devicedata.SignalTower) o).getLights() : null;
			if (alert) {
				if (lights != null) {
					for (java.util.Map.Entry<Integer, com.pelmetra.manager.json.devicedata.SignalTowerSensor> l : lights.entrySet())
						b.append("<sensor name=\"" + x(o.getLabel() + "-" + l.getValue().getLabel()) + "\" slabel=\"" + x(o.getLabel()) + "\" rlabel=\"" + x(l.getValue().getLabel()) + "\" type=\"" + l.getValue().getType() + "\" id=\"" + i + "-" + l.getKey() + "\"/>");
					continue;
				}
				for (int r = 1; r <= 5; r++) {
					String rl = o.getReadingLabel(r);
					if (r > 1 && (rl.length() == 0 || rl.equals(o.getReadingLabel(r - 1)))) break;
					b.append("<sensor name=\"" + x(o.getLabel() + (rl.length() > 0 ? "-" + rl : "")) + "\" slabel=\"" + x(o.getLabel()) + "\" rlabel=\"" + x(rl) + "\" type=\"" + o.getType() + "\" id=\"" + i + "-" + r + "\"/>");
				}
				continue;
			}
			b.append("<sensor id=\"" + i + "\" label=\"" + x(o.getLabel()) + "\" type=\"" + o.getType() + "\" enabled=\"" + o.getEnabled() + "\"");
			for (int r = 1; r <= 5; r++) b.append(" value" + r + "=\"" + o.getValue(r) + "\"");
			b.append(lights == null ? "/>" : ">");
			if (lights != null) {
				for (java.util.Map.Entry<Integer, com.pelmetra.manager.json.devicedata.SignalTowerSensor> l : lights.entrySet())
					b.append("<light id=\"" + l.getKey() + "\" label=\"" + x(l.getValue().getLabel()) + "\" enabled=\"" + l.getValue().getEnabled() + "\" status=\"" + l.getValue().getStatus() + "\"/>");
				b.append("</sensor>");
			}
		}
		return b.toString();
	}
%>
<%
	int index = 0;
	try { index = Integer.parseInt(String.valueOf(request.getAttribute("index")).trim()); } catch (NumberFormatException e) { }
	Object authorized = request.getAttribute("authorized");
	Object itemAdded = request.getAttribute("item_added");
	Object id = request.getAttribute("id");
%><?xml version="1.0" encoding="UTF-8"?>
<response index="<%= index %>">
<% if (authorized != null) { %>
	<authorized desc="<%= x(request.getAttribute("authorized_desc")) %>"><%= x(authorized) %></authorized>
<% } %>
<% if (itemAdded != null) { %>
	<item_added><%= x(itemAdded) %></item_added>
<% } %>
<% if (id != null) { %>
	<id><%= x(id) %></id>
<% } %>
<% if (index == 1) { %>
	<code><%= x(request.getAttribute("code")) %></code>
	<desc><%= x(request.getAttribute("desc")) %></desc>
<% } %>
<% if (index == 8) { %>
	<code><%= x(request.getAttribute("code")) %></code>
	<desc><%= x(request.getAttribute("desc")) %></desc>
	<settings http_port="<%= com.pelmetra.manager.servlets.Settings.getHTTPPort() %>" tcp_port="<%= com.pelmetra.manager.servlets.Settings.getTcpServerPort() %>" log_interval="<%= com.pelmetra.manager.servlets.Settings.getLogInterval() %>" scan_interval="<%= com.pelmetra.manager.servlets.Settings.getScanInterval() %>" ping_interval="<%= com.pelmetra.manager.servlets.Settings.getPingInterval() %>" device_missed_scans="<%= com.pelmetra.manager.servlets.Settings.getMissedScanLimit() %>" log_data="<%= com.pelmetra.manager.servlets.Settings.getLogging() %>" log_alert_data="<%= com.pelmetra.manager.servlets.Settings.getAlertLogging() %>" enable_remote="<%= com.pelmetra.manager.servlets.Settings.getEnableRemote() %>" disable_udp="<%= com.pelmetra.manager.servlets.Settings.isUDPDisabled() %>" disable_disc="<%= com.pelmetra.manager.servlets.Settings.isAutoDiscoverDisabled() %>" tscale="<%= x(com.pelmetra.manager.servlets.Settings.getScale()) %>">
		<database type="<%= x(com.pelmetra.manager.servlets.Settings.getDBType()) %>" name="<%= x(com.pelmetra.manager.servlets.Settings.getDBName()) %>" host="<%= x(com.pelmetra.manager.servlets.Settings.getDBHostIP()) %>" port="<%= com.pelmetra.manager.servlets.Settings.getDBPort() %>" user="<%= x(com.pelmetra.manager.servlets.Settings.getDBUN()) %>" path="<%= x(com.pelmetra.manager.servlets.Settings.getDBPath()) %>" exporting="<%= com.pelmetra.manager.servlets.Settings.getDBExport() %>"/>
<%	for (int s = 1; s <= 2; s++) { String k = "settings.smtp.mailserver" + s + "."; java.util.Properties pr = com.pelmetra.manager.util.DMReader.newProps; %>
		<smtp id="<%= s %>" server="<%= x(pr.getProperty(k + "server")) %>" port="<%= x(pr.getProperty(k + "port")) %>" username="<%= x(pr.getProperty(k + "username")) %>" sender="<%= x(pr.getProperty(k + "sender")) %>" test_recipient="<%= x(pr.getProperty(k + "test_recipient")) %>" use_ssl="<%= x(pr.getProperty(k + "use_ssl")) %>"/>
<%	} %>
	</settings>
	<users number="<%= com.pelmetra.manager.web.UserSettings.getUserCount() %>">
<%	for (com.pelmetra.manager.web.User u : com.pelmetra.manager.web.UserSettings.getUsers().values()) { %>
		<user name="<%= x(u.getName()) %>" level="<%= u.getLevel() %>"><% for (String m : u.getWhitelist()) { %><mac><%= x(m) %></mac><% } if (u.getPrivileges() != null) for (java.util.Map.Entry<String, Boolean> e : u.getPrivileges().entrySet()) { %><privilege name="<%= x(e.getKey()) %>" allowed="<%= e.getValue() %>"/><% } %></user>
<%	} %>
	</users>
	<%= com.pelmetra.manager.MainServer.getModemSettingsXML() %>
<% } %>
<% if (index == 26) { %>
<%	request.setAttribute("dev_setting", "true"); request.setAttribute("mac", request.getParameter("mac")); %>
	<%= com.pelmetra.manager.discovery.MainDiscovery.getDiscoveryRequest(request, "AXISDiscovery") %>
<% } %>
<% if (index == 27) { %>
	<images>
<%	java.io.File base = new java.io.File(System.getProperty("user.dir"), "images");
	String[] macs = request.getParameter("mac") != null ? new String[] { new java.io.File(request.getParameter("mac")).getName() } : base.list();
	for (int i = 0; macs != null && i < macs.length; i++) { %>
		<camera mac="<%= x(macs[i]) %>"><% for (String f : new String[] { "Motion", "Action" }) { String[] n = new java.io.File(base, macs[i] + java.io.File.separator + f).list(); if (n != null) { java.util.Arrays.sort(n); for (String m : n) { %><image folder="<%= f %>"><%= x(m) %></image><% } } } %></camera>
<%	} %>
	</images>
<% } %>
<% if (index == 28) { %>
	<code><%= x(request.getAttribute("code")) %></code>
	<desc><%= x(request.getAttribute("desc")) %></desc>
<%	for (java.net.InetAddress a : new com.pelmetra.manager.discovery.tcpip().getAvailableNics()) { %>
	<nic><%= x(a.getHostAddress()) %></nic>
<%	} %>
<% } %>
<% if (index == 29) {
	String ptype = request.getParameter("type");
	if (request.getAttribute("help_text") != null) { %>
	<help_text>
<%		for (java.util.Map.Entry<String, Class> e : com.pelmetra.manager.MainServer.getPlugins().entrySet()) if (ptype == null || ptype.equalsIgnoreCase(e.getKey())) { %>
		<plugin type="<%= x(e.getKey()) %>"><%= x(((com.pelmetra.manager.alerts.actions.Action) e.getValue().newInstance()).getHelpText(request)) %></plugin>
<%		} %>
	</help_text>
<%	} else { java.io.StringWriter sw = new java.io.StringWriter(); new com.pelmetra.manager.util.PluginSettings().streamPluginSettings(new java.io.PrintWriter(sw), response, ptype != null ? ptype : (String) request.getAttribute("plugin_type")); %>
	<%= sw %>
<%	} %>
<% } %>
<% if (index == 30) { %>
	<action_types number="<%= com.pelmetra.manager.MainServer.getPlugins().size() %>">
<%	for (String t : com.pelmetra.manager.MainServer.getPlugins().keySet()) { %>
		<type><%= x(t) %></type>
<%	} %>
	</action_types>
<% } %>
<% if (index == 31) {
	java.io.File dir = new java.io.File(System.getProperty("user.dir"), request.getAttribute("sound") != null ? "sounds" : "scripts");
	if (request.getAttribute("list") != null) {
		for (String f : new String[] { "scripts", "sounds" }) { String[] n = new java.io.File(System.getProperty("user.dir"), f).list(); if (n != null) { java.util.Arrays.sort(n); for (String m : n) { %>
	<file folder="<%= f %>"><%= x(m) %></file>
<%		} } }
	} else if (org.apache.commons.fileupload.servlet.ServletFileUpload.isMultipartContent(request)) {
		dir.mkdirs();
		for (Object o : new org.apache.commons.fileupload.servlet.ServletFileUpload(new org.apache.commons.fileupload.disk.DiskFileItemFactory()).parseRequest(request)) {
			org.apache.commons.fileupload.FileItem fi = (org.apache.commons.fileupload.FileItem) o;
			if (!fi.isFormField() && fi.getName() != null && fi.getName().length() > 0) { java.io.File f = new java.io.File(dir, new java.io.File(fi.getName()).getName()); fi.write(f); %>
	<file folder="<%= dir.getName() %>" size="<%= f.length() %>"><%= x(f.getName()) %></file>
<%			}
		}
	} else { %>
	<code>300</code>
	<desc>No File Was Uploaded</desc>
<%	}
} %>
<% if (index == 9 || index == 12 || index == 22 || index == 23 || index == 24) { %>
	<code><%= x(request.getAttribute("code")) %></code>
	<desc><%= x(request.getAttribute("desc")) %></desc>
<% } %>
<% if (index == 9) { %>
	<alerts><% for (com.pelmetra.manager.alerts.Alert a : new java.util.ArrayList<com.pelmetra.manager.alerts.Alert>(com.pelmetra.manager.alerts.AlertingThread.getAlerts().values())) { com.pelmetra.manager.alerts.thresholds.Threshold t = a.getThreshold(); %>
		<alert id="<%= a.getId() %>" type="<%= x(a.getClass().getSimpleName()) %>" enabled="<%= a.getEnabled() %>" alert_status="<%= a.getAlertStatus() %>" mac="<%= x(a.getMac()) %>" sen_id="<%= a.getSenId() %>" sen_name="<%= x(a.getSenName()) %>" oper="<%= x(t == null ? "" : t.getOperator()) %>" value="<%= t == null ? "" : "" + t.getThresholdValue() %>" hysteresis="<%= t == null ? "" : "" + t.getHysteresis() %>" schedule_id="<%= a.getScheduleId() %>" action_schedule_id="<%= a.getActionScheduleId() %>" alarm_count="<%= a.getAlarmCount() %>"><name><%= x(a.getName()) %></name><description><%= x(a.getDescription()) %></description><alert_subject><%= x(a.getAlertEmail() == null ? "" : a.getAlertEmail().getSubject()) %></alert_subject><alert_body><%= x(a.getAlertEmail() == null ? "" : a.getAlertEmail().getBody()) %></alert_body><clear_subject><%= x(a.getClearEmail() == null ? "" : a.getClearEmail().getSubject()) %></clear_subject><clear_body><%= x(a.getClearEmail() == null ? "" : a.getClearEmail().getBody()) %></clear_body></alert><% } %>
	</alerts>
<% } %>
<% if (index == 12) { %>
	<contacts><% for (com.pelmetra.manager.alerts.Contact c : new java.util.ArrayList<com.pelmetra.manager.alerts.Contact>(com.pelmetra.manager.alerts.AlertingThread.getContacts().values())) { %>
		<contact id="<%= c.getId() %>" enabled="<%= c.getEnabled() %>" schedule_id="<%= c.getScheduleId() %>"><name><%= x(c.getName()) %></name><description><%= x(c.getDescription()) %></description><email><%= x(c.getEmail() == null ? "" : c.getEmail().getEmail()) %></email></contact><% } %>
	</contacts>
<% } %>
<% if (index == 14) { %>
	<keywords><% for (java.util.Map.Entry<String, String> k : com.pelmetra.manager.alerts.AlertingThread.getEmailKeywords().entrySet()) { %>
		<keyword name="<%= x(k.getKey()) %>"><%= x(k.getValue()) %></keyword><% } %>
	</keywords>
<% } %>
<% if (index == 15 || index == 19) { %>
	<try1><%= x(request.getAttribute("try1")) %></try1>
<% if (index == 15) { %>	<try2><%= x(request.getAttribute("try2")) %></try2>
<% } %>
<% } %>
<% if (index == 22) { %>
	<actions><% for (com.pelmetra.manager.alerts.actions.Action a : new java.util.ArrayList<com.pelmetra.manager.alerts.actions.Action>(com.pelmetra.manager.alerts.AlertingThread.getActions().values())) { %>
		<action id="<%= a.getId() %>" type="<%= x(a.getType()) %>" enabled="<%= a.getEnabled() %>" retry_count="<%= a.getRetryCount() %>" schedule_id="<%= a.getScheduleId() %>"><name><%= x(a.getName()) %></name><description><%= x(a.getDescription()) %></description><data><%= a.getData() %></data></action><% } %>
	</actions>
<% } %>
<% if (index == 23) { %>
	<schedules><% for (com.pelmetra.manager.alerts.Schedule s : new java.util.ArrayList<com.pelmetra.manager.alerts.Schedule>(com.pelmetra.manager.alerts.AlertingThread.getSchedules().values())) { %>
		<schedule id="<%= s.getId() %>" enabled="<%= s.getEnabled() %>" persist_alert="<%= s.getPersistAlert() %>"><name><%= x(s.getName()) %></name><description><%= x(s.getDescription()) %></description><% for (com.pelmetra.manager.alerts.Day d : s.getDays().values()) { %><<%= d.getDayTextAbbrev() %>><% for (com.pelmetra.manager.alerts.TimeSet ts : d.getTimes().values()) { %><time start="<%= ts.getStart() %>" end="<%= ts.getEnd() %>"/><% } %></<%= d.getDayTextAbbrev() %>><% } %></schedule><% } %>
	</schedules>
<% } %>
<% if (index == 24) { %>
	<action_schedules><% for (com.pelmetra.manager.alerts.ActionSchedule l : new java.util.ArrayList<com.pelmetra.manager.alerts.ActionSchedule>(com.pelmetra.manager.alerts.AlertingThread.getActionSchedules().values())) { %>
		<action_schedule id="<%= l.getId() %>" type="<%= l.getType() %>" enabled="<%= l.getEnabled() %>"<% if (l instanceof com.pelmetra.manager.alerts.ScheduledActionList) { %> schedule_id="<%= ((com.pelmetra.manager.alerts.ScheduledActionList) l).getScheduleId() %>"<% } %>><name><%= x(l.getName()) %></name><description><%= x(l.getDescription()) %></description><% for (com.pelmetra.manager.alerts.ActionScheduleItem i : l.getActionScheduleItems().values()) { %><item id="<%= i.getId() %>" action_id="<%= i.getActionId() %>" clear_id="<%= i.getClearId() %>" start_delay="<%= i.getStartDelay() %>" interval="<%= i.getInterval() %>" max_repeat="<%= i.getMaxRepeat() %>"/><% } %></action_schedule><% } %>
	</action_schedules>
<% } %>
<% if (index == 2 || index == 3 || index == 13) { %>
	<devices>
<%	java.util.Map<String, com.pelmetra.manager.discovery.Device> devs = new java.util.TreeMap<String, com.pelmetra.manager.discovery.Device>(index == 3 ? com.pelmetra.manager.discovery.GetData.getDevData() : com.pelmetra.manager.discovery.MainDiscovery.getDiscovered());
	for (com.pelmetra.manager.discovery.Device d : devs.values()) {
		String mac = d.getMacAddress(); %>
		<device name="<%= x(d.getName()) %>" ip="<%= x(d.getStringIp()) %>" mac="<%= x(mac) %>" type="<%= d.getType() %>" version="<%= x(d.getVersion()) %>" plugin="<%= x(d.getPluginType()) %>" status="<%= d.getStatus() %><% if (index == 2) { %><%= com.pelmetra.manager.discovery.MainDiscovery.getDiscoverData(mac) %><% } %>"><%
		if (index == 3) { %><sensors><%= sensors(d, false) %></sensors><% }
		if (index == 13) { String a = com.pelmetra.manager.discovery.MainDiscovery.getAlertSensors(mac);
			if (a.length() == 0) { a = sensors(com.pelmetra.manager.discovery.GetData.getDevData(mac), true); a = (a.split("<sensor ", -1).length - 1) + "\">" + a; } %><sensors number="<%= a %></sensors><% } %></device>
<%	} %>
	</devices>
<% } %>
<% if (index == 4) { request.setAttribute("ip_info", "true"); %>
	<ip <%= com.pelmetra.manager.discovery.MainDiscovery.getDiscoveryRequest(request, "PELMETRADiscovery") %>"/>
<% } %>
<% if (index == 7) { request.setAttribute("tcp_status", "true"); %>
	<tcpscan progress="<%= com.pelmetra.manager.discovery.MainDiscovery.getDiscoveryRequest(request, "PELMETRADiscovery") %></tcpscan>
<% } %>
<% if (index == 25) { request.setAttribute("display", "true"); %>
	<code><%= x(request.getAttribute("code")) %></code>
	<desc><%= x(request.getAttribute("desc")) %></desc>
	<change><%= x(request.getAttribute("change")) %></change>
	<pings number="<%= com.pelmetra.manager.discovery.MainDiscovery.getDiscoveryRequest(request, "PINGDiscovery") %></pings>
<% } %>
<% if (index == 5) { com.pelmetra.manager.discovery.UploadThread[] ut = com.pelmetra.manager.discovery.UploadFirmware.getThreads(); %>
	<update in_progress="<%= com.pelmetra.manager.discovery.UploadFirmware.isUploadInProgress() %>" initiated="<%= com.pelmetra.manager.discovery.UploadFirmware.getInitiated() %>" code="<%= com.pelmetra.manager.discovery.UploadFirmware.getCode() %>" message="<%= x(com.pelmetra.manager.discovery.UploadFirmware.getMessage()) %>" devices="<%= com.pelmetra.manager.discovery.UploadFirmware.getNumDevs() %>">
<%	for (int i = 0; ut != null && i < ut.length; i++) if (ut[i] != null) { %>
		<device mac="<%= x(ut[i].getMac()) %>" name="<%= x(ut[i].getDevName()) %>" progress="<%= ut[i].getProgress() %>" finished="<%= ut[i].getFinished() %>" complete="<%= ut[i].getComplete() %>" code="<%= ut[i].getCode() %>" message="<%= x(ut[i].getMessage()) %>"/>
<%	} %>
	</update>
<% } %>
<%!
	/* one element per row of a query of the logging database, its columns as attributes */
	static void rows(javax.servlet.jsp.JspWriter out, String sql, String tag) throws java.io.IOException {
		java.sql.Connection c = com.pelmetra.manager.jdbc.DBLogger.getConnection();
		if (c == null) return;
		try {
			java.sql.ResultSet rs = c.createStatement().executeQuery(sql);
			java.sql.ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				out.print("\t<" + tag);
				for (int i = 1; i <= md.getColumnCount(); i++) out.print(" " + md.getColumnLabel(i).toLowerCase() + "=\"" + x(rs.getString(i)) + "\"");
				out.println("/>");
			}
		} catch (java.sql.SQLException e) {
			out.println("\t<error>" + x(e.getMessage()) + "</error>");
		} finally {
			try { c.close(); } catch (java.sql.SQLException e) { }
		}
	}
	/* the graphing page: the device's logged readings between start and end (epoch ms), the rows the CSV export reads, one element each, marking the graph's progress */
	static void graph(javax.servlet.jsp.JspWriter out, String mac, String start, String end, String id) throws java.io.IOException {
		com.pelmetra.manager.jdbc.dbfactory.Database db = com.pelmetra.manager.jdbc.JDBCDriver.getDatabase();
		java.sql.Connection c = com.pelmetra.manager.jdbc.DBLogger.getConnection();
		if (c == null) return;
		try {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String range = (start == null ? "" : " AND READINGTIME.TSTAMP >= '" + f.format(new java.util.Date(Long.parseLong(start))) + "'")
					+ (end == null ? "" : " AND READINGTIME.TSTAMP <= '" + f.format(new java.util.Date(Long.parseLong(end))) + "'");
			java.sql.Statement st = c.createStatement();
			java.sql.ResultSet rs = st.executeQuery(db.getFindDevSQL(mac));
			int dev = rs.next() ? rs.getInt(1) : 0;
			rs = st.executeQuery(db.getReadingCount(dev) + range);
			double total = rs.next() ? rs.getInt(1) : 0;
			com.pelmetra.manager.jdbc.DBLogger.updateMessage(id, "Reading " + (int) total + " Logged Readings");
			rs = st.executeQuery(db.getReadingSensorInformation(dev) + range + " ORDER BY READING.TIMEID, SENSORS.SENSOR_ID, READING.READ_ID");
			for (int n = 1; rs.next(); n++) {
				out.println("\t\t<reading time=\"" + x(rs.getTimestamp(4)) + "\" sensor_id=\"" + rs.getInt(5) + "\" name=\"" + x(rs.getString(1)) + "\" type=\"" + rs.getInt(3) + "\" value=\"" + rs.getDouble(2) + "\"/>");
				com.pelmetra.manager.jdbc.DBLogger.setProgress(id, n / total);
			}
			com.pelmetra.manager.jdbc.DBLogger.updateMessage(id, "Graph Complete");
		} catch (java.sql.SQLException e) {
			out.println("\t\t<error>" + x(e.getMessage()) + "</error>");
			com.pelmetra.manager.jdbc.DBLogger.updateMessage(id, e.getMessage());
		} finally {
			com.pelmetra.manager.jdbc.DBLogger.setGraphFinished(id);
			try { c.close(); } catch (java.sql.SQLException e) { }
		}
	}
%>
<% if (index == 6) { %>
	<graph mac="<%= x(request.getAttribute("mac")) %>" ip="<%= x(request.getAttribute("ip")) %>" type="<%= x(request.getAttribute("type")) %>" start="<%= x(request.getAttribute("start")) %>" end="<%= x(request.getAttribute("end")) %>" id="<%= x(request.getAttribute("time")) %>">
<%	graph(out, (String) request.getAttribute("mac"), (String) request.getAttribute("start"), (String) request.getAttribute("end"), (String) request.getAttribute("time")); %>
	</graph>
<% } %>
<% if (index == 10 && com.pelmetra.manager.jdbc.DBLogger.getGraphingStatus() != null) {
	java.util.SortedMap<String, com.pelmetra.manager.jdbc.GraphStatusDevice> g = com.pelmetra.manager.jdbc.DBLogger.getGraphingStatus().getGraphingDevices();
	synchronized (g) { for (java.util.Map.Entry<String, com.pelmetra.manager.jdbc.GraphStatusDevice> e : g.entrySet()) { com.pelmetra.manager.jdbc.GraphStatusDevice d = e.getValue(); %>
	<graph id="<%= x(e.getKey()) %>" mac="<%= x(d.getMac()) %>" ip="<%= x(d.getIP()) %>" name="<%= x(d.getName()) %>" progress="<%= x(d.getProgress()) %>" code="<%= d.getCode() %>" message="<%= x(d.getMessage()) %>" error="<%= x(d.getErrMessage()) %>"/>
<% } } } %>
<% if (index == 16) { rows(out, com.pelmetra.manager.jdbc.JDBCDriver.getDatabase().getAlertDeviceInformation() + " ORDER BY ALERTS.ENTRY_DATE DESC", "alarm"); } %>
<% if (index == 17) { rows(out, com.pelmetra.manager.jdbc.JDBCDriver.getDatabase().getDevicesSQL(), "device"); } %>
<% if (index == 20) { %>
	<message><%= x(request.getAttribute("message")) %></message>
<% } %>
<% if (index == 21) { %>
	<export running="<%= com.pelmetra.manager.jdbc.DBExportStatus.isRunning() %>" db="<%= x(com.pelmetra.manager.jdbc.DBExportStatus.getTargetDB()) %>" host="<%= x(com.pelmetra.manager.jdbc.DBExportStatus.getTargetHost()) %>" user="<%= x(com.pelmetra.manager.jdbc.DBExportStatus.getTargetUser()) %>" table="<%= com.pelmetra.manager.jdbc.DBExportStatus.getCurrentTable() %>" tables="<%= com.pelmetra.manager.jdbc.DBExportStatus.getTotalTables() %>" table_progress="<%= com.pelmetra.manager.jdbc.DBExportStatus.getTableProgress() %>" progress="<%= com.pelmetra.manager.jdbc.DBExportStatus.getTotalProgress() %>"/>
<% } %>
</response>
