<%@ page contentType="text/xml; charset=UTF-8" session="false" %><% response.setStatus(400); %><?xml version="1.0" encoding="UTF-8"?>
<response>
	<code>400</code>
	<desc>Bad Request</desc>
</response>
