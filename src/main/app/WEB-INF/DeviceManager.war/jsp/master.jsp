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
</response>
