package com.pelmetra.manager.servlets;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/********************************************************************
 * <p>
 * Relays calls to the plugin jsp.
 * </p>
 */
@SuppressWarnings("serial")
public class PluginRelay extends HttpServlet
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
        // POST is forwarded the same way as GET.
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
    // Without the server-set admAllow attribute, the request is logged and given the 400 page.
    if (request.getAttribute("admAllow")!= null)
    {   try
        {
                // Forwards to master.jsp with index 29.
                request.setAttribute("index", 29);
                request.getRequestDispatcher("/jsp/master.jsp")
                  .forward(request, response);
        }
        catch (NullPointerException e)
        {
                // Exceptions are logged with the query string and swallowed, so the container sees
                // no error and no error page is sent.
                Tracer.traceLog("PluginRelay",
                "Null pointer exception with request: " + request.getQueryString(),
                                Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
        catch (Exception e)
        {
            Tracer.traceLog("PluginRelay", 
			"Exception with request: " + request.getQueryString(),
                            Logger.INFO);
			Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
    }
    else
    {
        Tracer.traceLog("PluginRelay", "URL sent: " +
                                                request.getRequestURL() + 
                                                " was invalid.",
                                                Logger.INFO);
        // This path forwards to the 400 page after logging the requested URL.
        request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
    }
    }
}
