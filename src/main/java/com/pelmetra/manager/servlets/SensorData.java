package com.pelmetra.manager.servlets;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/********************************************************************
*
*   Servlet to manage polling of devices, either for the regular
* data or for the sensors possible for alerts.
*/
@SuppressWarnings("serial")
public class SensorData extends HttpServlet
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
        // POST polls the same way as GET.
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
    // Polling requires the server-set admAllow attribute; otherwise the 400 page is returned.
    if (request.getAttribute("admAllow")!= null)
    {
        // Any non-null forAlerts, even "false", selects the alert sensor view with index 13. The
        // attribute must be a String, or the cast throws.
        String forAlerts = (String) request.getAttribute("forAlerts");

        if (forAlerts != null)
        {
             Tracer.traceLog("SensorData", "requesting display of possible alert sensors.", Logger.INFO);
             request.setAttribute("index", 13);
             request.getRequestDispatcher("/jsp/master.jsp")
               .forward(request, response);
        }
        else
        {
            Tracer.traceLog("SensorData", "polling for regular getdata.", Logger.INFO);
            // Without forAlerts, regular data is shown through master.jsp with index 3.
            request.setAttribute("index", 3);
            request.getRequestDispatcher("/jsp/master.jsp")
                              .forward(request, response);
        }
    }
    else
    {
        Tracer.traceLog("SensorData", "URL sent: " +
                                                request.getRequestURL() + 
                                                " was invalid.",
                                                Logger.INFO);
        request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
    }
    }
}
