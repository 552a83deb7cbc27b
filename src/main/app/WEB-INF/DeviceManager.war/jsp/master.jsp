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
</response>
