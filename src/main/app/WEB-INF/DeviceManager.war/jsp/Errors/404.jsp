<%@ page contentType="text/xml; charset=UTF-8" session="false" %><% response.setStatus(404); %><?xml version="1.0" encoding="UTF-8"?>
<response>
	<code>404</code>
	<desc>Not Found</desc>
</response>
