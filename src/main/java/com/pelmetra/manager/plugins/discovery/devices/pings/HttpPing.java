package com.pelmetra.manager.plugins.discovery.devices.pings;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.ping.Ping;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

/**
 * Implements a Ping using the HTTP protocol.
 *
 */
public class HttpPing extends Ping
{
	/**
	 * Causes ping to use the HttpGet method.
	 */
	public static final int GET = 0;
	/**
	 * Causes ping to use the HttpHead method.
	 */
	public static final int HEAD = 1;
	
	private int id;
	private String description;
	private String page;
	private int method_type;
	private String expectedResponse;
	private int timeout;
	private int maxRetry;
	
	/**
	 * Constructs an HTTP ping.
	 * @param id Id number of ping.
	 * @param ip IP address to ping.
	 * @param page Page to request.
	 * @param port Port to use.
	 * @param timeout Timeout for ping attempt.
	 * @param maxRetry Number of attempts for ping.
	 * @param method_type Method to use. [GET, HEAD]
	 * @param expectedResponse Expected Response.
	 * @param name Name formatted for display to users.
	 * @param description Description of ping.
	 */
	public HttpPing(int id, String ip, String page, int port, int timeout, int maxRetry,
					int method_type, String expectedResponse, String name, String description)
	{
		this.id = id;
		setIP(ip);
		setPort(port);
		// A null page becomes "" and a missing leading slash is added, so "" becomes "/" and
		// "status" becomes "/status". The URL is built by appending page directly after the port,
		// so it must start with "/".
		if(page == null)
			page = "";
		if(!page.startsWith("/"))
			page = "/" + page;
		this.page = page;
		this.timeout = timeout;
		this.maxRetry = maxRetry;
		this.method_type = method_type;
		this.expectedResponse = expectedResponse;
		setName(name);
		this.description = description;
		
		//Default values
		setStatus(1);
		setPingType(Ping.HTTP_PING);
		// The MAC text ends with the id, and getMac() rebuilds the same string, so both must
		// change together.
		setMac("65-86-84-69-67-" + id);
	}
	
	/**
	* Constructs an HTTP ping, using default expectedResponse.
	* @param id Id number of ping.
	* @param ip IP address to ping.
	* @param page Page to request.
	* @param port Port to use.
	* @param timeout Timeout for ping attempt.
	* @param maxRetry Number of attempts for ping.
	* @param method_type Method to use. [GET, HEAD]
	* @param name Name formatted for display to users.
	* @param description Description of ping.
	*/
	public HttpPing(int id, String ip, String page, int port, int timeout, int maxRetry,
					int method_type, String name, String description)
	{
		this.id = id;
		setIP(ip);
		setPort(port);
		if(page == null)
			page = "";
		if(!page.startsWith("/"))
			page = "/" + page;
		this.page = page;
		this.timeout = timeout;
		this.maxRetry = maxRetry;
		this.method_type = method_type;
		this.expectedResponse = "";
		setName(name);
		this.description = description;
		
		//Default values
		setStatus(1);
		setPingType(Ping.HTTP_PING);
		setMac("65-86-84-69-67-" + id);
	}
	
	/**
	 * Determines whether HTTP hosts responds to this ping within specified time.
	 * @return True if an HTTP host responds to this ping within specified time.
	 */
	@Override
	public boolean ping()
	{
		int tries = 0;
		boolean found = false;
		GetMethod get;
		HeadMethod head;
		HttpMethod method;
		HttpClientParams httpClientParams = new HttpClientParams();
		// The one timeout value is used for the socket read, the wait for a pooled connection and
		// the connect.
		httpClientParams.setSoTimeout(timeout);
		httpClientParams.setConnectionManagerTimeout(timeout);
		HttpClient client = new HttpClient(httpClientParams);
		HttpConnectionManager man = client.getHttpConnectionManager();
		HttpConnectionManagerParams managerParams = man.getParams(); 
		managerParams.setConnectionTimeout(timeout);
		method = null;
		// Runs up to maxRetry + 1 attempts because tries starts at 0 and the test is <=. For
		// example, maxRetry 2 gives three requests. The loop stops at the first success.
		while(found == false && tries <= maxRetry)
		{
			try
			{
				int status = 0;
				Tracer.traceLog("HTTP-ping", "Pinging: http://" + getIP() + ":" + getPort() + page, Logger.DEBUG);
				// Any method_type other than GET or HEAD returns false at once, and the status is
				// left unchanged.
				if(method_type == GET)
				{
					get = new GetMethod("http://" + getIP() + ":" + getPort() + page);
					method = get;
				}
				else if(method_type == HEAD)
				{
					head = new HeadMethod("http://" + getIP() + ":" + getPort() + page);
					method = head;
				}
				else
					return false;
				
				status = client.executeMethod(method);
				Tracer.traceLog("HTTP-ping", "Status code from ping: " + status, Logger.DEBUG);
				
				// When an expected response is set, the status code is ignored. Any non-GET method
				// matches against the joined header lines, and GET matches against the body.
				// Without one, only status 200 counts, so redirects and 204 fail.
				if(expectedResponse != null && !expectedResponse.equals(""))
				{
					if(method_type != GET)
					{
						String heads = "";
						for(Header head1 : method.getResponseHeaders())
						{
							heads += head1.toString();
						}
						if(heads.contains(expectedResponse))
							found = true;
					}
					else
					{
						String respBody = SettingsUtilities.convertStream(method.getResponseBodyAsStream());
						if(respBody.contains(expectedResponse))
							found = true;
					}
				}
				else if(status == 200)
					found = true;
			}
			catch(Exception e)
			{
				// An exception only fails this attempt, and the loop goes on to the next one.
				Tracer.traceLog("Http-ping", "Exception when attempting to ping.", Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
			}
			finally {
				if(method != null) {
					method.releaseConnection();
					// Reset so the next attempt's finally block never releases a method from an
					// earlier attempt.
					method = null;
				}
			}
			tries++;
		}
		
		if(found)
			setStatus(1);
		else
			setStatus(0);
		
		return found;
	}
	
	@Override
	public int getId()
	{
		return id;
	}
	
	@Override
	public String getTypeStr()
	{
		return "HTTP";
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}
	
	@Override
	public int getTimeout()
	{
		return timeout;
	}
	
	@Override
	public int getMaxRetry()
	{
		return maxRetry;
	}
	
	@Override
	public String getMessage()
	{
		return "";
	}
	
	@Override
	public String getResponse()
	{
		return expectedResponse;
	}
	
	@Override
	public String getMac()
	{
		// Must match the value set in the constructor.
		return "65-86-84-69-67-" + id;
	}
	
	public String getPage()
	{
		return page;
	}
	
	public int getMethod()
	{
		return method_type;
	}
	
	public static void test()
	{
		// Sends a real HEAD request over the network.
		HttpPing pinger = new HttpPing(1, "www.device-vendor.example", "/", 80, 1500, 2, HttpPing.HEAD, "Content-Type: text/html", "name", "description");
		Tracer.traceLog("HttpPing.test", "pinger.ping() = " + pinger.ping());
	}
}
