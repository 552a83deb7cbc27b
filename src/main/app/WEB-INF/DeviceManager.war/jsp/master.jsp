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
%>
<% if (index == 6) { %>
	<graph mac="<%= x(request.getAttribute("mac")) %>" ip="<%= x(request.getAttribute("ip")) %>" type="<%= x(request.getAttribute("type")) %>" start="<%= x(request.getAttribute("start")) %>" end="<%= x(request.getAttribute("end")) %>" id="<%= x(request.getAttribute("time")) %>"/>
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
