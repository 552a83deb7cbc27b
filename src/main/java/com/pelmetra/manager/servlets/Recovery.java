package com.pelmetra.manager.servlets;

import com.pelmetra.manager.bootp.bootpListener;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.tftpd.tftpdListener;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 
 * This runs bootp and tftpd of our server in order to allow
 * for the firmware recovery of devices.
 */
@SuppressWarnings("serial")
public class Recovery extends HttpServlet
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
        // POST triggers recovery exactly as GET does.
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
    if (request.getAttribute("admAllow")!= null)
    {
            // Every allowed request creates and starts a new tftpd listener and then a new bootp
            // listener. Nothing is written or forwarded on this path.
            tftpdListener ftp = new tftpdListener();
            ftp.start();

            bootpListener boot = new bootpListener();

            boot.start();
           
    }
    else
    {
        // Requests lacking the server-set admAllow attribute are logged and sent to the 400 page.
        Tracer.traceLog("Recovery", "URL sent: " +
                                                request.getRequestURL() + 
                                                " was invalid.",
                                                Logger.INFO);
        request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
    }
    }
}
