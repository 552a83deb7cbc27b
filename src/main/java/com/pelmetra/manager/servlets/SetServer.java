package com.pelmetra.manager.servlets;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet sets the state of the web server
 */
public class SetServer extends HttpServlet {

	/**
	 * Process the Request
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		doGet(req, resp);
	}

	/**
	 * Process the Request
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {

		// Without the admAllow attribute the request gets the 400 page.
		if(req.getAttribute("admAllow") != null) {

			String act = req.getParameter("action");
			if(act != null) {
				act = URLDecoder.decode(act, "UTF-8");

				//see what we need to do with the server
				if(act.compareTo("restart") == 0) {

					// A repeated restart request gets the same reply but starts no second restart.
					if(MainServer.isRestarting()) {

						req.setAttribute("code", "200");
						req.setAttribute("desc", "Restarting web server process received.");

						Tracer.traceLog("SetServer", "Restart already in process!", Logger.INFO);

						req.setAttribute("index",1);
						req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
					} else {

						//restart the server
						Tracer.traceLog("SetServer", "Request received to restart server", Logger.INFO);

						//success message
						req.setAttribute("code", "200");
						req.setAttribute("desc", "Restarting web server process received.");

						req.setAttribute("index",1);
						// The reply is forwarded before the restart thread starts, so the page is
						// rendered while the server is still up.
						req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);

						Tracer.traceLog("SetServer", "Restarting Server.", Logger.INFO);
						// restart outside this request, stopping the web server interrupts its threads
						new Thread() { public void run() { MainServer.restart(); } }.start();
					}
				} else if(act.compareTo("stop") == 0) {

					Tracer.traceLog("SetServer", "Request received to stop the server.", Logger.INFO);

					//success message
					req.setAttribute("code", "200");
					req.setAttribute("desc", "Stop web server process received.");

					req.setAttribute("index",1);
					// As with restart, the reply is forwarded first so it is written before
					// stopping begins.
					req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);

					// stop outside this request, the web server waits for it to end
					new Thread() { public void run() { MainServer.stop(); } }.start();
				}

			} else {

				Tracer.traceLog("SetServer", "No action parameter was sent!", Logger.INFO);

				//no action was chosen -- set a failure and redirect
				//failure message
				req.setAttribute("code", "300");
				req.setAttribute("desc", "No action requested.");

				req.setAttribute("index",1);
				req.getRequestDispatcher("/jsp/master.jsp").forward(req, resp);
			}
		} else {
			//Set a 400
			Tracer.traceLog("SetServer", "URL sent: " + req.getRequestURL() + " was invalid.", Logger.INFO);
			req.getRequestDispatcher("/jsp/Errors/400.jsp").forward(req, resp);
		}
	}
}
