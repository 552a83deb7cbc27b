/*
 * Adds, modifies or deletes a web user on an admin request. The useraction, username and password
 * parameters are URL-decoded and passed with the parsed user_level to UserSettings.updateUsers.
 * The result shows master.jsp with index 8, or with index 1 and code 300 when a parameter is
 * missing. After that forward, a restart reported by UserSettings.checkRestart runs
 * MainServer.restartWebServer and then UserSettings.cancelRestart.
 */
package com.pelmetra.manager.servlets;

import com.pelmetra.manager.MainServer;
import com.pelmetra.manager.logger.Logger;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.web.UserSettings;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * All user actions are received via this http post.
 * It will parse out the parameters and pass them to the 
 * UserSettings class in order to update the user list.
 */
public class Users extends HttpServlet{

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		if(request.getAttribute("admAllow") != null){
			String action = request.getParameter("useraction");
			if(action != null){
				String actionDecoded=URLDecoder.decode(action, "UTF-8");
				boolean remove = false;
				// Only the exact, case-sensitive text "delete" removes a user; any other value,
				// "Delete" included, is handled as add/modify.
				if(actionDecoded.compareTo("delete") == 0){
					Tracer.traceLog("Users", "Received request to remove user.", Logger.INFO);
					remove = true;
				}
				else
					Tracer.traceLog("Users", "Received request to add/modify user.", Logger.INFO);
				String password = null;
				String verify = null;
				String username = request.getParameter("username");
				password = request.getParameter("password");
				// user_level is parsed before the delete check, so a delete also needs a numeric
				// level. A missing or non-numeric value throws NumberFormatException out of doGet.
				int level = Integer.parseInt(request.getParameter("user_level"));
				//we should do this url decoding
				String userDecoded = username != null ? URLDecoder.decode(username, "UTF-8") : null;
				// The password is decoded only for add/modify; a delete passes it on undecoded,
				// possibly null, and does not require it.
				if(password != null && !remove)
					password=URLDecoder.decode(password, "UTF-8");
				else if (!remove)
					Tracer.traceLog("Users", "password was not passed!", Logger.INFO);
				//check parameters for deletion and add/modification
				if((!remove && userDecoded != null && password != null) || (remove && userDecoded != null)){
					//now do the modification of users in UserSettings.java
					UserSettings.updateUsers(userDecoded, password, level, remove);
					request.setAttribute("index", new Integer(8));
					RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/master.jsp");
					dispatcher.forward(request, response);
					// The restart check runs after the forward has returned, so the page is
					// dispatched before the web server restart runs on this same request thread.
					if(UserSettings.checkRestart()){

						Tracer.traceLog("Users", "before webserver restart!", Logger.INFO);
						//we should restart here since this is an indication that we need to do it
						MainServer.restartWebServer();
						Tracer.traceLog("Users", "after webserver restart!", Logger.INFO);
						UserSettings.cancelRestart();
					}
				} else {
					// A missing username, or a missing password for add/modify, sends the user to
					// index 1 with code 300.
					Tracer.traceLog("Users", "Request was missing a parameter!", Logger.INFO);
					request.setAttribute("code", "300");
					request.setAttribute("desc", "Request was missing a parameter.");
					request.setAttribute("index", new Integer(1));
					RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/master.jsp");
					dispatcher.forward(request, response);
				}
			} else {
				// With no useraction at all, nothing is updated and the same missing-parameter
				// page is shown.
				Tracer.traceLog("Users", "User action was not passed!", Logger.INFO);
				request.setAttribute("code", "300");
				request.setAttribute("desc", "Request was missing a parameter.");
				request.setAttribute("index", new Integer(1));
				RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/master.jsp");
				dispatcher.forward(request, response);
			}
		} else {
			Tracer.traceLog("Users","URL sent: "+request.getRequestURL()+" was invalid.", Logger.INFO);
			RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/Errors/400.jsp");
			dispatcher.forward(request, response);
		}

	}
}
