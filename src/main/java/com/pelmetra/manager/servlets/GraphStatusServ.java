package com.pelmetra.manager.servlets;

import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/********************************************************************
 * <p>
 * Polls to see how the graphing is doing.
 * </p>
 */
@SuppressWarnings("serial")
public class GraphStatusServ extends HttpServlet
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
        // POST is handled exactly like GET.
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
    // Without the server-set admAllow attribute, the request is logged and answered with the 400
    // page.
    if (request.getAttribute("admAllow")!= null)
    {
        try
        {
                // Only NullPointerException is caught here. IOException and ServletException from
                // forward still reach the container.
                Tracer.traceLog("GraphStatusServ", 
				"Request received to check graphing status",
                                Logger.INFO);
				
                // The status check is only a forward to master.jsp with index 10; no graph data is
                // touched here.
                request.setAttribute("index", 10);
                request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
        }
        catch (NullPointerException e)
        {
		Logger.writeJava(e.getStackTrace(), e.getMessage());
        }
    }
    else
    {
        Tracer.traceLog("GraphStatusServ", "URL sent: " +
                                                request.getRequestURL() + 
                                                " was invalid.",
                                                Logger.INFO);
        request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
    }

  }
}
