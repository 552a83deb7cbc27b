/*
 * Handles email-related admin requests by checking request attributes. A keywords attribute
 * forwards straight to master.jsp. A testEmail attribute sends one or two test messages through
 * the shared EmailQueue and forwards their results. Any other request gets an error view, and
 * requests without admAllow are logged and sent to the 400 page.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.smtp.EmailQueue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/********************************************************************
*
*   Servlet to handle all requests for data related to email and
* its settings.
*/
@SuppressWarnings("serial")
public class GetEmailOptions extends HttpServlet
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
        // POST shares the GET logic, so both verbs follow the same branches.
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
    // Only the presence of admAllow is checked, not its value; keywords is tested before
    // testEmail, so a request carrying both takes the keywords branch.
    if (request.getAttribute("admAllow")!= null)
    {   if (request.getAttribute("keywords") != null)
        {
            request.setAttribute("index", 14);
            request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
        }
        else if (request.getAttribute("testEmail") != null)
        {
            String getDest = request.getParameter("recipient");
            int trial1 = 0, trial2 = 0;
            EmailQueue mail = MainServer.getEmailQueue();
            
            // With a recipient parameter, only server 1 is tried, to that address, and only try1
            // is handed to the view.
            if (getDest != null)
            {
                trial1 = mail.sendTestEmail(1, getDest);
                
                request.setAttribute("try1", trial1);
                request.setAttribute("index", 19);
                request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
            }
            else
            {
                // Without a recipient, server 1 is always tried and server 2 only when the
                // settings report a backup server.
                trial1 = mail.sendTestEmail(1);
                
                // try2 holds the result of sendTestEmail(2) when a backup server is supported, and
                // -1 otherwise.
                if (EmailQueue.getEmailSettings().supportsBackupServer())
                    trial2 = mail.sendTestEmail(2);
                else
                    trial2 = -1;

                request.setAttribute("try1", trial1);
                request.setAttribute("try2", trial2);
                request.setAttribute("index", 15);
                request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
            }
        }
        else
        {
            // Neither keywords nor testEmail was set, so the view gets code 300 and a fixed
            // description under index 1.
            request.setAttribute("code", "300");
            request.setAttribute("desc", "Invalid request received.");
            request.setAttribute("index", 1);
            request.getRequestDispatcher("/jsp/master.jsp").forward(request, response);
        }
    }
    else
    {
        Tracer.traceLog("EmailSettings", "URL sent: " +
                                                request.getRequestURL() + 
                                                " was invalid.",
                                                Logger.INFO);
        request.getRequestDispatcher("/jsp/Errors/400.jsp").forward(request, response);
    }

    }
}
