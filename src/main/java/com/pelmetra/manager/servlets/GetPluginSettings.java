package com.pelmetra.manager.servlets;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.PluginSettings;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/********************************************************************
*
*   Servlet to export the plugin settings of the manager.
* 
*/
@SuppressWarnings("serial")
public class GetPluginSettings extends HttpServlet
{   /**
     * Called when servlet is being brought up in servlet container. 
     *
     * @param config a {@link javax.servlet.ServletConfig} object.
     * @throws javax.servlet.ServletException if any.
     */
    @Override
    public void init(ServletConfig config) throws ServletException
    {
        // The config must reach the base class so that getServletConfig and getInitParameter keep
        // working.
        super.init(config);
    }
    
    
    /**
     * Process a HTTP POST request. Requests to get data are done by POST
     * hence we just route to doGet.
     *
     * @param request a {@link javax.servlet.http.HttpServletRequest} object.
     * @param response a {@link javax.servlet.http.HttpServletResponse} object.
     * @throws javax.servlet.ServletException if any.
     * @throws java.io.IOException if any.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, java.io.IOException
    {
        // POST is routed unchanged to GET, so both verbs behave alike.
        doGet(request, response);
    }
    
    
    /**
     * Process an HTTP GET request.
     *
     * @param request a {@link javax.servlet.http.HttpServletRequest} object.
     * @param response a {@link javax.servlet.http.HttpServletResponse} object.
     * @throws javax.servlet.ServletException if any.
     * @throws java.io.IOException if any.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, java.io.IOException
    {
    // Requests without the server-set admAllow attribute are logged and sent to the 400 page.
    if (request.getAttribute("admAllow")!= null)
    {
        // library is read from a request attribute, not a parameter. It must be a String, or the
        // cast throws outside the try block.
        String library = (String) request.getAttribute("library");

        if (library != null)
        {
            try
            {
                // reset clears buffered output and headers before streaming. If the response is
                // already committed it throws IllegalStateException, which the catch below only
                // logs.
                response.reset();
                Tracer.traceLog("GetPluginSettings",
					"Request to export the plugin swf file",
					Logger.INFO);
				
                java.io.PrintWriter st = response.getWriter();

                new PluginSettings().streamCharacterData(library, st, response);
            }
            catch (Exception e)
            {
		// Any failure is only logged, so the client receives whatever was streamed before it.
		Logger.writeJava(e.getStackTrace(), e.getMessage());
            }
        }
        else
        {
            // With no library given, the settings page is shown instead of a download.
            request.setAttribute("index", 30);
            request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
        }
    }
    else
    {
        Tracer.traceLog("GetPluginSettings", "URL sent: " +
                                                request.getRequestURL() + 
                                                " was invalid.",
                                                Logger.INFO);
        request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
    }

    }
}
