<%@ page contentType="text/xml; charset=UTF-8" session="false" trimDirectiveWhitespaces="true" %>
<%!
	static String x(Object o) {
		if (o == null) return "";
		return o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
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
	<settings http_port="<%= com.pelmetra.manager.servlets.Settings.getHTTPPort() %>" tcp_port="<%= com.pelmetra.manager.servlets.Settings.getTcpServerPort() %>" log_interval="<%= com.pelmetra.manager.servlets.Settings.getLogInterval() %>" scan_interval="<%= com.pelmetra.manager.servlets.Settings.getScanInterval() %>" ping_interval="<%= com.pelmetra.manager.servlets.Settings.getPingInterval() %>" device_missed_scans="<%= com.pelmetra.manager.servlets.Settings.getMissedScanLimit() %>" log_data="<%= com.pelmetra.manager.servlets.Settings.getLogging() %>" log_alert_data="<%= com.pelmetra.manager.servlets.Settings.getAlertLogging() %>" enable_remote="<%= com.pelmetra.manager.servlets.Settings.getEnableRemote() %>" disable_udp="<%= com.pelmetra.manager.servlets.Settings.isUDPEnabled() %>" disable_disc="<%= com.pelmetra.manager.servlets.Settings.getAutoDiscover() %>" tscale="<%= x(com.pelmetra.manager.servlets.Settings.getScale()) %>">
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
</response>
