<%@ page contentType="text/xml; charset=UTF-8" session="false" %><% response.setStatus(403); %><?xml version="1.0" encoding="UTF-8"?>
<response>
	<code>403</code>
	<desc>Remote access to this server is not allowed</desc>
</response>
