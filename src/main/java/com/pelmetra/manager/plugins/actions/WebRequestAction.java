package com.pelmetra.manager.plugins.actions;

import com.pelmetra.manager.alerts.actions.Action;
import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailMessage;
import com.pelmetra.manager.web.User;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.jdom.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Text;

public class WebRequestAction extends Action implements Serializable {
	private String url;
	private String expected_response;
	private String response;
	
	public WebRequestAction() {
		super(-1, "my web request", "", 0, false);
		// Both constructors set type and usageType, so the no-argument form matches the full one.
		type = "WebRequest";
		usageType = 3;
	}
	
	public String getTypeString() {
		return "Send URL Web Request";
	}
	
	
	public WebRequestAction(int id, String name, String description, int retry_count, boolean enabled, 
			String url, String expected_response) {
		super(id, name, description, retry_count, enabled);
		if (url != null && !url.startsWith("http://")) {
			url = "http://" + url;
		}
		this.url = url;
		// Null is stored as empty, which means any 200 response counts as success.
		if (expected_response == null) {
			expected_response = "";
		}
		this.expected_response = expected_response;
		type = "WebRequest";
		usageType = 3;
	}
	
	public String execute() {
		String result = "";
		int tries = 0;
		HttpMethod method;
		boolean found = false;
		
		// All three limits are 2000 ms: the read, the wait for a pooled connection, and
		// connecting.
		HttpClientParams params = new HttpClientParams();
		// set read and connection manager timeouts
		params.setSoTimeout(2000); //2 second read timeout
		params.setConnectionManagerTimeout(2000);
		HttpClient client = new HttpClient(params);
		HttpConnectionManager man = client.getHttpConnectionManager();
		// set connection timeout
		HttpConnectionManagerParams managerParams = man.getParams();
		managerParams.setConnectionTimeout(2000);
		
		// Runs up to retry_count + 1 attempts and stops at the first success. The tries == 0
		// clause forces one attempt even when retry_count is negative; for example, retry_count 2
		// allows 3 requests.
		while (!found && (tries <= retry_count || tries == 0) ) {
			method = null;
			try {
				// create method object
				method = new GetMethod(url);
				// execute the request
				Tracer.traceLog("WebRequestAction", "Attempting to request " + url);
				int statusCode = client.executeMethod(method);
				Tracer.traceLog("WebRequestAction", "Request returned status code " + statusCode);
				
				if(statusCode == HttpStatus.SC_OK) {
					// Get the response of the sent request
					response = SettingsUtilities.convertStream(method.getResponseBodyAsStream());
					// If an expected response was passed in, compare these, otherwise just assume success
					if(expected_response != null && !expected_response.equals("")){
						// This is a substring match, so the expected text may appear anywhere in
						// the body.
						if (response.contains(expected_response))
							found = true;
						Tracer.traceLog("WebRequestAction", "Requested URL found and returned expected response: "+found);
						result = found ? "200-Request Complete Successfully" : "300-Request Failed";
					}
					else{
						found = true;
						Tracer.traceLog("WebRequestAction", "Requested URL found: "+found);
						result = "200-Request Complete Successfully";
					}
				} else {
					// Report the error code output with the response 
					response = "Error Code: " + statusCode;
					// A non-200 status becomes the result code, so a 404 yields "404-Request
					// Failed".
					result = statusCode + "-Request Failed";
				}
			} catch (Exception e) {
				Tracer.traceLog("WebRequestAction","Exception while trying to execute");
				Logger.writeJava(e.getStackTrace(),e.getMessage());
				result = "300-Request Failed";
			} finally {
				// release any connection resources used by the method
				if (method != null)
					method.releaseConnection();
				// Counting in finally makes failed and throwing attempts use up the retry budget
				// too.
				tries++;
			}
		}
		
		// Report result to the Tracer Log
		if (found)
			Tracer.traceLog("WebRequestAction", "Requested page found after " + tries +" tries.");
		else
			Tracer.traceLog("WebRequestAction", "Requested page not found after " + tries +" tries.");
		return result;
	}
	
	/**
	 * runs the request for testing from the web interface; a successful
	 * request is reported with the code 300
	 */
	public String test() {
		String ret = execute();
		// The substring call needs at least 3 characters. execute always sets a coded result,
		// because the loop runs at least once.
		if(ret != null && ret.substring(0,3).compareToIgnoreCase("200") == 0)
			ret = "300-URL request sent successfully";
		return ret;
	}
	
	public String getDelayMessage(){
		return "";
	}
	
	
	public String getHelpText(HttpServletRequest request){
		return "- Web Request URL: The fully qualified URL that will be accessed when this 'Action' is performed. This can include GET variables.\r\n"+
		"- Response: The expected HTTP response from the access attempt on the 'Web Request URL'.";
			
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getExpectedResponse(){
		return expected_response;
	}
	
	public String toString() {
		String str = "URL: " + url;
		if(expected_response != null && !expected_response.equals("")){
			str += " Expected Response: ";
			// Both values are cut to 100 characters to keep the summary short.
			if(expected_response.length() > 100)
				str += expected_response.substring(0,100);
			else
				str += expected_response;
		}
		if(response != null && !response.equals("")){
			str += " Response: ";
			if(response.length() > 100)
				str += response.substring(0,100);
			else
				str += response;
		}
		return str;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	//if the url is for a device, make sure that the device is whitelisted
	public boolean isWhiteListed(User user) {
		String ip = url.indexOf("://") > -1 ? url.substring(url.indexOf("://") + 3) : url;
		//just get the ip or fqdn from the rest of the string
		if (ip.indexOf("/") > -1) 
			ip = ip.substring(0, ip.indexOf("/"));
		
		//now check to see if it's an ip or not
		if (!SettingsUtilities.validateIP(ip)) {
			//try and get the ip
			InetAddress addr = null;
			try { addr = InetAddress.getByName(ip);
			} catch (UnknownHostException e) { Tracer.traceLog("loadXML", "unable to resolve url: " + ip);}
			// A name that cannot be resolved is looked up unchanged.
			if (addr != null) ip = addr.getHostAddress();
		}
		if (ip != null) {
			Device dev = MainDiscovery.findByIP(ip);
			// Only a URL that matches a discovered device is checked, and any other URL is
			// allowed.
			if (dev != null && !user.deviceWhitelisted(dev.getMacAddress())) {
				//the device is not available to this user
				return false;
			}
		}
		return true;
	}
	
	//this action doesn't need to track log data
	public void updateDetails(EmailMessage alert_msg, int alert_id, boolean clear_instance) {
		//nothing to do here
	}
	public void updateLogId(int id) {
		//nothing to do here
	}
	
	
	/*
	 * this function takes the detail string and formats it for the xml output
	 */
	public String parseDetails(String details) {
		String text = "<details><![CDATA[URL Request '";
		if (details.contains(new StringBuffer("URL:"))) {
			try {
				String url = "";
				if (details.indexOf("Response:") > -1)
					url = details.substring(details.indexOf("URL:") + 5, details.indexOf("Response:") - 1);
				else if (details.indexOf("Text:") > -1)
					url = details.substring(details.indexOf("URL:") + 5, details.indexOf("Text:") - 1);
				else
					url = details.substring(details.indexOf("URL:") + 5);
				
				Tracer.traceLog("parseDetails", "url: " + url, Logger.INFO);
				
				// If any substring call throws, the details still close with an empty URL.
				if (url.compareToIgnoreCase("") != 0) 
					text += url;
			}catch (Exception e) {}
		}
		
		text += "' Sent.]]></details>";
		return text;
	}
	
	
	/*
	 * returns the xml data for the action (only the data not the tags)
	 */
	public String getData() {
		String text = "";
		text = "<url><![CDATA[" + url + "]]></url>";
		// A null value is written as an empty element instead of an empty CDATA.
		if (expected_response != null) 
			text += "<expected_response><![CDATA[" + expected_response + "]]></expected_response>";
		else 
			text += "<expected_response />";
		return text;
	}
	
	
	
	/*
	 * takes an element and pulls out the url and the expected response
	 */
	public void loadXML(Element element, boolean oldFormat) {
		Tracer.traceLog("loadXML", "Loading xml for WebRequestAction");
		try {
			String url = element.getChildText("url");
			String expected_response = element.getChildText("expected_response");
			this.url = url;
			this.expected_response = expected_response;
		}catch (NumberFormatException e){
			Tracer.traceLog("loadXML", "number format Exception occured within load action.");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}catch (Exception e){
			Tracer.traceLog("loadXML", "Exception occured within load actions.");
			Logger.writeJava(e.getStackTrace(), e.getMessage());
		}
	}//end load xml
	

	


	
	/*
	 * takes the settings for this action from the request
	 */
	public void save(HttpServletRequest request) {
		Tracer.traceLog("save", "WebRequestAction-reached save call");
		//check to see if this request contains all the required data
		if (request.getParameter("url") != null) {
			//everything is here, so save it
			url = request.getParameter("url");
			// This is null when the parameter is absent, and execute then accepts any 200.
			expected_response = request.getParameter("expected_response");
			Tracer.traceLog("save", "WebRequestAction-saving url: " + url + " expected_response: " + expected_response);
		
		} else {
			Tracer.traceLog("save", "URL was not passed when saving Web Request Action");
		}
	}
	
	
	/*
	 * writes all information needed for this action to be preserved to the element passed in
	 */
	public org.w3c.dom.Element saveXML(Document dom, org.w3c.dom.Element element) {
		//create all the sub elements and then pass them along
		int failedAt = 1;
		try{
			Tracer.traceLog("saveXML", "WebRequestAction-attempting to save url: " + url + " expected_reseponse: " + expected_response);
			
			org.w3c.dom.Element webElement = dom.createElement("url");
			Text webValue = dom.createCDATASection(url);
			webElement.appendChild(webValue);
			element.appendChild(webElement);
			// failedAt records the step reached: 1 for the url, 2 for expected_response, 0 when
			// done. After an exception the element may hold only the url, and it is returned
			// anyway.
			failedAt = 2;
			webElement = dom.createElement("expected_response");
			webValue = dom.createCDATASection(expected_response);
			webElement.appendChild(webValue);
			element.appendChild(webElement);
			failedAt = 0;
		}
		catch (NullPointerException e){
			Tracer.traceLog("saveXML", "NullPointerException: " +e.getMessage());
			Logger.writeJava(e.getStackTrace(),e.getMessage());
		}
		catch (Exception e) {
			Tracer.traceLog("saveXML", "Exception: " +e.getMessage());
			Logger.writeJava(e.getStackTrace(),e.getMessage());
		}
		
		if (failedAt > 0)
			Tracer.traceLog("saveXML", "Failed save process at "+failedAt);
		return element;
	}
	
	
	
	
	/*
	 * plugins must be able to start and stop
	 */
	protected void doStart() throws Exception {}
	protected void doStop() throws Exception {}
	
	
	//main function for testing
	public static void main(String args[]){
		System.out.println("Calling WebRequestAction...");
		new WebRequestAction();
		System.exit(0);
		
	}

	
	
}
