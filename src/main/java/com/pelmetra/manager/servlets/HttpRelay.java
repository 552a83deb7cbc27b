package com.pelmetra.manager.servlets;

import com.pelmetra.manager.applet.SettingsUtilities;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.discovery.GetData;
import com.pelmetra.manager.discovery.MainDiscovery;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.InputStream;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/********************************************************************
*
*   Servlet that provides a full relay service for requesting
* URL data from devices.
*/
@SuppressWarnings("serial")
public class HttpRelay extends HttpServlet
{   /**
     * Process a HTTP POST request. Requests to get data are done by POST
     * hence we just route to doGet.
     *
     * @param request a {@link javax.servlet.http.HttpServletRequest} object.
     * @param response a {@link javax.servlet.http.HttpServletResponse} object.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, java.io.IOException
    {
        // POST is relayed the same way as GET.
        doGet(request, response);
    }
    
    
    /**
     * Process an HTTP GET request.
     *
     * @param request a {@link javax.servlet.http.HttpServletRequest} object.
     * @param response a {@link javax.servlet.http.HttpServletResponse} object.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, java.io.IOException
    {
    // Relaying requires the server-set admAllow attribute; otherwise the request gets the 400
    // page.
    if (request.getAttribute("admAllow")!= null)
    {
        InputStream reader = null;
        String url = null;
        String ip = null;
        int port = 0;
        boolean ssl = false;
        boolean towerSupport = false;
        // Tower mode applies only when toggleTower's string form equals "true", ignoring case. Any
        // other value, or none, takes the plain relay path.
        if (request.getAttribute("toggleTower") != null)
        {
            if (request.getAttribute("toggleTower").toString().compareToIgnoreCase("true") == 0)
                towerSupport = true;
        }

        /** 
         * First check if the request is a tower command.
         * If so the request is different for support.
         */
         if (towerSupport)
         {
            try
            {
                
                // In tower mode the command is built from the ip, t, action and a parameters.
                // Nothing is written to the response on this path.
                String action = null, tower = null, ipAddy = null, id = null, a = null;
                
                ipAddy = request.getParameter("ip");
                
                a = request.getParameter("a");
                tower = request.getParameter("t");
                action = request.getParameter("action");
                id = request.getParameter("id");
                String mac = null;
                
                //  Check to see if we have more than one tower for this device.
                mac = request.getParameter("mac");
                Device d = null;
                
                if (id != null && mac != null)
                {
                      d = GetData.getDevData(mac);
                    
                      if (d != null)
                      {
                        
                        int numTowers = d.getStructure().getTowers().getNumTowersSupported();
                    
                        if (numTowers > 1)
                        {
                            Tracer.traceLog("HttpRelay", "unit at ip: " + ipAddy + " has " +
                                            d.getStructure().getTowers().getSize() +
                                            " towers", 
                                            Logger.INFO);
                            // A missing parameter is concatenated as the text "null". The check
                            // below decides whether the command is sent.
                            url = ipAddy + "/cmd.cgi?action=" + action + "&t=" + tower + "&a=" + a + "&id=" + id;
                        }
                        else
                            url = ipAddy + "/cmd.cgi?action=" + action + "&t=" + tower + "&a=" + a;
                      }
                      else
                        url = ipAddy + "/cmd.cgi?action=" + action + "&t=" + tower + "&a=" + a;
                }
                else
                    url = ipAddy + "/cmd.cgi?action=" + action + "&t=" + tower + "&a=" + a;

                Tracer.traceLog("HttpRelay", "sending url: " + url,
                        Logger.INFO);
 
                // ip, action, t and a must all be present; id and mac are optional.
                if (ipAddy != null && action != null && tower != null && a!= null) {
                    String checkIp = URLDecoder.decode(ipAddy, "UTF-8");
                    
                    ipAddy = url.substring(0, checkIp.indexOf(":"));

                
                    Tracer.traceLog("HttpRelay", "check for device at ip: " + ipAddy,
                                Logger.INFO);

                    //  Perform this now
                    SettingsUtilities.getRequest(ipAddy,url);

                    // Refreshes happen only while the discovery named PELMETRADiscovery is
                    // running.
                    if (MainDiscovery.isRunning("PELMETRADiscovery"))
                    {
                        // Make sure we get the updated data because the tower may been deleted and this data
                        // may provide some insight into why this happened.
                        GetData.refreshDevice(ipAddy);

                        //  Since our refresh this point in the code goes faster than the
                        // refresh of webs...we need to keep this thread just long enough to
                        // let the discovery lock the state information.
                        // One will be enough in this case as the change only happens with reboots
                        // which do not usually happen quickly after towers are deleted.
                        try
                        {
                            // An interruption is ignored, so the full refresh still follows a
                            // shortened pause.
                            Thread.sleep(1000);
                        }
                        catch (Exception e)
                        {

                        }
                        GetData.refresh();
                    }
                }
                else
                    Tracer.traceLog("HttpRelay", "unable to perform command as invalid parameters passed.",
                                Logger.INFO);
               
            }
            catch (NullPointerException e1)
            {
                // Failures are logged together with the query string, and the client gets no body.
                Tracer.traceLog("HttpRelay", "Null pointer exception with request: " + request.getQueryString(), Logger.INFO);
				Logger.writeJava(e1.getStackTrace(), e1.getMessage());
                reader = null;
            }
            catch (Exception e)
            {
                Tracer.traceLog("HttpRelay", "Exception with request: " + request.getQueryString(), Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
                reader = null;
            }
        }
        else
        {
            try
            {
                // The plain relay reads url from a request attribute. If it is absent, toString
                // throws, the exception is logged, and url stays null, so nothing is relayed.
                url = request.getAttribute("url").toString();
                
            }
            catch (NullPointerException e1)
            {
                Tracer.traceLog("HttpRelay", "Null pointer exception with request: " + request.getQueryString(), Logger.INFO);
                Logger.writeJava(e1.getStackTrace(), e1.getMessage());
                reader = null;
            }
            catch (Exception e)
            {
                Tracer.traceLog("HttpRelay", "Exception with request: " + request.getQueryString(), Logger.INFO);
                Logger.writeJava(e.getStackTrace(), e.getMessage());
                reader = null;
            }

            try
            {
                //  Decode the url and split off the ip
                if (url != null)
                {	
                

                    String urlDecoded = URLDecoder.decode(url, "UTF-8");
                
                    ip = urlDecoded.substring(0, urlDecoded.indexOf(":"));
                    int secIndex = urlDecoded.indexOf(":");
                    // indexOf finds the first slash, so the port is the text between the first
                    // colon and the first slash.
                    int lastSlash = urlDecoded.indexOf("/");

                    // A non-numeric port throws NumberFormatException, which is logged below
                    // before any relay happens.
                    port = Integer.valueOf(urlDecoded.substring(secIndex + 1, lastSlash)).intValue();


                    // ssl is never set true in this method, so the device is always accessed with
                    // false.
                    SettingsUtilities.accessURL(ip, null,
                                                urlDecoded,
                                                request,
                                                response, ssl);
                    // Unlike the tower path, this checks isRunning without a discovery name.
                    if (MainDiscovery.isRunning())
                    {
                    // Make sure we get the updated data because the tower may been deleted and this data
                    // may provide some insight into why this happened.
                            GetData.refreshDevice(ip);

                        //  Since our refresh this point in the code goes faster than the
                        // refresh of webs...we need to keep this thread just long enough to
                        // let the discovery lock the state information.
                        // One will be enough in this case as the change only happens with reboots
                        // which do not usually happen quickly after towers are deleted.
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (Exception e)
                            {

                            }
                            GetData.refresh();
                    }
                }
                else
                    reader = null;
                
            }
            catch (NullPointerException e1)
            {
                Tracer.traceLog("HttpRelay", "Null pointer exception with request: " + request.getQueryString(), Logger.INFO);
				Logger.writeJava(e1.getStackTrace(), e1.getMessage());
                reader = null;
            }
            catch (Exception e)
            {
                Tracer.traceLog("HttpRelay", "Exception with request: " + request.getQueryString(), Logger.INFO);
				Logger.writeJava(e.getStackTrace(), e.getMessage());
                reader = null;
            }
          }   
    }
    else
    {
        Tracer.traceLog("HttpRelay", "URL sent: " +
                                                request.getRequestURL() + 
                                                " was invalid.",
                                                Logger.INFO);
        request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
    }
    }
}
