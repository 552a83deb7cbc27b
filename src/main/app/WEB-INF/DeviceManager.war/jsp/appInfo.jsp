<%@ page contentType="text/xml; charset=UTF-8" session="false" import="com.pelmetra.manager.util.DMReader" %><%!
	static String x(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
%><?xml version="1.0" encoding="UTF-8"?>
<appInfo>
	<utility><%= x(DMReader.UTILITY) %></utility>
	<version><%= x(DMReader.VERSION) %></version>
</appInfo>
